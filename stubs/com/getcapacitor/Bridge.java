// Stand-in for Capacitor's bridge (com.getcapacitor), which is built only by Android's Gradle toolchain.
// The JS side is a line sink: each answer and event goes to it as one JSON message.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

/** Made by the app's activity: loads the plugins and carries calls, answers and events between them and JS. */
public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Consumer<String> jsSide;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    private final Map<Integer, Object[]> permissionRequests = new HashMap<>();
    private int lastRequestCode;

    /** pluginsConfig holds each plugin's config under its name, as capacitor.config's "plugins". */
    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses, JSONObject pluginsConfig, Consumer<String> jsSide) {
        this.activity = activity;
        // In this stub the WebView is made but never loaded, and answers and events go to jsSide
        // instead, unlike Capacitor, which loads the app into its WebView and reaches JS through
        // it.
        this.webView = new WebView(activity);
        this.jsSide = jsSide;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this, new PluginConfig(pluginsConfig == null ? null : pluginsConfig.optJSONObject(name)));
                plugins.put(name, new PluginHandle(plugin));
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't load plugin " + name, e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    public void saveCall(PluginCall call) {
        savedCalls.put(call.getCallbackId(), call);
    }

    public PluginCall getSavedCall(String callbackId) {
        return savedCalls.get(callbackId);
    }

    public void releaseCall(PluginCall call) {
        savedCalls.remove(call.getCallbackId());
    }

    /** A call from JS: {"callbackId", "pluginId", "methodName", "options"}. */
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        String pluginId = json.getString("pluginId");
        String methodName = json.getString("methodName");
        JSONObject options = json.optJSONObject("options");
        PluginCall call = new PluginCall(this, pluginId, json.getString("callbackId"), methodName,
                JSObject.fromJSONObject(options == null ? new JSONObject() : options));
        PluginHandle handle = plugins.get(pluginId);
        Method method = handle == null ? null : find(handle.getInstance().getClass(), methodName, true);
        if (method == null) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android");
            return;
        }
        try {
            // In this stub the plugin method runs at once on the caller's thread, unlike
            // Capacitor, which posts each plugin call to a background handler thread.
            method.invoke(handle.getInstance(), call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            call.reject(cause.getMessage(), cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage(), e);
        }
    }

    public void onNewIntent(Intent intent) {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnNewIntent(intent);
        }
    }

    public void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        saveCall(call);
        int requestCode = ++lastRequestCode;
        permissionRequests.put(requestCode, new Object[] { plugin, call, callbackName });
        activity.requestPermissions(permissions, requestCode);
    }

    /** Android's answer to a permission request: the plugin's callback gets the saved call. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object[] request = permissionRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        Plugin plugin = (Plugin) request[0];
        PluginCall call = (PluginCall) request[1];
        releaseCall(call);
        Method callback = find(plugin.getClass(), (String) request[2], false);
        try {
            callback.setAccessible(true);
            callback.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject(e.getMessage(), e);
        }
    }

    void sendToJs(JSObject message) {
        jsSide.accept(message.toString());
    }

    private static Method find(Class<?> type, String name, boolean pluginMethod) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == PluginCall.class
                        && (!pluginMethod || method.isAnnotationPresent(PluginMethod.class))) {
                    return method;
                }
            }
        }
        return null;
    }
}
