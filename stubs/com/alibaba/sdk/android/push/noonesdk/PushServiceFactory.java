// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import java.util.UUID;

/**
 * Registration reads the app key and secret from the app's manifest meta-data
 * (com.alibaba.app.appkey, com.alibaba.app.appsecret) and keeps the device id it makes in the
 * app's preferences, so the same device keeps its id.
 */
public final class PushServiceFactory {
    private static final String PREFERENCES = "aliyun_push";
    private static final String DEVICE_ID = "device_id";
    private static Context appContext;
    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            Bundle metaData = null;
            try {
                metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException ignored) {
                // no meta-data: fails below
            }
            // A numeric app key comes from the manifest as a number.
            Object appKey = metaData == null ? null : metaData.get("com.alibaba.app.appkey");
            Object appSecret = metaData == null ? null : metaData.get("com.alibaba.app.appsecret");
            if (appKey == null || appKey.toString().isEmpty() || appSecret == null || appSecret.toString().isEmpty()) {
                callback.onFailed("10001", "appkey or appsecret missing from the manifest");
                return;
            }
            appContext = context.getApplicationContext();
            SharedPreferences preferences = preferences();
            String deviceId = preferences.getString(DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(DEVICE_ID, deviceId).apply();
            }
            callback.onSuccess("success");
        }

        @Override
        public String getDeviceId() {
            return appContext == null ? null : preferences().getString(DEVICE_ID, null);
        }
    };

    private PushServiceFactory() {}

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
