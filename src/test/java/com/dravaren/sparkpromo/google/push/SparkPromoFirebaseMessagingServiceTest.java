/*
 * Robolectric tests of SparkPromoFirebaseMessagingService. push turns key/value pairs into a
 * MESSAGING_EVENT intent, starts the service with it and returns the notification stored under the
 * service's NOTIFICATION_ID, or null if none was posted. With a link, the click PendingIntent
 * starts NotificationClickedIntentService carrying the link and click=1. Without a link, it opens
 * the launcher activity. A message that lacks recipient or msg posts nothing.
 */
package com.dravaren.sparkpromo.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dravaren.featurepack.localnotifications.NotificationClickedIntentService;
import com.dravaren.sparkpromo.interfaces.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class SparkPromoFirebaseMessagingServiceTest {

    /** Delivers a data message to the service as the push service does, and returns what it posted. */
    private static Notification push(String... data) {
        final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are key, value pairs: push("msg", "Hi") puts the extra msg=Hi. An odd count
        // fails with an index error.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Creates the service and delivers the intent through onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(SparkPromoFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(SparkPromoFirebaseMessagingService.NOTIFICATION_ID);
    }

    @Test
    public void pushPostsNotificationWhoseClickOpensTheLink() {
        final Notification notification = push("recipient", "all", "msg", "Come back!", "link", "https://example.com/offer");

        final Context context = RuntimeEnvironment.getApplication();
        // No title was sent, so the app name string is expected as the title.
        assertEquals(context.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        final ShadowPendingIntent click = shadowOf(notification.contentIntent);
        assertTrue(click.isService());
        final Intent clicked = click.getSavedIntent();
        assertEquals(NotificationClickedIntentService.class.getName(), clicked.getComponent().getClassName());
        assertEquals("https://example.com/offer", clicked.getStringExtra("link"));
        assertEquals(1, clicked.getIntExtra("click", 0));
    }

    @Test
    public void pushNeedsRecipientAndMessageAndOpensTheAppWithoutLink() {
        // These null checks come before the message that posts, because later calls would find
        // that notification under the same id.
        assertNull(push("msg", "Come back!"));
        assertNull(push("recipient", "all"));

        final Notification notification = push("recipient", "all", "msg", "Come back!", "title", "News");
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        final ShadowPendingIntent click = shadowOf(notification.contentIntent);
        assertTrue(click.isActivity());
        assertEquals(Intent.CATEGORY_LAUNCHER, click.getSavedIntent().getCategories().iterator().next());
    }
}
