/*
 * Drives the WeChat plugin through a JsSide bridge under Robolectric and checks both what JS sees
 * and what reaches WeChat. installWechat fakes an installed WeChat by registering its package with
 * the signature the SDK compares against. sentToWechat takes the next started activity as the
 * request. wechatAnswers builds WXEntryActivity and feeds it a response, the way WeChat returns to
 * the app. A call that waits for WeChat comes back null from JsSide.call until that answer
 * arrives.
 */
package com.evtavan.plugins.capacitorwechat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.evtavan.plugins.JsSide
import com.evtavan.plugins.capacitorwechat.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CapacitorWeChatPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun installWechat() {
        // The signature is read by reflection from the SDK's private constant, so the fake package
        // passes the SDK's installed check without the test holding the value itself.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(sig.get(null) as String))
        })
    }

    /**
     * The plugin's options sit under its id, CapacitorWeChat; passing an empty JSONObject builds
     * the plugin with no appId.
     */
    private fun js(config: JSONObject = JSONObject().put("appId", "wx123")) =
        JsSide(listOf(CapacitorWeChatPlugin::class.java), JSONObject().put("CapacitorWeChat", config))

    /** The request WeChat was started with. */
    private fun sentToWechat(): Intent {
        // Robolectric records started activities instead of launching them; a target in WeChat's
        // package shows the SDK sent the request.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", intent.component?.packageName)
        return intent
    }

    private fun wechatAnswers(resp: BaseResp) =
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get().apply { onResp(resp) }

    /**
     * A blank bitmap of the given size as PNG bytes. size decodes bytes back to "WxH", so a test
     * can tell which source image reached WeChat.
     */
    private fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { "${it.width}x${it.height}" }

    @Test
    fun isWechatInstalled() {
        val js = js()
        // The same bridge answers false and then true, so installation is checked on each call,
        // not cached.
        assertFalse(js.call("CapacitorWeChat", "isWechatInstalled")!!.getJSONObject("data").getBoolean("value"))
        installWechat()
        assertTrue(js.call("CapacitorWeChat", "isWechatInstalled")!!.getJSONObject("data").getBoolean("value"))
    }

    @Test
    fun login() {
        val js = js()
        // Before WeChat is installed, login is rejected at once with not_installed.
        val missing = js.call("CapacitorWeChat", "login", JSONObject().put("state", "s1"))!!
        assertEquals("not_installed", missing.getJSONObject("error").getString("message"))
        installWechat()

        assertNull(js.call("CapacitorWeChat", "login", JSONObject().put("state", "s1")))
        assertEquals("s1", SendAuth.Req(sentToWechat().extras).state)
        // Callback 2 stays saved while WeChat holds the request. The answer through
        // WXEntryActivity resolves it with the response's fields, drops the saved call and
        // finishes the entry activity.
        assertNotNull(js.bridge.getSavedCall("2"))
        val entry = wechatAnswers(SendAuth.Resp().apply { code = "c1"; state = "s1"; lang = "zh_CN"; country = "CN" })
        assertEquals("""{"code":"c1","state":"s1","lang":"zh_CN","country":"CN"}""",
            js.answer("2")!!.getJSONObject("data").toString())
        assertNull(js.bridge.getSavedCall("2"))
        assertTrue(entry.isFinishing)

        assertNull(js.call("CapacitorWeChat", "login", JSONObject().put("state", "s2")))
        // A cancelled login rejects with "fail", carrying errCode -2 and "cancelled" as data.
        wechatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        val error = js.answer("3")!!.getJSONObject("error")
        assertEquals("fail", error.getString("message"))
        assertEquals("""{"errCode":-2,"message":"cancelled"}""", error.getJSONObject("data").toString())
    }

    /** Shares through JS, checks the call waits for WeChat, answers it and gives what reached WeChat. */
    private fun JsSide.share(method: String, options: JSONObject): SendMessageToWX.Req {
        assertNull(call("CapacitorWeChat", method, options))
        val req = SendMessageToWX.Req(sentToWechat().extras)
        wechatAnswers(SendMessageToWX.Resp())
        // A fresh SendMessageToWX.Resp has errCode 0, so the open share call resolves with
        // success.
        assertTrue(messages.last().getBoolean("success"))
        return req
    }

    @Test
    fun shares() {
        installWechat()
        val js = js()
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png(3, 2), Base64.NO_WRAP)
        // The data URL and the temp file cover two accepted path kinds. Their sizes, 3x2 and 5x4,
        // show which source each field was read from.
        val file = File.createTempFile("thumb", ".png").apply { writeBytes(png(5, 4)); deleteOnExit() }

        val text = js.share("shareText", JSONObject().put("scene", 1).put("text", "hi"))
        assertEquals("hi", (text.message.mediaObject as WXTextObject).text)
        assertEquals(1, text.scene)

        val image = js.share("shareImage", JSONObject().put("scene", 2).put("imagePath", dataUrl).put("thumbPath", file.path))
        assertEquals("3x2", size((image.message.mediaObject as WXImageObject).imageData))
        assertEquals("5x4", size(image.message.thumbData))
        assertEquals(2, image.scene)

        val video = js.share("shareVideo", JSONObject().put("videoUrl", "https://v.example/1").put("title", "t")
            .put("description", "d").put("thumbPath", file.path))
        assertEquals("https://v.example/1", (video.message.mediaObject as WXVideoObject).videoUrl)
        assertEquals("t", video.message.title)

        val page = js.share("shareWebpage", JSONObject().put("scene", 5).put("webpageUrl", "https://w.example")
            .put("title", "t").put("description", "d").put("thumbPath", dataUrl))
        assertEquals("https://w.example", (page.message.mediaObject as WXWebpageObject).webpageUrl)
        // Scene 5 reaches WeChat as 0, as do scene 1 for the mini program and a null scene below,
        // while scenes 1 and 2 for text and image pass unchanged.
        assertEquals(0, page.scene)

        val mini = js.share("shareMiniProgram", JSONObject().put("scene", 1).put("userName", "gh_1").put("path", "/p")
            .put("title", "t").put("description", "d").put("imagePath", dataUrl).put("webpageUrl", "https://m.example")
            .put("miniProgramType", 2))
        val program = mini.message.mediaObject as WXMiniProgramObject
        // The SDK's sendReq marks the name with "@app" and the path with ".html".
        assertEquals("gh_1@app /p.html https://m.example 2", "${program.userName} ${program.path} ${program.webpageUrl} ${program.miniprogramType}")
        assertEquals(0, mini.scene)

        assertEquals(0, js.share("shareText", JSONObject().put("scene", JSONObject.NULL).put("text", "x")).scene)
    }

    @Test
    fun unreadableImageRejects() {
        // Robolectric's default (legacy) graphics decode any bytes unless told not to.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        installWechat()
        val js = js()
        // A missing file and a data URL whose bytes don't decode both reject at once and leave no
        // saved call. Afterwards no WeChat activity has been started.
        for ((id, path) in listOf("1" to "/no/such.png", "2" to "data:image/png;base64,AAAA")) {
            val answer = js.call("CapacitorWeChat", "shareImage", JSONObject().put("scene", 0).put("imagePath", path))!!
            assertFalse(answer.getBoolean("success"))
            assertNull(js.bridge.getSavedCall(id))
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shareMusicIsNotImplemented() {
        // shareMusic rejects with "not implemented" even though WeChat was never installed in this
        // test.
        val answer = js().call("CapacitorWeChat", "shareMusic")!!
        assertEquals("not implemented", answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun wechatOpensTheApp() {
        // Both cases expect the app's MainActivity to start. First, WeChat forwards a message
        // through onReq. Second, a plugin built with an empty config is followed by only creating
        // the entry activity, with no request at all.
        val main = app.packageName + ".MainActivity"
        js()
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
            .onReq(ShowMessageFromWX.Req().apply { message = WXMediaMessage() })
        assertEquals(main, shadowOf(app).nextStartedActivity.component?.className)

        js(JSONObject())
        Robolectric.buildActivity(WXEntryActivity::class.java).create()
        assertEquals(main, shadowOf(app).nextStartedActivity.component?.className)
    }
}
