/*
 * Turns plugin request objects into WeChat SDK requests and sends them through one IWXAPI, which
 * the constructor makes and registers with the app id. Each share method wraps the right media
 * object in a WXMediaMessage and fills its title, description and a thumbnail read by readImage.
 * share then puts that message in a SendMessageToWX.Req with a transaction id and scene, while
 * login sends a SendAuth.Req instead. Every request goes through send, which first checks that
 * WeChat is installed. The constructor also stores the app id in the companion, so getWechatApi
 * can build a fresh API object later for another context.
 */
package com.evtavan.plugins.capacitorwechat

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException

/**
 * Sends the plugin's requests to WeChat through its SDK. The answers come back to WXEntryActivity.
 */
class CapacitorWeChat(context: Context, appId: String) {

    companion object {
        const val TAG = "CapacitorWeChat"
        private const val IMAGE_SIZE_LIMIT = 26214400
        private const val THUMB_SIZE = 150

        // The loaded plugin's app id, so that WXEntryActivity can make its own API object.
        private var appId: String = ""

        /**
         * Null while no app id is known, as the plugin gives none without config.
         */
        @JvmStatic
        fun getWechatApi(context: Context): IWXAPI? {
            // Stays empty until a CapacitorWeChat is constructed, and each later construction
            // overwrites it, so the most recent app id is the one used here.
            if (appId.isEmpty()) {
                return null
            }
            return WXAPIFactory.createWXAPI(context, appId, true)
        }
    }

    private val api: IWXAPI

    init {
        Companion.appId = appId
        api = WXAPIFactory.createWXAPI(context, appId, true)
        api.registerApp(appId)
    }

    fun isWechatInstalled(): Boolean = api.isWXAppInstalled

    fun login(request: LoginRequest) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = request.state
        send(req)
    }

    fun shareText(request: TextMessageRequest) {
        val message = WXMediaMessage(WXTextObject(request.text))
        message.description = request.text
        share("text", message, request.scene)
    }

    fun shareImage(request: ImageMessageRequest) {
        // The full image is not resized (size null); it is only brought under IMAGE_SIZE_LIMIT
        // bytes.
        val imageObject = WXImageObject(readImage(request.imagePath, IMAGE_SIZE_LIMIT, null))
        imageObject.entranceMiniProgramUsername = request.entranceMiniProgramUsername
        imageObject.entranceMiniProgramPath = request.entranceMiniProgramPath
        val message = WXMediaMessage(imageObject)
        // Without a thumbPath, the shared image itself is reused as its thumbnail, scaled with
        // THUMB_SIZE for both sides and kept under the SDK's thumbnail byte limit.
        message.thumbData = readImage(request.thumbPath ?: request.imagePath, WXMediaMessage.THUMB_LENGTH_LIMIT, THUMB_SIZE)
        share("image", message, request.scene)
    }

    fun shareVideo(request: VideoMessageRequest) {
        val videoObject = WXVideoObject()
        videoObject.videoUrl = request.videoUrl
        videoObject.videoLowBandUrl = request.videoLowBandUrl
        val message = WXMediaMessage(videoObject)
        message.title = request.title
        message.description = request.description
        // readImage throws IOException when the thumbnail can't be read or decoded, so the share
        // fails before any request is built or sent.
        message.thumbData = readImage(request.thumbPath, WXMediaMessage.THUMB_LENGTH_LIMIT, THUMB_SIZE)
        share("video", message, request.scene)
    }

    fun shareWebpage(request: WebpageMessageRequest) {
        val message = WXMediaMessage(WXWebpageObject(request.webpageUrl))
        message.title = request.title
        message.description = request.description
        message.thumbData = readImage(request.thumbPath, WXMediaMessage.THUMB_LENGTH_LIMIT, THUMB_SIZE)
        share("webpage", message, request.scene)
    }

    fun shareMiniProgram(request: MiniProgramMessageRequest) {
        val miniProgramObject = WXMiniProgramObject()
        miniProgramObject.webpageUrl = request.webpageUrl
        miniProgramObject.userName = request.userName
        miniProgramObject.path = request.path
        // Absent options fall back to no share ticket and the release mini program type.
        miniProgramObject.withShareTicket = request.withShareTicket ?: false
        miniProgramObject.miniprogramType = request.miniProgramType ?: WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        val message = WXMediaMessage(miniProgramObject)
        message.title = request.title
        message.description = request.description
        // The mini program cover uses the SDK's own mini program thumbnail limit and is not
        // resized (size null).
        message.thumbData = readImage(request.imagePath, WXMediaMessage.MINI_PROGRAM__THUMB_LENGHT, null)
        share("miniProgram", message, request.scene)
    }

    private fun share(type: String, message: WXMediaMessage, scene: Int) {
        val req = SendMessageToWX.Req()
        // The transaction id is the share kind followed by the current time in milliseconds, so
        // each share is tagged with what it sent.
        req.transaction = type + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        send(req)
    }

    private fun send(req: BaseReq) {
        // Checked on every send, so login and every share throw WechatNotInstalledException
        // without reaching the SDK when WeChat is absent.
        if (!isWechatInstalled()) {
            throw WechatNotInstalledException()
        }
        api.sendReq(req)
    }

    /**
     * Reads a data URL, http(s) URL or absolute file path and compresses it to the size limit;
     * an image that can't be read throws.
     */
    private fun readImage(path: String, maxSize: Int, size: Int?): ByteArray {
        // A null stream means the path didn't resolve. use closes the stream even if compression
        // throws, and a null result (bytes that don't decode) becomes image_not_decoded.
        val stream = getFileInputStream(path) ?: throw IOException("image_not_found")
        return stream.use { getCompressedImage(it, maxSize, size, size) } ?: throw IOException("image_not_decoded")
    }
}
