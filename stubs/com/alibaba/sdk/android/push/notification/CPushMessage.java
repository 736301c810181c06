// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry here serves.
package com.alibaba.sdk.android.push.notification;

/** A data message; the receiver here reads none of its fields. */
public class CPushMessage {
}
