// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the push service's broadcasts into callbacks. Extras: "title", "summary", "extraMap"
 * (a JSON object), "messageId"; on RECEIVE, "type" is "message", "notification" or "inApp";
 * on NOTIFICATION_OPENED, "noAction" marks a click with no action.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        if (ACTION_OPENED.equals(intent.getAction())) {
            if (intent.getBooleanExtra("noAction", false)) {
                onNotificationClickedWithNoAction(context, title, summary, extraMap);
            } else {
                onNotificationOpened(context, title == null ? "" : title, summary == null ? "" : summary,
                        extraMap == null ? "" : extraMap);
            }
        } else if (ACTION_REMOVED.equals(intent.getAction())) {
            onNotificationRemoved(context, intent.getStringExtra("messageId"));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            String type = intent.getStringExtra("type");
            if ("message".equals(type)) {
                // In this stub each data message reaches onMessage as a new, empty CPushMessage
                // with nothing read from the intent, unlike the Aliyun SDK, whose message carries
                // the push's title, content and id.
                onMessage(context, new CPushMessage());
            } else if ("notification".equals(type)) {
                onNotification(context, title, summary, toMap(extraMap));
            } else if ("inApp".equals(type)) {
                // The openType of 0 and the null openActivity and openUrl are fixed in this stub,
                // unlike the Aliyun SDK, which passes the push's own open settings.
                onNotificationReceivedInApp(context, title, summary, toMap(extraMap), 0, null, null);
            }
        }
    }

    private static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException ignored) {
            // an unreadable map arrives empty
        }
        return map;
    }

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onNotificationRemoved(Context context, String messageId);
}
