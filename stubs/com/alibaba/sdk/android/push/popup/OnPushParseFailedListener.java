// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push.popup;

import android.content.Intent;

/** Told when an intent carries no push or an unreadable one. */
public interface OnPushParseFailedListener {
    void onNotPushData(Intent intent);

    void onParseFailed(Intent intent);
}
