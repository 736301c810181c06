package com.evtavan.plugins.capacitorwechat

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession

/**
 * scene is always WXSceneSession (0) here; a scene in the request JSON does not change it.
 */
@JsonIgnoreProperties("scene")
class MiniProgramMessageRequest (
    val userName: String,
    val path: String,
    val title: String,
    val description: String,
    val imagePath: String,
    val webpageUrl: String,
    val withShareTicket: Boolean? = false,
    val miniProgramType: Int?,
    // 0 - release，1 - test，2 - preview。
): MessageRequest(WXSceneSession) {}
