package com.evtavan.plugins.pushnotifications

/**
 * Manufacturer app stores for push notifications
 */
enum class DeviceStore {
    XIAOMI,
    HUAWEI,
    HONOR,
    VIVO,
    OPPO,
    MEIZU,
    PLAY,
    VANILLA
}
