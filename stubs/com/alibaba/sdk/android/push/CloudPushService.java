// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push;

import android.content.Context;

/** The push service: registers this device and gives its device id. */
public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    /** The device id of the last successful registration, or null before one. */
    String getDeviceId();
}
