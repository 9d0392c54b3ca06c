/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications.
 * onMessageReceived reads the recipient, title, msg, icon and link keys and, when recipient and
 * msg are both present, passes them to sendNotification. That method builds the notification,
 * fetches the large icon through DownloadFromUrl, picks a tap action, makes sure the "default"
 * channel exists on Oreo and later, and posts the result.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.dravaren.featurepack.localnotifications.NotificationClickedIntentService;
import com.dravaren.sparkpromo.interfaces.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class SparkPromoFirebaseMessagingService extends FirebaseMessagingService {

    final String TAG = "SP_FCM_Service";
    /**
     * Every notification is posted under this one ID, so a new push replaces any notification
     * still shown instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String recipient;
        String title;
        String msg;
        String icon;
        String link;

        // An empty data map, as in a notification-only message, leads to nothing being posted
        // here.
        if (data.size() > 0) {
           recipient = data.get("recipient");
           title = data.get("title");
           msg = data.get("msg");
           icon = data.get("icon");
           link = data.get("link");
            // Title, icon and link may be null at this point; sendNotification falls back to the
            // app name for a missing title and leaves out the large icon when the download returns
            // null.
            if (recipient != null && msg != null) sendNotification(msg, title, icon, link);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();

    }

    private void sendNotification(String messageBody, String messageTitle, String imageUrl, final String tempLink) {

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The "default" channel ID must match the channel created further down, or devices on Oreo
        // and later will not show the notification.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.notif_icon)
                        .setColor(Color.argb(0xFF, 0x25, 0x87, 0x9A))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentText(messageBody)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);


        if (messageTitle != null && !messageTitle.isEmpty()) {
            notificationBuilder.setContentTitle(messageTitle);
        } else notificationBuilder.setContentTitle(getString(R.string.app_name));


        // A null stream, returned on any download failure, leaves the large icon unset.
        InputStream in = DownloadFromUrl(imageUrl);
        if (in != null) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            notificationBuilder.setLargeIcon(bmp);
        }

        PendingIntent pending;
        try {
            // With a link, a tap starts NotificationClickedIntentService with the link and a click
            // value of 1. Otherwise a tap opens the app's launch activity. Request code 0 with
            // FLAG_UPDATE_CURRENT means a newer link overwrites the extras of the earlier pending
            // intent.
            if (tempLink != null && !tempLink.isEmpty()) {
                Intent notificationIntent = new Intent(this, NotificationClickedIntentService.class);
                notificationIntent.putExtra("link", tempLink);
                notificationIntent.putExtra("click", 1);
                pending = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                pending = PendingIntent.getActivity(this, 0, intent, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "SparkPromo Push creating pending intent failed");
            e.printStackTrace();
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so running this on
            // every push is harmless.
            NotificationChannel channel = new NotificationChannel("default",
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setContentIntent(pending);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Reads the whole response into memory one byte at a time and returns it as an in-memory
     * stream, so the decoder works on fully downloaded data. Any IOException, including a
     * malformed URL, is logged and returns null.
     */
    public InputStream DownloadFromUrl(String imageURL) {
        try {
            URL url = new URL(imageURL);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);

            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.write((byte) current);
            }
            bis.close();
            return new ByteArrayInputStream(baf.toByteArray());

        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

}
