// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which no registry here serves.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the push service's broadcasts into callbacks. MESSAGE: "title", "description",
 * "notify_id", "action". notification.CLICK and notification.ARRIVED: "title", "description",
 * "custom_content". RECEIVE: "method" (bind, unbind, set_tags, del_tags, list_tags) with
 * "error_code", "request_id" and the method's own extras.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
    public static final String ACTION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, title, description, intent.getIntExtra("notify_id", 0), intent.getIntExtra("action", 0));
        } else if (ACTION_CLICK.equals(action)) {
            onNotificationClicked(context, title, description, intent.getStringExtra("custom_content"));
        } else if (ACTION_ARRIVED.equals(action)) {
            onNotificationArrived(context, title, description, intent.getStringExtra("custom_content"));
        } else if (ACTION_RECEIVE.equals(action)) {
            int errorCode = intent.getIntExtra("error_code", 0);
            String requestId = intent.getStringExtra("request_id");
            String method = String.valueOf(intent.getStringExtra("method"));
            switch (method) {
                case "bind":
                    onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                            intent.getStringExtra("channel_id"), requestId);
                    break;
                case "unbind":
                    onUnbind(context, errorCode, requestId);
                    break;
                case "set_tags":
                    onSetTags(context, errorCode, list(intent, "success_tags"), list(intent, "fail_tags"), requestId);
                    break;
                case "del_tags":
                    onDelTags(context, errorCode, list(intent, "success_tags"), list(intent, "fail_tags"), requestId);
                    break;
                case "list_tags":
                    onListTags(context, errorCode, list(intent, "tags"), requestId);
                    break;
                default:
                    break;
            }
        }
    }

    private static List<String> list(Intent intent, String name) {
        ArrayList<String> list = intent.getStringArrayListExtra(name);
        return list == null ? new ArrayList<>() : list;
    }

    public abstract void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String title, String description, int notifyId, int action);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
