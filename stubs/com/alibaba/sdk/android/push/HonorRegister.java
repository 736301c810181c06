// Stand-in for a vendor push channel of the Aliyun push SDK: that channel is a device service and does nothing here.
package com.alibaba.sdk.android.push;

import android.app.Application;

public final class HonorRegister {
    private HonorRegister() {}

    public static void register(Application application) {}
}
