package com.evtavan.plugins.pushnotifications

/**
 * A push message as MessagingService wraps Baidu's: its raw data by key, sent on to the plugin.
 */
class PushMessage private constructor(val data: Map<String, String>) {
    class Builder {
        /**
         * The data starts as an empty map, so build() without data() still gives a non-null map.
         */
        private var data: Map<String, String> = emptyMap()

        fun data(data: Map<String, String>): Builder {
            // A second call replaces the map rather than merging into it.
            this.data = data
            return this
        }

        fun build() = PushMessage(data)
    }
}
