/*
 * Builds and posts one local notification from the query parameters of the work intent's data URI.
 * The message, an optional title and an optional large icon fill the builder; the icon is
 * downloaded from a URL, or taken from the app's own icon if no URL is given. If there is a link,
 * a tap starts NotificationClickedIntentService with the link and a click flag. Otherwise a tap
 * opens the app's launch activity, with the notification name as an extra. All posts share
 * NOTIFICATION_ID, so each new notification replaces the one already shown.
 */
package com.dravaren.featurepack.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LocalNotificationsService extends JobIntentService
{

    /**
     * Fixed id passed to notify, so posting again updates the shown notification instead of adding
     * a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    final String TAG = "LocalNotifications";
    /**
     * Extra key set on the launch intent; its value is the name parameter, so the opened app can
     * tell which notification opened it.
     */
    final String NOTIFICATION_REPORT = "NotificationWhichOpenedApp";

    @Override
    protected void onHandleWork(final Intent intent)
    {
        Log.d(TAG, "onHandleWork");

        final Uri data = intent.getData();

        // A query parameter that is absent arrives as null; sendNotification treats a null or
        // empty title, icon or link as not given.
        sendNotification(data.getQueryParameter("name"), data.getQueryParameter("message"), data.getQueryParameter("title"), data.getQueryParameter("icon"), data.getQueryParameter("link"));
    }

    private void sendNotification(final String name, final String msg, final String title, final String icon, final String link)
    {
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Channel id "local" must match the channel created below for Android O and later; nothing
        // is shown until build() and notify at the end.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "local")
                .setSmallIcon(R.mipmap.notif_icon)
                .setColor(Color.argb(255, 37, 135, 154))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSound(alarmSound)
                .setAutoCancel(true);

        // setting title
        if (title != null && !title.isEmpty())
        {
            notificationBuilder.setContentTitle(title);
        }
        else
        {
            // A null or empty title becomes an empty content title.
            notificationBuilder.setContentTitle("");
        }
        // setting large icon
        if (icon != null && !icon.isEmpty())
        {
            // The download runs synchronously on this worker thread; a failed download returns
            // null, and the notification is then posted without a large icon.
            final InputStream inputStream = DownloadFromUrl(icon);
            if (inputStream != null)
                notificationBuilder.setLargeIcon(BitmapFactory.decodeStream(inputStream));
        }
        else
        {
            try
            {
                // With no icon URL, the app's own icon is drawn into a bitmap; a failed package
                // lookup is only logged and leaves no large icon.
                final PackageManager pm = this.getPackageManager();
                final Drawable drawable = pm.getApplicationIcon(this.getPackageName());
                if (drawable != null)
                {
                    final Bitmap bmp = getBitmapFromDrawable(drawable);
                    if (bmp != null)
                        notificationBuilder.setLargeIcon(bmp);
                }
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        // setting click event
        final PendingIntent pendingIntent;
        try
        {
            if (link != null && !link.isEmpty())
            {
                final Intent clickIntent = new Intent(this, NotificationClickedIntentService.class);
                clickIntent.putExtra("link", link);
                clickIntent.putExtra("click", 1);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras, so the newest link is the one a tap delivers.
                pendingIntent = PendingIntent.getService(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                // Launch intent of this package, so the tap brings up the app's main entry
                // activity.
                final Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                openIntent.putExtra(NOTIFICATION_REPORT, name);

                pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        catch (final Exception e)
        {
            // If any step of building the pending intent fails, the method returns and no
            // notification is posted.
            Log.e(TAG, "creating pending intent failed");
            e.printStackTrace();
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // On O and later, a notification posted to a channel that does not exist is not shown,
            // so the channel is created before notify.
            final NotificationChannel channel = new NotificationChannel("local", "Local Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap; this needs a positive
     * intrinsic width and height.
     */
    private static Bitmap getBitmapFromDrawable(final Drawable drawable)
    {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // Setting the bounds to the whole canvas makes the drawable fill the bitmap rather than
        // draw at whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Reads the whole response into memory and returns it as an in-memory stream, so decoding
     * needs no further network access; returns null after logging an IOException.
     */
    public InputStream DownloadFromUrl(final String imageURL)
    {
        try
        {
            final URL url = new URL(imageURL);
            final InputStream is = url.openConnection().getInputStream();
            final BufferedInputStream bis = new BufferedInputStream(is);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            int current = 0;
            // Copies one byte at a time until end of stream (-1); the buffer grows from 1024 bytes
            // as needed.
            while ((current = bis.read()) != -1)
            {
                buffer.write(current);
            }
            bis.close();
            return new ByteArrayInputStream(buffer.toByteArray());

        }
        catch (final IOException e)
        {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
}
