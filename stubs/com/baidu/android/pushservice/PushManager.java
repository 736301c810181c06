// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which no registry here serves.
package com.baidu.android.pushservice;

import android.content.Context;

public final class PushManager {
    private PushManager() {}

    /** Opens OPPO's push channel on OPPO phones: a device service, nothing to do here. */
    public static void requestOppoNotification(Context context) {}
}
