/*
 * Exercises the push plugin's JS methods through a JsSide bridge: permissions, store detection,
 * registration, delivered notifications, channels and taps. The bridge is lazy, so it is built on
 * first use, after any meta-data a test sets first. call gives the raw answer, or null while a
 * call waits, and data unwraps a resolved answer's data. metaData replaces the whole bundle each
 * time, so entries from an earlier loop pass don't linger.
 */
package com.evtavan.plugins.pushnotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.evtavan.plugins.JsSide
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushNotificationsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js by lazy { JsSide(listOf(PushNotificationsPlugin::class.java)) }

    private fun call(method: String, options: JSONObject = JSONObject()) = js.call("PushNotifications", method, options)
    private fun data(method: String, options: JSONObject = JSONObject()) = call(method, options)!!.getJSONObject("data")

    private fun metaData(vararg entries: Pair<String, String>) {
        // getInternalMutablePackageInfo edits the installed package in place, so the plugin sees
        // the new bundle on its next lookup.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { entries.forEach { putString(it.first, it.second) } }
    }

    @Test
    fun permissionsPromptThenDeniedOrGrantedThroughAndroidsAnswer() {
        // Before any request, the receive permission reads as "prompt".
        assertEquals("prompt", data("checkPermissions").getString("receive"))
        for ((granted, expected) in listOf(false to "denied", true to "granted")) {
            // requestPermissions stays open until Android's answer, and feeding that answer to the
            // bridge resolves the call with the new state.
            assertNull(call("requestPermissions"))
            val request = shadowOf(js.activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The app's grant state is set to match before the answer is fed in, so the result
            // array isn't the only thing that says granted.
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            js.bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            assertEquals(expected, js.messages.last().getJSONObject("data").getString("receive"))
        }
    }

    @Test
    fun deviceAppStoreFromPushStoreMetaData() {
        val key = "com.evtavan.plugins.pushnotifications.PUSH_STORE"
        // Both an unknown value and no entry at all fall back to "vanilla".
        for ((value, store) in listOf("huawei" to "huawei", "nokia" to "vanilla", null to "vanilla")) {
            if (value == null) metaData() else metaData(key to value)
            assertEquals(store, data("getDeviceAppStore").getString("store"))
        }
    }

    @Test
    fun registerWithKeysSendsDeviceIdAndStartsVendorsWhoseKeysAreGiven() {
        // The app key and secret are both given. One vendor gets both its app id and key and
        // another only a key, and only the fully configured vendor logs that it is registering.
        metaData(
            "com.alibaba.app.appkey" to "k", "com.alibaba.app.appsecret" to "s",
            "com.evtavan.plugins.pushnotifications.XIAOMI_PUSH_APP_ID" to "xi",
            "com.evtavan.plugins.pushnotifications.XIAOMI_PUSH_APP_KEY" to "xk",
            "com.evtavan.plugins.pushnotifications.OPPO_PUSH_APP_KEY" to "ok",
        )
        assertTrue(call("register")!!.getBoolean("success"))
        // Registration sends one non-blank deviceId and no error event.
        assertTrue(js.events("registration").single().getJSONObject("value").getString("deviceId").isNotBlank())
        assertTrue(js.events("registrationError").isEmpty())
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.contains("Registering Xiaomi"))
        assertFalse(logs.contains("Registering Oppo"))
    }

    @Test
    fun registerWithoutAppKeyRejectsAndSendsRegistrationError() {
        // Only the appkey is given, with no appsecret, so register rejects and the failure also
        // goes out as a registrationError event with no registration.
        metaData("com.alibaba.app.appkey" to "k")
        val answer = call("register")!!
        assertFalse(answer.getBoolean("success"))
        assertTrue(js.events("registrationError").single().getString("error").isNotBlank())
        assertTrue(js.events("registration").isEmpty())
    }

    @Test
    fun unregisterResolves() {
        assertTrue(call("unregister")!!.getBoolean("success"))
    }

    @Test
    fun deliveredNotificationsListedAndRemovedByIdByTagAndAll() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel "c" is never created here, yet the posted notifications are still listed.
        fun notification(title: String) = Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title).setContentText("$title body").build()
        manager.notify(1, notification("one"))
        manager.notify("t", 2, notification("two"))
        manager.notify(3, notification("three"))
        fun delivered() = data("getDeliveredNotifications").getJSONArray("notifications").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }
        val two = delivered().single { it.getInt("id") == 2 }
        assertEquals(listOf("t", "two", "two body"), listOf(two.getString("tag"), two.getString("title"), two.getString("body")))
        assertEquals(3, delivered().size)

        // Entry 1 carries no tag, and entry 2 gives tag "t" with id 2, each matching how it was
        // posted; afterwards only 3 remains.
        val remove = JSONArray().put(JSONObject().put("id", 1)).put(JSONObject().put("tag", "t").put("id", 2))
        assertTrue(call("removeDeliveredNotifications", JSONObject().put("notifications", remove))!!.getBoolean("success"))
        assertEquals(listOf(3), delivered().map { it.getInt("id") })

        assertTrue(call("removeAllDeliveredNotifications")!!.getBoolean("success"))
        assertTrue(delivered().isEmpty())
    }

    @Test
    fun channelsCreatedListedDeletedAndRejectedWithoutIdOrName() {
        // The importance of 4 is stored and listed back unchanged.
        assertTrue(call("createChannel", JSONObject().put("id", "c").put("name", "C").put("importance", 4))!!.getBoolean("success"))
        val channel = data("listChannels").getJSONArray("channels").getJSONObject(0)
        assertEquals(listOf("c", "C", 4), listOf(channel.get("id"), channel.get("name"), channel.get("importance")))
        assertTrue(call("deleteChannel", JSONObject().put("id", "c"))!!.getBoolean("success"))
        assertEquals(0, data("listChannels").getJSONArray("channels").length())
        // A missing id and then a missing name both reject, and no channel is left behind.
        for (options in listOf(JSONObject().put("name", "C"), JSONObject().put("id", "c"))) {
            assertFalse(call("createChannel", options)!!.getBoolean("success"))
        }
        assertEquals(0, data("listChannels").getJSONArray("channels").length())
    }

    @Test
    fun tapsFromAliyunAndVendorPopupOpenTheAppAndReachJs() {
        val launcher = js.addLauncher()
        // Each tap must start the launcher. Passing that intent to the bridge must then yield a
        // tap event whose notification holds the given title, body and data value k.
        fun assertTapReachesJs(title: String, body: String, value: String) {
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(launcher, opened.component)
            js.bridge.onNewIntent(opened)
            val event = js.events("pushNotificationActionPerformed").last()
            assertEquals("tap", event.getString("actionId"))
            val n = event.getJSONObject("notification")
            assertEquals(listOf(title, body, value), listOf(n.getString("title"), n.getString("body"), n.getJSONObject("data").getString("k")))
        }
        // A swiped-away notification is only reported; the receiver must take it.
        app.sendBroadcast(Intent("com.alibaba.push2.action.NOTIFICATION_REMOVED").putExtra("messageId", "m"))
        app.sendBroadcast(
            Intent("com.alibaba.push2.action.NOTIFICATION_OPENED")
                .putExtra("title", "T").putExtra("summary", "S").putExtra("extraMap", """{"k":"v"}""")
        )
        // Idling delivers both broadcasts; the opened one starts the launcher with its title,
        // summary and extraMap carried for the tap event.
        ShadowLooper.idleMainLooper()
        assertTapReachesJs("T", "S", "v")

        // The popup activity reads title, summary and ext from its intent, starts the app and
        // finishes itself straight away.
        val popup = Robolectric.buildActivity(
            PopupPushActivity::class.java,
            Intent().putExtra("title", "T2").putExtra("summary", "S2").putExtra("ext", """{"k":"v2"}""")
        ).create().get()
        assertTrue(popup.isFinishing)
        assertTapReachesJs("T2", "S2", "v2")
        // Nothing else was started, including by the removal broadcast.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
