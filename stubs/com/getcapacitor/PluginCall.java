// Stand-in for Capacitor's bridge (com.getcapacitor), which is built only by Android's Gradle toolchain.
package com.getcapacitor;

import org.json.JSONArray;

/** One JS call of a plugin method; it answers once, and the answer goes back to JS through the bridge. */
public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private boolean answered;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public JSArray getArray(String name) {
        JSONArray array = data.optJSONArray(name);
        if (array == null) {
            return null;
        }
        try {
            return new JSArray(array.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JSObject result) {
        answer(true, "data", result == null ? new JSObject() : result);
    }

    public void reject(String message) {
        reject(message, (JSObject) null);
    }

    /**
     * This stub ignores the exception, unlike Capacitor's own PluginCall, which logs it with the
     * error.
     */
    public void reject(String message, Exception exception) {
        reject(message, (JSObject) null);
    }

    public void reject(String message, JSObject data) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (data != null) {
            error.put("data", data);
        }
        answer(false, "error", error);
    }

    /**
     * This stub rejects with only the message, unlike Capacitor, which also sets the error code
     * "UNIMPLEMENTED".
     */
    public void unimplemented() {
        reject("not implemented");
    }

    private void answer(boolean success, String key, JSObject value) {
        if (answered) {
            return;
        }
        answered = true;
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("success", success);
        message.put(key, value);
        bridge.sendToJs(message);
    }
}
