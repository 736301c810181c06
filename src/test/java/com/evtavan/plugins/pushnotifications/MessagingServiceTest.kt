/*
 * Checks the push receiver by broadcasting the push service's intents to this app's package. The
 * main looper is then idled so they are handled, and the test reads what the plugin sent to a
 * JsSide bridge and what the NotificationManager shows. Tests steer the outcome by faking the SDK
 * level, granting or denying POST_NOTIFICATIONS, creating the push channel and editing the app's
 * meta-data.
 */
package com.evtavan.plugins.pushnotifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.evtavan.plugins.JsSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsSide(listOf(PushNotificationsPlugin::class.java))
    private val pm = shadowOf(app.packageManager)

    private fun send(action: String, extras: Intent.() -> Unit) {
        // setPackage delivers the broadcast to this app's receivers, and idling the looper makes
        // them run before the test reads any events.
        app.sendBroadcast(Intent("com.baidu.android.pushservice.action.$action").setPackage(app.packageName).apply(extras))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bindSendsRegistrationOrError() {
        // Error code 0 reports channel_id as the registration deviceId, while the nonzero code
        // 30607 goes out as a registrationError carrying the code as a string.
        for (code in listOf(0, 30607)) send("RECEIVE") {
            putExtra("method", "bind").putExtra("error_code", code).putExtra("user_id", "u1").putExtra("channel_id", "ch1")
        }
        assertEquals("""[{"value":{"deviceId":"ch1"}}]""", js.events("registration").toString())
        assertEquals("""[{"error":"30607"}]""", js.events("registrationError").toString())
    }

    @Test
    fun messageShowsNotificationWithChannelAndPermission() {
        js.addLauncher()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val message: Intent.() -> Unit = { putExtra("title", "Hi").putExtra("description", "Sale").putExtra("notify_id", 7) }
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is faked as 32 for one send and then restored; the message still reaches JS as
        // pushNotificationReceived, with notify_id as its id.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        send("MESSAGE", message)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        val received = js.events("pushNotificationReceived").single()
        assertEquals("below 13, still sent on", "7  Hi", "${received["id"]} ${received["subtitle"]} ${received["data"]}")

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        send("MESSAGE", message)
        // Granting the permission alone shows nothing until a channel with the push service's id
        // exists.
        assertEquals("no channel", 0, nm.activeNotifications.size)

        js.call("PushNotifications", "createChannel", JSONObject().put("id", "com.baidu.android.pushservice.push").put("name", "Push"))
        // With the channel present, denying the permission again still shows nothing.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        send("MESSAGE", message)
        assertEquals("no permission", 0, nm.activeNotifications.size)

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        send("MESSAGE", message)
        val shown = nm.activeNotifications.single().notification
        assertEquals("Hi", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notif, shown.smallIcon.resId)

        // Without meta-data the small icon is the library's ic_notif; this
        // default_notification_icon entry replaces it on the next message.
        pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putInt("com.evtavan.plugins.pushnotifications.default_notification_icon", android.R.drawable.star_on)
        }
        send("MESSAGE", message)
        // single() still holds because both shown messages use notify_id 7, so the later one
        // replaces the earlier.
        assertEquals(android.R.drawable.star_on, nm.activeNotifications.single().notification.smallIcon.resId)
    }

    @Test
    fun clickOpensAppAndSendsTapEvent() {
        val launcher = js.addLauncher()
        // JSON custom_content becomes the tap event's data, while content that isn't JSON leaves
        // data out and the tap is still reported.
        for (custom in listOf("""{"k":"v","n":2}""", "not json")) {
            send("notification.CLICK") { putExtra("title", "Hi").putExtra("description", "Sale").putExtra("custom_content", custom) }
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(launcher, opened.component)
            // Handing the opened intent to the bridge, as an activity's onNewIntent would, is what
            // emits the tap event.
            js.bridge.onNewIntent(opened)
        }
        assertEquals(
            """[{"actionId":"tap","notification":{"title":"Hi","body":"Sale","data":{"k":"v","n":2}}},""" +
                """{"actionId":"tap","notification":{"title":"Hi","body":"Sale"}}]""",
            js.events("pushNotificationActionPerformed").joinToString(",", "[", "]")
        )
    }
}
