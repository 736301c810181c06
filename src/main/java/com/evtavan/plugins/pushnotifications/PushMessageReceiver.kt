/*
 * Receives Aliyun push callbacks. Only a notification being opened does real work: a non-blank
 * extraMap string is parsed as JSON and passed, with title and summary, to NotificationHandler to
 * launch the app. Notification arrival is only logged, and the other callbacks do nothing.
 */
package com.evtavan.plugins.pushnotifications

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONException
import org.json.JSONObject

/**
 * This is an Aliyun listener. Callbacks are invoked over some actions
 */
class PushMessageReceiver : MessageReceiver() {
    /**
     * This tag labels all log lines written by this receiver.
     */
    val TAG: String = "PushNotifications:PushMessageReceiver"

    /**
     * The app received a data message
     */
    override fun onMessage(context: Context?, cPushMessage: CPushMessage?) {
    }

    /**
     * The app received a notification
     */
    override fun onNotification(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: Map<String?, String?>?
    ) {
        Log.d(TAG, "onNotification $title $summary $extraMap")
    }

    /**
     * Callback when a notification is opened
     */
    @Throws(JSONException::class)
    override fun onNotificationOpened(
        context: Context, title: String, summary: String,
        extraMap: String
    ) {
        Log.d(TAG, "Notification clicked $title $summary $extraMap")
        var extraObj: JSONObject? = null
        // A blank extraMap leaves extraObj null, so the event has no data key. Malformed JSON
        // throws before the app is opened; for example, "{\"id\":\"7\"}" parses to {"id":"7"}.
        if (extraMap.isNotBlank()) {
            extraObj = JSONObject(extraMap)
        }
        NotificationHandler.openMainActivityWithNotification(context, title, summary, extraObj)
    }

    /**
     * A click with no action does not open the app.
     */
    override fun onNotificationClickedWithNoAction(
        context: Context?, title: String?,
        summary: String?, extraMap: String?
    ) {
    }

    override fun onNotificationReceivedInApp(
        context: Context?, title: String?, summary: String?,
        extraMap: MutableMap<String?, String?>?, openType: Int, openActivity: String?, openUrl: String?
    ) {
    }

    override fun onNotificationRemoved(context: Context?, messageId: String?) {
    }
}
