// Stand-in for Capacitor's bridge (com.getcapacitor), which is built only by Android's Gradle toolchain.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object as JS sends and receives it; look-ups give null where a key is missing. */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        JSObject copy = new JSObject();
        for (java.util.Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, obj.get(key));
        }
        return copy;
    }

    @Override
    public String getString(String key) {
        Object value = opt(key);
        return value == null || value == NULL ? null : value.toString();
    }

    public Integer getInteger(String key) {
        Object value = opt(key);
        // A numeric string such as "5" gives null here; Capacitor's getInteger gives 5.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // only non-finite numbers fail, and they are left out as in Capacitor
        }
        return this;
    }
}
