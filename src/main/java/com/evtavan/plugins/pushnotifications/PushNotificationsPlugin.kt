/*
 * Connects a cloud push SDK to a Capacitor web app. On load it initializes the SDK; on request it
 * registers the device and the vendor channels, and it turns SDK results into JS events. The
 * companion object keeps the bridge captured in load. Static entry points, which run outside any
 * plugin call, use it through pushNotificationsInstance to reach the live plugin and forward
 * tokens, errors and incoming messages. Tokens and errors reach JS as "registration" and
 * "registrationError" events, and taps that arrive as new intents become
 * "pushNotificationActionPerformed". Delivered notifications and channels go through the system
 * NotificationManager and NotificationChannelManager, so load must run before any method that
 * dereferences them with !!.
 */
package com.evtavan.plugins.pushnotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.getcapacitor.Bridge
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginHandle
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import org.json.JSONException
import org.json.JSONObject

/**
 * Declares one permission alias, "receive", mapped to POST_NOTIFICATIONS; checkPermissions and
 * requestPermissions consult it only on Android 13 (TIRAMISU) and above.
 */
@CapacitorPlugin(
        name = "PushNotifications",
        permissions = [
            Permission(alias = "receive", strings = [Manifest.permission.POST_NOTIFICATIONS])
        ]
)
class PushNotificationsPlugin : Plugin() {
    /**
     * Both managers are assigned in load and dereferenced with !! in the plugin methods, so
     * calling those methods before load throws.
     */
    private var notificationManager: NotificationManager? = null
    private var notificationChannelManager: NotificationChannelManager? = null

    companion object {
        /**
         * Null until the first load sets it; the static entry points reach the plugin instance
         * only through this bridge.
         */
        var staticBridge: Bridge? = null
        /**
         * Alias key used both in the permission annotation and in the result sent to JS, e.g.
         * {"receive": "granted"}.
         */
        const val PUSH_NOTIFICATIONS = "receive"

        internal const val TAG = "PushNotificationsPlugin"

        // Sends the message's data to `pushNotificationReceived` listeners, retained like the others
        @JvmStatic
        fun sendRemoteMessage(message: PushMessage) {
            val pushNotification = pushNotificationsInstance
            Log.d(TAG, "Remote message_${pushNotification != null}_")
            val messageJson = JSObject()
            // Each data entry is copied as a top-level property, so data {a: "1"} arrives in JS as
            // {a: "1"}.
            message.data.forEach { (key, value) -> messageJson.put(key, value) }
            // The safe call drops the message after logging when no instance is reachable, e.g.
            // before load or once the web view is gone.
            pushNotification?.notifyListeners("pushNotificationReceived", messageJson, true)
        }

        fun sendClickedMessage() {
            Log.d(TAG, "WERE AT CLICKED MESSAGE")
            val pushNotification = pushNotificationsInstance
            Log.d(TAG, "Our instance is null?" + (pushNotification == null))
        }

        // Looks up the plugin instance registered on the current bridge
        @JvmStatic
        val pushNotificationsInstance: PushNotificationsPlugin?
            get() {
                // Returns null at each missing link: no bridge yet, a bridge without a web view,
                // or no plugin registered as "PushNotifications". The cast assumes that handle
                // holds this class.
                val b = staticBridge ?: return null
                b.webView ?: return null
                val plugin: PluginHandle = b.getPlugin("PushNotifications") ?: return null
                return plugin.instance as PushNotificationsPlugin
            }

        // Baidu's bind result, reported as sendToken does with the channel id as device id
        @JvmStatic
        fun onNewRegistration(userId: String?, channelId: String) {
            pushNotificationsInstance?.sendToken(channelId)
        }

        @JvmStatic
        fun onRegistrationError(error: String) {
            // Forwarded as a registrationError event; nothing is sent when no plugin instance can
            // be found.
            pushNotificationsInstance?.sendError(error)
        }

        private const val EVENT_TOKEN_CHANGE = "registration"

        private const val EVENT_TOKEN_ERROR = "registrationError"
    }


    override fun load() {
        notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Stored here so the companion's static entry points can locate this instance through the
        // bridge.
        staticBridge = bridge
        notificationChannelManager = NotificationChannelManager(
                activity,
                notificationManager,
                config

        )


        // SDK初始化
        PushServiceFactory.init(context)
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
    }

    override fun handleOnNewIntent(data: Intent) {
        super.handleOnNewIntent(data)
        val bundle = data.extras
        Log.d(TAG, "handleOnNewIntent CALLED: $bundle")
        // Only intents that carry an "event" extra and the "fromPushNotifications" or Baidu's
        // "fromBaiduPush" marker are forwarded; other intents reaching the activity are ignored.
        if (bundle != null && (bundle.containsKey("fromPushNotifications") || bundle.containsKey("fromBaiduPush")) && bundle.containsKey("event")) {
            // toString turns a null "event" value into the text "null". JSONObject rejects that as
            // not being an object, so the catch below logs it and no event is sent.
            val eventJSONString = bundle.getString("event").toString()

            Log.d(TAG, "handleOnNewIntent: $eventJSONString")
            try {
                val eventJSON = JSONObject(eventJSONString)
                val eventJS = JSObject.fromJSONObject(eventJSON)
                // Retained, so a listener attached later, such as after a cold start from a tapped
                // notification, still receives the action.
                notifyListeners("pushNotificationActionPerformed", eventJS, true)
            } catch (e: JSONException) {
                Log.e(TAG, "Error parsing event from clicked intent change", e)
            }
        }
    }


    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        // Below Android 13 there is no runtime notification permission, so "granted" is reported
        // without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val result = JSObject()
            result.put(PUSH_NOTIFICATIONS, "granted")
            call.resolve(result)
        } else {
            super.checkPermissions(call)
        }
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Asks only on Android 13+ when the permission is not yet granted. The outcome goes to
        // permissionsCallback, which re-runs checkPermissions to resolve the call with the state
        // then current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState(PUSH_NOTIFICATIONS) != PermissionState.GRANTED) {
            requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "permissionsCallback")
        } else {
            val result = JSObject()
            result.put(PUSH_NOTIFICATIONS, "granted")
            call.resolve(result)
        }
    }

    @PermissionCallback
    private fun permissionsCallback(call: PluginCall) {
        checkPermissions(call)
    }

    @Suppress("DEPRECATION")
    private fun getBundleLegacy(): Bundle? {
        try {
            val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA)
            return applicationInfo.metaData
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return null
    }


    @PluginMethod
    fun getDeviceAppStore(call: PluginCall) {
        val store = getStoreFromBundle()
        val response = JSObject()
        // The enum name is lowercased, so DeviceStore.VANILLA is returned as "vanilla".
        response.put("store", store.toString().lowercase())
        call.resolve(response)
    }

    private fun getStoreFromBundle(): DeviceStore {
        val bundleStore = Utils.getBundleKey(context, "com.evtavan.plugins.pushnotifications.PUSH_STORE")
        var bundleStoreResolved: DeviceStore
        // True when the key is null or blank. Utils.getBundleKey already maps blank to null, so
        // this effectively catches a missing key.
        if (bundleStore?.isBlank() != false) {
            bundleStoreResolved = DeviceStore.VANILLA
        } else {
            try {
                // Matching ignores case through uppercase(): "vanilla" resolves to VANILLA, and a
                // value matching no constant also falls back to VANILLA.
                bundleStoreResolved = DeviceStore.valueOf(bundleStore.uppercase())
            } catch (e: IllegalArgumentException) {
                bundleStoreResolved = DeviceStore.VANILLA
            }
        }
        return bundleStoreResolved
    }

    @PluginMethod
    fun register(call: PluginCall) {
        // Registration is asynchronous. The callback reports the device id through sendToken,
        // while the call resolves right after all channel registrations start, so JS learns the id
        // from the registration event.
        val pushService: CloudPushService = PushServiceFactory.getCloudPushService()
        pushService.register(
                context,
                object : CommonCallback {
                    override fun onSuccess(success: String) {
                        Log.d(TAG, "Success $success ${pushService.deviceId}")
                        sendToken(pushService.deviceId)
                    }

                    override fun onFailed(errorCode: String, errorMessage: String) {
                        Log.d(TAG, "Failed $errorCode : $errorMessage")
                        val deviceId = pushService.deviceId
                        // A failure still counts as success when the SDK already holds a non-blank
                        // device id, e.g. from an earlier registration. Only without one is the
                        // error sent as "errorCode : errorMessage".
                        if (deviceId != null && !deviceId.isBlank()) {
                            sendToken(deviceId)
                        } else {
                            val message = "$errorCode : $errorMessage"
                            sendError(message)
                            call.reject(message)
                        }

                    }

                })
        // Each vendor method checks its own manifest meta-data and returns silently when a value
        // is missing, so only configured channels are registered.
        ThirdPartyRegistrations.registerXiaomi(context)
        ThirdPartyRegistrations.registerOppo(context)
        ThirdPartyRegistrations.registerVivo(context)
        ThirdPartyRegistrations.registerHonor(activity.application)
        ThirdPartyRegistrations.registerHuawei(activity.application)
        ThirdPartyRegistrations.registerGcm(context)

        call.resolve()
    }


    @PluginMethod
    fun unregister(call: PluginCall) {


        call.resolve()
    }

    @PluginMethod
    fun getDeliveredNotifications(call: PluginCall) {
        val deliveredNotifications = JSArray()
        // activeNotifications lists only this app's notifications that are currently shown.
        for (notification in notificationManager!!.activeNotifications) {
            val notificationJson = JSObject()
            notificationJson.put("id", notification.id)
            notificationJson.put("tag", notification.tag)
            if (notification.notification != null) {
                // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE
                // and Notification.EXTRA_TEXT.
                notificationJson.put("title", notification.notification.extras.getCharSequence("android.title"))
                notificationJson.put("body", notification.notification.extras.getCharSequence("android.text"))
                notificationJson.put("group", notification.notification.group)
                notificationJson.put(
                        "groupSummary",
                        (notification.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
                )
                val data = JSObject()
                for (key in notification.notification.extras.keySet()) {
                    // Every extras key is read through getString, so an extra whose value is not a
                    // String, such as a CharSequence title, comes through as null.
                    data.put(key, notification.notification.extras.getString(key))
                }
                notificationJson.put("data", data)
            }
            deliveredNotifications.put(notificationJson)
        }
        val ret = JSObject()
        ret.put("notifications", deliveredNotifications)
        call.resolve(ret)
    }

    @PluginMethod
    fun removeDeliveredNotifications(call: PluginCall) {
        val notifications = call.getArray("notifications")
        try {
            for (notification in notifications.toList<Any>()) {
                if (notification is JSONObject) {
                    val notificationObject = JSObject.fromJSONObject(notification)
                    val tag = notificationObject.getString("tag")
                    val id = notificationObject.getInteger("id")
                    // A tag selects the tagged cancel overload, because a notification posted with
                    // a tag is matched only by a cancel carrying that tag and id. Entries without
                    // an id are skipped.
                    if (tag == null) {
                        if (id != null) {
                            notificationManager!!.cancel(id)
                        }
                    } else {
                        if (id != null) {
                            notificationManager!!.cancel(tag, id)
                        }
                    }
                } else {
                    call.reject("Expected notifications to be a list of notification objects")
                }
            }
        } catch (ex: JSONException) {
            call.reject(ex.message)
        }
        call.resolve()
    }

    @PluginMethod
    fun removeAllDeliveredNotifications(call: PluginCall) {
        // Removes every notification this app has posted, whatever its tag or id.
        notificationManager!!.cancelAll()
        call.resolve()
    }

    @PluginMethod
    fun createChannel(call: PluginCall?) {
        notificationChannelManager!!.createChannel(call)
    }

    @PluginMethod
    fun deleteChannel(call: PluginCall?) {
        notificationChannelManager!!.deleteChannel(call)
    }

    @PluginMethod
    fun listChannels(call: PluginCall?) {
        notificationChannelManager!!.listChannels(call)
    }


    // Wraps the device id in a JS object and sends it to all `registration` event subscribers
    fun sendToken(deviceId: String) {
        // Builds the payload {value: {deviceId: "..."}}. It is retained, so a listener added after
        // registration finishes still receives the token.
        val tokenJson = JSObject()
        tokenJson.put(
                "deviceId",
                deviceId
        )
        val result = JSObject()
        result.put("value", tokenJson)
        notifyListeners(EVENT_TOKEN_CHANGE, result, true)

    }


    /**
     * Sends {error: message} as a retained registrationError event. From register, the message has
     * the form "errorCode : errorMessage".
     */
    fun sendError(error: String?) {
        val errorJs = JSObject()
        errorJs.put("error", error)
        notifyListeners(EVENT_TOKEN_ERROR, errorJs, true)
    }


}
