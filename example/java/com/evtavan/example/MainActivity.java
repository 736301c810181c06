/*
 * Hosts the Capacitor bridge for the example app. onCreate builds it with the WeChat and push
 * plugins, a config giving the WeChat plugin its appId, and a sink that prints each outgoing
 * message to standard output. The lifecycle callbacks then hand new intents, permission answers
 * and teardown on to that same bridge.
 */
package com.evtavan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.evtavan.plugins.capacitorwechat.CapacitorWeChatPlugin;
import com.evtavan.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's activity: it makes the bridge with both plugins and hands Android's answers to it. */
public class MainActivity extends Activity {
    /**
     * Package-visible, so the driver in Main can post JS calls straight into it.
     */
    Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject config = new JSONObject("{\"CapacitorWeChat\": {\"appId\": \"wx0123456789abcdef\"}}");
            bridge = new Bridge(this, List.of(CapacitorWeChatPlugin.class, PushNotificationsPlugin.class), config, System.out::println);
        } catch (JSONException e) {
            // A config literal that fails to parse leaves no bridge, so the activity fails to
            // start rather than run half set up.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
