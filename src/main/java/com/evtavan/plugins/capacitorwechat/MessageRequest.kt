package com.evtavan.plugins.capacitorwechat

open class MessageRequest (
    scene :  Int? = 0,
) {
    private val allowedScenes: IntArray = intArrayOf(0, 1, 2)
    /**
     * A null scene or one outside 0, 1 and 2 falls back to 0, so scene is never invalid.
     */
    val scene: Int = if (scene != null && allowedScenes.contains(scene)) scene else 0
}
