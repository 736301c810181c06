/*
 * Starts each vendor push channel of the cloud push SDK, one method per channel, reading that
 * channel's credentials from the app's manifest meta-data through Utils.getBundleKey. Each method
 * returns without registering when any value it needs is missing or blank, so only configured
 * channels are set up. PushNotificationsPlugin.register calls all six in turn after starting the
 * main registration. The Honor and Huawei methods take the Application instead of a Context.
 */
package com.evtavan.plugins.pushnotifications

import android.app.Application
import android.content.Context
import android.util.Log

import com.alibaba.sdk.android.push.HonorRegister
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.register.GcmRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister

class ThirdPartyRegistrations {
    companion object {
        /**
         * Resolves to "PushNotificationsPluginThirdParty", so these logs can be filtered apart
         * from the plugin's own.
         */
        private const val TAG = PushNotificationsPlugin.TAG + "ThirdParty"
        fun registerXiaomi(context: Context) {
            // 小米Push初始化
            // 通过AndroidManifest传入；
            val xmAppId = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.XIAOMI_PUSH_APP_ID")
            val xmAppKey: String? = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.XIAOMI_PUSH_APP_KEY")
            // `?.isBlank() != false` is true for null as well as blank; a missing key gives null
            // != false and skips registration. Past this check, both values are smart-cast to
            // non-null String for the register call.
            if (xmAppId?.isBlank() != false || xmAppKey?.isBlank() != false) {
                return
            }

            Log.d(TAG, "Registering Xiaomi")
            MiPushRegister.register(context, xmAppId, xmAppKey)
        }

        fun registerOppo(context: Context) {
            // OPPO通道的初始化，传递参数为 context, appKey, appSecret
            // 通过 AndroidManifest 传入；

            val oppoAppKey = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.OPPO_PUSH_APP_KEY")
            val oppoAppSecret = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.OPPO_PUSH_APP_SECRET")
            // Both key and secret are required; if either is absent, the OPPO channel is not
            // registered.
            if (oppoAppKey?.isBlank() != false || oppoAppSecret?.isBlank() != false) {
                return
            }
            Log.d(TAG, "Registering Oppo")
            OppoRegister.register(context, oppoAppKey, oppoAppSecret)


        }

        fun registerVivo(context: Context) {
            // VIVO通道的初始化
            // 通过 AndroidManifest 传入；
            val apiKey = Utils.getBundleKey(context, "com.vivo.push.api_key")
            val appId = Utils.getBundleKey(context, "com.vivo.push.app_id")
            // These values only gate the call; VivoRegister.register receives nothing but the
            // context.
            if (apiKey?.isBlank() != false || appId?.isBlank() != false) {
                return
            }
            Log.d(TAG, "Registering Vivo")
            VivoRegister.register(context)
        }

        fun registerHonor(application: Application) {
            // 荣耀Push初始化，传递参数为当前Application
            // 通过 AndroidManifest 传入；
            val appId =  Utils.getBundleKey(application, "com.hihonor.push.app_id")
            // As with Vivo, the app id only decides whether to register; HonorRegister.register is
            // given just the Application.
            if(appId?.isBlank() != false) {
                return
            }
            Log.d(TAG, "Registering Honor")
            HonorRegister.register(application)
        }

        fun registerHuawei(application: Application) {

            // 华为推送通道初始化，传递参数为当前Application
            // 华为的appId通过 manifest 传入；
            val appId =  Utils.getBundleKey(application, "com.huawei.hms.client.appid")
            // The Huawei app id is only checked for presence; it is not passed to
            // HuaWeiRegister.register.
            if(appId?.isBlank() != false) {
                return
            }
            Log.d(TAG, "Registering Huawei")
            HuaWeiRegister.register(application)
        }

        fun registerGcm(context: Context) {
            // Firebase project "Sender ID"
            val sendId = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.FCM_SEND_ID")
            // Firebase project "Application ID"
            val applicationId = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.FCM_APPLICATION_ID")
            // Firebase project "Project ID"
            val projectId = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.FCM_PROJECT_ID")

            // Firebase project "API Key"
            val apiKey = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.FCM_API_KEY")

            // All four values must be present; a single missing one, such as the API key, skips
            // this channel entirely.
            if (sendId?.isBlank() != false || applicationId?.isBlank() != false || projectId?.isBlank() != false || apiKey?.isBlank() != false) {
                return
            }
            Log.d(TAG, "Registering GCM")
            GcmRegister.register(context, sendId, applicationId, projectId, apiKey)
        }
    }
}
