/*
 * Serves the createChannel, deleteChannel and listChannels plugin calls against the system
 * NotificationManager. Each method reads the call's options and resolves or rejects that call
 * itself. Channels are only touched on Android O or later. Below O, create and delete resolve
 * having done nothing, and list resolves with an empty array. A null call is ignored, since there
 * is nothing to answer.
 */
package com.evtavan.plugins.pushnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginConfig

/**
 * Makes, lists and deletes Android's notification channels from the JS options: id, name,
 * description, importance (1-5), visibility, sound (a file in res/raw), vibration, lights and
 * lightColor (#RRGGBB).
 */
class NotificationChannelManager(
    private val context: Context,
    private val notificationManager: NotificationManager?,
    @Suppress("unused") private val config: PluginConfig?
) {
    fun createChannel(call: PluginCall?) {
        // Below O there are no channels, so the call succeeds as a no-op rather than failing.
        if (call == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call?.resolve()
            return
        }
        val options = call.data
        val id = options.getString("id")
        val name = options.getString("name")
        if (id == null) {
            call.reject("Channel missing identifier")
            return
        }
        if (name == null) {
            call.reject("Channel missing name")
            return
        }
        // Importance falls back to IMPORTANCE_DEFAULT when the option is absent; an absent
        // description becomes an empty string and an absent visibility becomes
        // VISIBILITY_NO_OVERRIDE.
        val channel = NotificationChannel(id, name, options.getInteger("importance") ?: NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = options.getString("description") ?: ""
        channel.lockscreenVisibility = options.getInteger("visibility") ?: NotificationManager.VISIBILITY_NO_OVERRIDE
        // Vibration and lights stay off unless their option is true.
        channel.enableVibration(options.optBoolean("vibration", false))
        channel.enableLights(options.optBoolean("lights", false))
        // Color.parseColor accepts #RRGGBB or #AARRGGBB; an unparseable value makes it throw
        // IllegalArgumentException.
        options.getString("lightColor")?.let { channel.lightColor = Color.parseColor(it) }
        options.getString("sound")?.let {
            val sound = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/raw/" + it.substringBeforeLast('.')
            )
            val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            channel.setSound(sound, attributes)
        }
        notificationManager!!.createNotificationChannel(channel)
        call.resolve()
    }

    fun deleteChannel(call: PluginCall?) {
        if (call == null) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The call resolves after the delete whatever id was given.
            notificationManager!!.deleteNotificationChannel(call.data.getString("id"))
        }
        call.resolve()
    }

    fun listChannels(call: PluginCall?) {
        if (call == null) {
            return
        }
        val channels = JSArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (channel in notificationManager!!.notificationChannels) {
                val channelJson = JSObject()
                channelJson.put("id", channel.id)
                channelJson.put("name", channel.name)
                channelJson.put("description", channel.description)
                channelJson.put("importance", channel.importance)
                channelJson.put("visibility", channel.lockscreenVisibility)
                channelJson.put("sound", channel.sound?.toString())
                channelJson.put("vibration", channel.shouldVibrate())
                channelJson.put("lights", channel.shouldShowLights())
                // lightColor is an ARGB int. Masking with 0xFFFFFF drops the alpha so it prints as
                // six hex digits, e.g. 0xFFFF0000 becomes "#FF0000", the same form createChannel
                // reads.
                channelJson.put("lightColor", String.format("#%06X", 0xFFFFFF and channel.lightColor))
                channels.put(channelJson)
            }
        }
        val result = JSObject()
        result.put("channels", channels)
        call.resolve(result)
    }
}
