/*
 * An exception that always carries the message "not_installed".
 */
package com.evtavan.plugins.capacitorwechat

class WechatNotInstalledException : Exception("not_installed")
