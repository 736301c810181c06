/*
 * Login request holding an optional state string parsed from the call data.
 */
package com.evtavan.plugins.capacitorwechat

class LoginRequest(
    val state:  String?,
)
