// Stand-in for a vendor push channel of the Aliyun push SDK: that channel is a device service and does nothing here.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class GcmRegister {
    private GcmRegister() {}

    public static void register(Context context, String sendId, String applicationId, String projectId, String apiKey) {}
}
