/*
 * Exposes WeChat login, an install check and several kinds of sharing to the web layer through
 * Capacitor. Each share or login method parses the call's JSON with Jackson into a request type
 * and hands it to CapacitorWeChat, which load() builds from the configured appId. Those calls are
 * not resolved here: they stay saved on the bridge and in the static lastSavedCall, so a later
 * response can find them through staticBridge or getCapacitorWeChatPluginInstance. cleanupCall
 * then releases them. Only one pending call is tracked at a time, and any exception rejects the
 * call and releases it.
 */
package com.evtavan.plugins.capacitorwechat

import android.util.Log
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "CapacitorWeChat")
class CapacitorWeChatPlugin : Plugin() {

    /**
     * Set only in load(). A plugin method that runs before load fails on this access, and its
     * catch block rejects the call.
     */
    private lateinit var implementation: CapacitorWeChat

    private val TAG = "CapacitorWeChatPlugin"

    override fun load() {
        // Until load runs, staticBridge is null. getCapacitorWeChatPluginInstance then returns
        // null, and cleanupCall only clears lastSavedCall.
        staticBridge = this.bridge
        val appId = config?.getString("appId") ?: ""
        implementation = CapacitorWeChat(context, appId)
    }

    companion object {
        @JvmStatic
        var staticBridge: Bridge? = null
        @JvmStatic
        var lastSavedCall : PluginCall? = null
        @JvmStatic
        fun getCapacitorWeChatPluginInstance(): CapacitorWeChatPlugin? {
            staticBridge?.let {
                if (it.webView != null) {
                    val plugin = it.getPlugin("CapacitorWeChat") ?: return null
                    return plugin.instance as CapacitorWeChatPlugin
                }
                else {
                    return null
                }
            }
            return null
        }
        @JvmStatic
        fun cleanupCall(call : PluginCall) {
            staticBridge?.releaseCall(call)
            lastSavedCall = null
        }
    }

    @PluginMethod
    fun login(call: PluginCall) {
        try {
            // Saving comes before parsing so that a parse failure in the catch block can release
            // the call. Saving also releases any earlier pending call.
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            // Jackson maps JSON keys onto the constructor parameters. Malformed JSON, or a key
            // with no matching property (which Jackson rejects by default), throws and ends in the
            // catch below.
            val request: LoginRequest =
                mapper.readValue(call.data.toString())
            // Nothing resolves the call here; it stays saved for a later response.
            implementation.login(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            // Releases the call on the bridge and stops tracking it as pending.
            cleanupCall(call)
        }
    }

    @PluginMethod
    fun isWechatInstalled(call: PluginCall) {
        try {
            val result = JSObject()
            // Resolves to an object of the form { value: boolean }.
            result.put("value", implementation.isWechatInstalled())
            // This call resolves immediately, so unlike the share methods it is never saved or
            // tracked.
            call.resolve(result)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
        }
    }

    @PluginMethod
    fun shareText(call: PluginCall) {
        try {
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            val request = mapper.readValue<TextMessageRequest>(call.data.toString())
            implementation.shareText(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            cleanupCall(call)
        }
    }

    @PluginMethod
    fun shareImage(call: PluginCall) {
        try {
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            val request = mapper.readValue<ImageMessageRequest>(call.data.toString())
            implementation.shareImage(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            cleanupCall(call)
        }
    }

    @PluginMethod
    fun shareVideo(call: PluginCall) {
        try {
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            val request = mapper.readValue<VideoMessageRequest>(call.data.toString())
            implementation.shareVideo(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            cleanupCall(call)
        }
    }

    @PluginMethod
    fun shareWebpage(call: PluginCall) {
        try {
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            val request = mapper.readValue<WebpageMessageRequest>(call.data.toString())
            implementation.shareWebpage(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            cleanupCall(call)
        }
    }

    @PluginMethod
    fun shareMiniProgram(call: PluginCall) {
        try {
            saveAndStoreCall(call)
            val mapper = jacksonObjectMapper()
            val request = mapper.readValue<MiniProgramMessageRequest>(call.data.toString())
            implementation.shareMiniProgram(request)
        }
        catch (e : Exception) {
            Log.e(TAG, e.localizedMessage)
            call.reject(e.localizedMessage, e)
            cleanupCall(call)
        }
    }

    // On Android, this method is not implemented.
    @PluginMethod
    fun shareMusic(call: PluginCall) {
        call.unimplemented()
    }

    /**
     * Both the bridge and the static field must hold the call so a later callback can find and
     * finish it; a call still waiting from before is released, as only the newest is tracked.
     */
    private fun saveAndStoreCall(call : PluginCall) {
        lastSavedCall?.let { bridge.releaseCall(it) }
        bridge.saveCall(call)
        lastSavedCall = call
    }
}
