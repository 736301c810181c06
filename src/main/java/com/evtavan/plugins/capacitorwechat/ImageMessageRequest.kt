/*
 * Image share request: image path, optional thumbnail, entrance mini-program fields, and a
 * validated scene.
 */
package com.evtavan.plugins.capacitorwechat

class ImageMessageRequest (
    scene: Int?,
    val imagePath: String,
    val thumbPath: String?,
    val entranceMiniProgramUsername: String?,
    val entranceMiniProgramPath: String?,
): MessageRequest(scene) {}
