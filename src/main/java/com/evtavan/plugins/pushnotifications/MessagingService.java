/*
 * Bridges Baidu push callbacks to the static entry points of PushNotificationsPlugin. A successful
 * bind passes the user and channel ids, and a failed bind passes the error code. Each pass-through
 * message is forwarded as a PushMessage and, on Android 13 and later, also posted as a local
 * notification on Baidu's own channel. A notification tap relaunches the app's launch activity
 * with the tap encoded as JSON in an intent extra, while the tag, unbind and arrival callbacks
 * only log. No state is kept between callbacks; each call works only from its arguments and the
 * Context.
 */
package com.evtavan.plugins.pushnotifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Baidu push callbacks and forwards registration results, messages and notification taps
 * to PushNotificationsPlugin, which the Capacitor side listens to.
 */
public class MessagingService extends PushMessageReceiver{
    private static final String TAG = "MessagingService";

    @Override
    public void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId) {
        String responseString = "onBind: errorCode=" + errorCode + ", appid=" + appId + ", userId=" + userId
                + ", channelId=" + channelId + ", requestId=" + requestId;
        Log.d(TAG, responseString+context);
        // Any nonzero code counts as failure, and the plugin receives it as a decimal string, so
        // errorCode 5 arrives as "5" and no ids are passed.
        if (errorCode != 0) { // 绑定失败
            PushNotificationsPlugin.onRegistrationError(String.valueOf(errorCode));
        } else{ // 绑定成功
            //oppo手机需要手动打开push通道
            PushManager.requestOppoNotification(context);
            // The plugin gets both Baidu ids, userId first, only when the bind succeeded.
            PushNotificationsPlugin.onNewRegistration(userId,channelId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "Unbind: errorCode=" + errorCode + ", requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onMessage(Context context, String title, String description, int notifyId, int action) {
        // The instance is fetched only for the log lines; forwarding below goes through the static
        // sendRemoteMessage whether or not it is null.
        PushNotificationsPlugin plugin = PushNotificationsPlugin.getPushNotificationsInstance();
        Log.d(TAG,"getInstance" + plugin + (plugin == null));
        Log.d(TAG, "onMessage: " + title + "_" + description+"_");
        Log.d(TAG, "onMessage: " + title + "_" + description+"1");
            // The plugin sees the notify id as text, an empty subtitle and the title under data,
            // but not the description. A message with notifyId 7 and title "hi" becomes {id: "7",
            // subtitle: "", data: "hi"}.
            Map<String, String> rawData = new HashMap<String, String>();
            rawData.put("id", String.valueOf(notifyId));
            rawData.put("subtitle", "");
            rawData.put("data", title);

            PushMessage.Builder builder = new PushMessage.Builder();
            builder.data(rawData);
            // Forwarding happens before any version or permission check, so the plugin gets every
            // message even when no notification is shown.
            PushNotificationsPlugin.sendRemoteMessage(builder.build());

            // Only Android 13 (TIRAMISU) and later take this branch; on older versions the message
            // is only sent on to the plugin and no notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                ApplicationInfo applicationInfo = null;
                Bundle metaData = null;
                try {
                    // The ApplicationInfoFlags overload exists only from API 33, which is why this
                    // lookup sits inside the version check. On NameNotFoundException metaData
                    // stays null and the default icon is used.
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
                    metaData=applicationInfo.metaData;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Boxed Integer so the unset case can be told apart; a manifest meta-data entry
                // with this key overrides the bundled icon.
                Integer iconResourceId = null;
                if(metaData!=null){
                  iconResourceId = metaData.getInt("com.evtavan.plugins.pushnotifications.default_notification_icon");
                }
                // getInt yields 0 when the key is missing
                if (iconResourceId == null || iconResourceId == 0){
                    iconResourceId=R.drawable.ic_notif;
                }

                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                // Only Baidu's own push channel is used; if it does not exist yet, the method ends
                // without posting anything.
                NotificationChannel baiduPushChannel = channelList.stream().filter(channel -> "com.baidu.android.pushservice.push".equals(channel.getId())).findFirst().orElse(null);
                if(baiduPushChannel!=null){
                    Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_IMMUTABLE; tapping opens the launch activity in a
                    // new task without the extras that onNotificationClicked adds.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, baiduPushChannel.getId())
                            .setSmallIcon(iconResourceId)
                            .setContentTitle(title)
                            .setContentText(description)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    // 创建 BasicPushNotificationBuilder 对象
                    BasicPushNotificationBuilder basicPushNotificationBuilder = new BasicPushNotificationBuilder();
    
                    // 设置通知栏图标
                    basicPushNotificationBuilder.setStatusbarIcon(iconResourceId);
                    // 设置通知的其它参数
                    basicPushNotificationBuilder.setNotificationFlags(android.app.Notification.FLAG_AUTO_CANCEL);
                    // Checked only after the builder is prepared; without the POST_NOTIFICATIONS
                    // grant the method returns, and the message has still been forwarded.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Not allowed to post notifications
                        return;
                    }
                    // The fixed id 1 means each new message replaces the previous notification
                    // from this path rather than stacking beside it.
                    NotificationManagerCompat.from(context).notify(1, notificationBuilder.build());
                    
                }
                
            }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.d(TAG, "onNotificationClicked:" + title + description + customContentString + "_"+context.getPackageName());

        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a receiver
        // Context, not an Activity.
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("fromBaiduPush", true);
        
        // The extra ends up as {actionId: "tap", notification: {title, body, data}}, where data is
        // present only when custom content parsed.
        JSObject rootResult = new JSObject();
        rootResult.put("actionId", "tap");
        
        JSObject notificationResult = new JSObject();
        notificationResult.put("title", title);
        notificationResult.put("body", description);
        
        // Null or empty custom content leaves out the data key; otherwise each top-level key is
        // copied, so {"orderId":42} yields data {orderId: 42}. Invalid JSON is logged and the tap
        // is still delivered without data.
        if (customContentString != null && !customContentString.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(customContentString);
                JSObject customData = new JSObject();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    customData.put(key, jsonObject.get(key));
                }
                notificationResult.put("data", customData);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing custom content string", e);
            }
        }
        
        rootResult.put("notification", notificationResult);
        // The event is serialized to a string because it travels as an intent extra, and the
        // activity starts only after the payload is complete.
        mainIntent.putExtra("event", rootResult.toString());
        context.startActivity(mainIntent);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        // Arrival is only logged; nothing reaches the plugin until the user taps.
        Log.d(TAG, "onNotificationArrived title = " + title + " description = " + description + " customContentString = " + customContentString);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        // Tag results, like unbind results, are only logged and never reported to the plugin.
        String responseString = "onSetTags: errorCode=" + errorCode + "  successTags = " + successTags + "  failTags= " + failTags
                + ", requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags: errorCode=" + errorCode + ", successTags = " + successTags + ", failTags= " + failTags + ", requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        // Listed tags are only written to the log; callers get no result through the plugin.
        String responseString="onSetTags: " + "errorCode=" + errorCode + ",tags = " + tags + ",requestId=" + requestId;
        Log.d(TAG, responseString);
    }
}
