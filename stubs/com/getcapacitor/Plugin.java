// Stand-in for Capacitor's bridge (com.getcapacitor), which is built only by Android's Gradle toolchain.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.HashSet;
import java.util.Set;

/** Base of every plugin: the bridge hands it its context and config and calls its methods. */
public class Plugin {
    private Bridge bridge;
    private PluginConfig config;
    private final Set<String> askedAliases = new HashSet<>();

    void setBridge(Bridge bridge, PluginConfig config) {
        this.bridge = bridge;
        this.config = config;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public PluginConfig getConfig() {
        return config;
    }

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnDestroy() {}

    /** Sends an event to the JS side. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // retainUntilConsumed is ignored here; Capacitor keeps such an event until a listener is
        // added.
        JSObject event = new JSObject();
        event.put("pluginId", getClass().getAnnotation(CapacitorPlugin.class).name());
        event.put("eventName", eventName);
        event.put("data", data);
        bridge.sendToJs(event);
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : permissions()) {
            result.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        for (Permission permission : permissions()) {
            if (getPermissionState(permission.alias()) != PermissionState.GRANTED) {
                // Only the first ungranted alias is asked for; Capacitor asks for all of them at
                // once.
                requestPermissionForAlias(permission.alias(), call, "checkPermissions");
                return;
            }
        }
        checkPermissions(call);
    }

    /** Granted when Android grants each of the alias's permissions; denied once asked and refused; else prompt. */
    public PermissionState getPermissionState(String alias) {
        for (String name : permission(alias).strings()) {
            if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return askedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer calls the @PermissionCallback method of that name. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        askedAliases.add(alias);
        bridge.requestPermissions(this, permission(alias).strings(), call, callbackName);
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }

    private Permission permission(String alias) {
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) {
                return permission;
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }
}
