/*
 * Receives WeChat's callbacks. On create or on a new intent, it passes the intent to the API from
 * CapacitorWeChat.getWechatApi, with this activity as the event handler. If no API is returned, it
 * opens the main screen and closes. onResp settles the single pending plugin call held in
 * CapacitorWeChatPlugin.lastSavedCall. A non-OK code rejects that call with a mapped message,
 * while success resolves it with login or mini program data chosen by response type. The call is
 * then cleaned up and the activity finishes. onReq opens the app only for show-message requests.
 */
package com.evtavan.plugins.capacitorwechat.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.evtavan.plugins.capacitorwechat.CapacitorWeChat
import com.evtavan.plugins.capacitorwechat.CapacitorWeChatPlugin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信客户端回调activity
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null API means the intent cannot be parsed, so the user is sent to the app instead of
        // being left on this screen.
        val api = CapacitorWeChat.getWechatApi(this)
        if (api != null) {
            api.handleIntent(intent, this)
        } else {
            startMainActivity()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so later reads of intent see the newest WeChat
        // callback rather than the launch intent.
        setIntent(intent)
        val api = CapacitorWeChat.getWechatApi(this)
        if (api != null) {
            api.handleIntent(intent, this)
        } else {
            startMainActivity()
            finish()
        }
    }

    /**
     * onResp 是微信向第三方应用发送请求结果后的回调
     */
    override fun onResp(res: BaseResp) {
        Log.i(CapacitorWeChat.TAG, "res_" + res + "_type:" + res.type)
        // The response is settled against whatever call is stored here, with no check that the
        // call's request type matches res.type.
        val savedCall: PluginCall? = CapacitorWeChatPlugin.lastSavedCall
        // With no pending JS call there is nothing to settle, so the main screen is opened instead.
        if (savedCall == null) {
            startMainActivity()
            finish()
            return
        }
        // Every non-OK code rejects, whatever the response type, so the type-specific handling
        // below runs only on success.
        if (res.errCode != BaseResp.ErrCode.ERR_OK) {
            // 错误
            rejectCallFromErrorCode(res, savedCall)
        } else {
            // 正常回调
            when (res.type) {
                ConstantsAPI.COMMAND_PAY_BY_WX ->
                    savedCall.resolve()

                ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                    //微信打开小程序并返回的回调
                    val launchResp = res as WXLaunchMiniProgram.Resp
                    // This is null when extMsg is null or blank, so the call then resolves with no
                    // data.
                    val launchData = getLaunchMiniProgramData(launchResp)
                    savedCall.resolve(launchData)
                }

                // The cast throws if a COMMAND_SENDAUTH response is not a SendAuth.Resp.
                ConstantsAPI.COMMAND_SENDAUTH -> {
                    //登录
                    val authResp = res as SendAuth.Resp
                    val data = getAuthResponseData(authResp)
                    savedCall.resolve(data)
                }

                else ->
                    savedCall.resolve()
            }
        }

        // Clean the callback
        CapacitorWeChatPlugin.cleanupCall(savedCall)
        // This is reached after either resolve or reject and cleanup, so the activity never stays
        // open once a response is settled.
        finish()
    }

    /**
     * 微信发送请求到第三方应用时，会回调到该方法
     */
    override fun onReq(req: BaseReq) {
        Log.i(CapacitorWeChat.TAG, "req_$req")
        // Only COMMAND_SHOWMESSAGE_FROM_WX requests that are ShowMessageFromWX.Req open the app; all
        // others are just logged.
        if (req.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && req is ShowMessageFromWX.Req) {
            // extInfo is only logged and is not passed on to the app.
            val wxMsg = req.message
            val extInfo: String? = wxMsg.messageExt
            Log.i(CapacitorWeChat.TAG, "Launch from Wechat extInfo: $extInfo")
            startMainActivity()
        }
        // The activity closes for every request, whether or not the app was opened.
        finish()
    }

    private fun startMainActivity() {
        Log.i(CapacitorWeChat.TAG, "start main activity")
        val intent = Intent()
        // The component name is packageName plus ".MainActivity", so for package com.example.app
        // it targets com.example.app.MainActivity, and that class must sit at the package root.
        intent.setClassName(applicationContext.packageName, applicationContext.packageName + ".MainActivity")
        // NEW_TASK is required because the start goes through applicationContext, which is not an
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        applicationContext.startActivity(intent)
    }

    private fun getAuthResponseData(authResp: SendAuth.Resp): JSObject {
        Log.i(CapacitorWeChat.TAG, "get auth response data " + authResp.code)
        val data: JSObject = JSObject()
        // The four SendAuth.Resp fields are copied under the same names, for example {code, state,
        // lang, country}, for the JS caller.
        data.put("code", authResp.code)
        data.put("state", authResp.state)
        data.put("lang", authResp.lang)
        data.put("country", authResp.country)
        return data
    }

    private fun getLaunchMiniProgramData(launchResp: WXLaunchMiniProgram.Resp): JSObject? {
        // A blank extMsg such as "  " yields null rather than an object holding an empty extMsg.
        if (launchResp.extMsg.isNullOrBlank()) {
            return null
        }
        val data: JSObject = JSObject()
        data.put("extMsg", launchResp.extMsg)
        return data
    }

    private fun rejectCallFromErrorCode(res: BaseResp, call: PluginCall) {
        Log.i(CapacitorWeChat.TAG, "reject code " + res.errCode)
        val data: JSObject = JSObject()
        data.put("errCode", res.errCode)
        // For example, ERR_USER_CANCEL gives {errCode: ERR_USER_CANCEL's value, message:
        // "cancelled"}, and any unlisted code gives "unknown_error".
        val msg = when (res.errCode) {
            BaseResp.ErrCode.ERR_COMM -> "general_error"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "cancelled"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "auth_denied"
            BaseResp.ErrCode.ERR_SENT_FAILED -> "failed_to_send"
            BaseResp.ErrCode.ERR_UNSUPPORT -> "unsupported"
            BaseResp.ErrCode.ERR_BAN -> "user_account_suspended"
            else -> "unknown_error"
        }
        data.put("message", msg)
        // Every rejection uses the fixed message "fail", and the detail is in data.
        call.reject("fail", data)
    }
}
