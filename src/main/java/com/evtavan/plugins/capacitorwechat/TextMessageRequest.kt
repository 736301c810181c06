/*
 * Text share request holding the text and a scene validated by MessageRequest.
 */
package com.evtavan.plugins.capacitorwechat

class TextMessageRequest (
    scene :  Int?,
    val text: String,
): MessageRequest(scene) {}
