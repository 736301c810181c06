package com.evtavan.plugins

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.getcapacitor.Bridge
import com.getcapacitor.Plugin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The JS side of a bridge made as an app's activity makes it: calls go in as Capacitor's JS sends
 * them, and each answer or event comes out as JSON.
 */
class JsSide(plugins: List<Class<out Plugin>>, config: JSONObject = JSONObject()) {
    /**
     * setup() creates, starts and resumes the activity, so the bridge has a live host, as in an
     * app.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messages = mutableListOf<JSONObject>()
    /**
     * Answers and events alike land in messages, in the order the bridge sends them.
     */
    val bridge = Bridge(activity, plugins, config) { messages.add(JSONObject(it)) }
    private var nextId = 0

    /** Calls the method and gives its answer, or null while the call is still open. */
    fun call(pluginId: String, method: String, options: JSONObject = JSONObject()): JSONObject? {
        // Callback ids run "1", "2", … in call order for each JsSide, and answer(id) relies on
        // this.
        val id = (++nextId).toString()
        bridge.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
                .put("options", options).toString()
        )
        // Null means the plugin saved the call and hasn't answered yet.
        return answer(id)
    }

    /**
     * The latest message with the id wins, so a call answered twice gives its last answer.
     */
    fun answer(callbackId: String): JSONObject? = messages.lastOrNull { it.optString("callbackId") == callbackId }

    /** Gives the app a launch activity, <package>.MainActivity, as an app's manifest does. */
    fun addLauncher(): ComponentName {
        val launcher = ComponentName(activity.packageName, activity.packageName + ".MainActivity")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return launcher
    }

    /**
     * Returns each matching event's data, in the order received.
     */
    fun events(name: String): List<JSONObject> = messages.filter { it.optString("eventName") == name }.map { it.getJSONObject("data") }
}
