/*
 * Holds a webpage share's URL, title, description and thumbnail path, plus a scene.
 */
package com.evtavan.plugins.capacitorwechat

class WebpageMessageRequest(
    scene: Int?,
    val webpageUrl: String,
    val title: String,
    val description: String,
    val thumbPath: String
) : MessageRequest(scene)
