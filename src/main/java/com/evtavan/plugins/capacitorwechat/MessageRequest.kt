package com.evtavan.plugins.capacitorwechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneFavorite
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline

open class MessageRequest (
    scene :  Int? = WXSceneSession,
) {
    private val allowedScenes: IntArray = intArrayOf(WXSceneSession, WXSceneTimeline, WXSceneFavorite)
    /**
     * A null scene or one outside session (0), timeline (1) and favorite (2) falls back to
     * session, so scene is never invalid.
     */
    val scene: Int = if (scene != null && allowedScenes.contains(scene)) scene else WXSceneSession
}
