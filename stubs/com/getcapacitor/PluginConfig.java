// Stand-in for Capacitor's bridge (com.getcapacitor), which is built only by Android's Gradle toolchain.
package com.getcapacitor;

import org.json.JSONObject;

/** One plugin's part of the app's config, e.g. {"appId": "wx..."} for "CapacitorWeChat". */
public class PluginConfig {
    private final JSONObject config;

    PluginConfig(JSONObject config) {
        this.config = config == null ? new JSONObject() : config;
    }

    /** The value under the key, or null where it is missing. */
    public String getString(String key) {
        return config.has(key) ? config.optString(key) : null;
    }
}
