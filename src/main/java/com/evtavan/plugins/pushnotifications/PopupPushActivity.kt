/*
 * Handles pushes arriving through the Aliyun popup flow. It forwards its launch intent and any new
 * intents to PopupNotifyClick, which has this activity registered as its listener. An opened
 * system notice is passed to NotificationHandler, with its ext map converted to JSON. Non-push
 * intents and parse failures only log and close.
 */
package com.evtavan.plugins.pushnotifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.alibaba.sdk.android.push.popup.OnPushParseFailedListener
import com.alibaba.sdk.android.push.popup.PopupNotifyClick
import com.alibaba.sdk.android.push.popup.PopupNotifyClickListener
import org.json.JSONObject

open class PopupPushActivity : Activity(), PopupNotifyClickListener, OnPushParseFailedListener {
    private val TAG = "PushNotificationsPlugin:PopupPushActivity"
    /**
     * The listener is bound at construction, so PopupNotifyClick can call back into this activity
     * from onCreate or onNewIntent.
     */
    private val mPopupNotifyClick = PopupNotifyClick(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPopupNotifyClick.onCreate(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mPopupNotifyClick.onNewIntent(intent)
    }

    //Notification click event, how to handle according to your service requirements
    override fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>) {
        Log.d(TAG, "onSysNoticeOpened:$title$summary${extMap}_${applicationContext.packageName}")
        // summary becomes the notification body, and each extMap entry becomes a string field in
        // data.
        NotificationHandler.openMainActivityWithNotification(
            applicationContext,
            title, summary, JSONObject(extMap))
        // The activity closes after the hand-off, and in the two methods below, so it never
        // remains on screen.
        finish()
    }

    override fun onNotPushData(intent: Intent) {
        Log.d(TAG, "Not push data")
        finish()
    }

    override fun onParseFailed(intent: Intent) {
        Log.d(TAG, "Parse failed")
        finish()
    }
}
