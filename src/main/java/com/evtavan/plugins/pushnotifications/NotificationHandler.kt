/*
 * Starts the app's launch activity for a tapped push notification. It sets fromPushNotifications
 * to true and packs the tap into an "event" string extra. That extra holds actionId "tap" and a
 * notification object with title, body and, when given, a copy of the custom data.
 * PopupPushActivity and PushMessageReceiver both call this to open the app.
 */
package com.evtavan.plugins.pushnotifications

import android.content.Context
import android.content.Intent
import android.util.Log
import com.getcapacitor.JSObject
import org.json.JSONException
import org.json.JSONObject

class NotificationHandler {
    companion  object {
        fun openMainActivityWithNotification(
            context: Context, title: String,
            body: String, data: JSONObject?
        ) {
            Log.d("PushNotifications:NotificationHandler", "Opening main activity?")
            // This can be null if the package has no launch activity, and then nothing is started.
            val intent =
                context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (null != intent) {
                // NEW_TASK is needed because callers pass an application or receiver context, not
                // an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("fromPushNotifications", true)
                val dataJson = JSObject()
                dataJson.put("actionId", "tap")
                val notificationJson = JSObject()
                notificationJson.put("title", title)
                notificationJson.put("body", body)
                if (data != null) {
                    try {
                        val dataObject = JSObject()
                        // Each key is copied one by one, so {"id":"7"} becomes data {"id":"7"}. A
                        // JSONException drops the whole data object but still opens the app.
                        val keys = data.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            dataObject.put(key, data[key])
                        }
                        notificationJson.put("data", dataObject)
                    } catch (e: JSONException) {
                        Log.e(
                            "PushNotifications:NotificationHandler", "Error parsing custom content string", e
                        )
                    }
                }
                dataJson.put("notification", notificationJson)
                // The extra is the JSON text of
                // {"actionId":"tap","notification":{"title":...,"body":...,"data":{...}}}.
                intent.putExtra("event", dataJson.toString())
                context.startActivity(intent)
            }
        }
    }

}
