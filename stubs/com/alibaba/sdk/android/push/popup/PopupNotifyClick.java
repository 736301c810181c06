// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push.popup;

import android.app.Activity;
import android.content.Intent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the intent that a vendor channel's notification tap starts: extras "title", "summary"
 * and "ext" (a JSON object of strings). No title and summary is no push; an unreadable "ext"
 * fails to parse.
 */
public class PopupNotifyClick {
    private final PopupNotifyClickListener listener;

    public PopupNotifyClick(PopupNotifyClickListener listener) {
        this.listener = listener;
    }

    public void onCreate(Activity activity, Intent intent) {
        onNewIntent(intent);
    }

    public void onNewIntent(Intent intent) {
        OnPushParseFailedListener failed =
                listener instanceof OnPushParseFailedListener ? (OnPushParseFailedListener) listener : null;
        String title = intent == null ? null : intent.getStringExtra("title");
        String summary = intent == null ? null : intent.getStringExtra("summary");
        if (title == null && summary == null) {
            if (failed != null) {
                failed.onNotPushData(intent);
            }
            return;
        }
        Map<String, String> extMap = new HashMap<>();
        String ext = intent.getStringExtra("ext");
        try {
            JSONObject object = new JSONObject(ext == null ? "{}" : ext);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extMap.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            if (failed != null) {
                failed.onParseFailed(intent);
            }
            return;
        }
        listener.onSysNoticeOpened(title == null ? "" : title, summary == null ? "" : summary, extMap);
    }
}
