/*
 * Holds a video share's URLs, title, description and thumbnail path, plus a scene.
 */
package com.evtavan.plugins.capacitorwechat

class VideoMessageRequest(
    scene: Int?,
    val videoUrl: String,
    val videoLowBandUrl: String?,
    val title: String,
    val description: String,
    val thumbPath: String
) : MessageRequest(scene)
