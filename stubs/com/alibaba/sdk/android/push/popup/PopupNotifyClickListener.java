// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push.popup;

import java.util.Map;

/** Told of a tap on a notification shown by a vendor channel. */
public interface PopupNotifyClickListener {
    void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
