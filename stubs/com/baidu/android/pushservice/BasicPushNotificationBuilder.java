// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which no registry here serves.
package com.baidu.android.pushservice;

/** How the push service shows its own notifications: icon and flags. */
public class BasicPushNotificationBuilder {
    private int statusbarIcon;
    private int notificationFlags;

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }

    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }
}
