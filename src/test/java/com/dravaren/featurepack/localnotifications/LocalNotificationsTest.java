/*
 * Robolectric tests for the local notifications service and for what a click on its notification
 * does. ShadowHostJobScheduler holds queued JobIntentService work until runEnqueuedWork executes
 * it, so post can enqueue a data URI, run the service at once and read back the notification it
 * posted. With a link in the URI, the content intent starts NotificationClickedIntentService,
 * which opens the link with ACTION_VIEW. Without one, the content intent opens the app with
 * ACTION_MAIN and the notification's name as an extra.
 */
package com.dravaren.featurepack.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.dravaren.spark.kernel.ShadowHostJobScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostJobScheduler.class })
public class LocalNotificationsTest
{
	private Context m_Context;

	@Before
	public void setUp()
	{
		// The scheduler shadow keeps static state, so queued work from an earlier test is dropped
		// here.
		ShadowHostJobScheduler.clear();
		m_Context = RuntimeEnvironment.getApplication();
	}

	/** Posts the notification that uri describes, as ScheduleWorker has the service do. */
	private Notification post(String uri) throws Exception
	{
		// enqueueWork only queues the intent; nothing runs until runEnqueuedWork on the next line.
		JobIntentService.enqueueWork(m_Context, LocalNotificationsService.class, LocalNotificationsService.class.getName().hashCode(), new Intent().setData(Uri.parse(uri)));
		ShadowHostJobScheduler.runEnqueuedWork();
		NotificationManager manager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification is read back under the same fixed id, so a later post would replace
		// an earlier one.
		return shadowOf(manager).getNotification(LocalNotificationsService.NOTIFICATION_ID);
	}

	@Test
	public void clickOpensLinkThroughClickedService() throws Exception
	{
		// The host has a browser for the link.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/offer"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Without a registered resolver, the package manager would find no activity for the VIEW
		// intent.
		shadowOf(m_Context.getPackageManager()).addResolveInfoForIntent(view, browser);

		Notification notification = post("local://n?name=offer&message=Hi&link=" + Uri.encode("https://example.com/offer"));
		notification.contentIntent.send();
		Intent clicked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records the service start, so the test builds the service itself and
		// delivers the recorded intent.
		Robolectric.buildService(NotificationClickedIntentService.class, clicked).create().startCommand(0, 1);

		Intent opened = null;
		// Polls up to 2000 rounds of 5 ms, about 10 s, idling the main looper each round so posted
		// work can run and start the activity.
		for (int i = 0; i < 2000 && opened == null; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/offer", opened.getDataString());
	}

	@Test
	public void clickWithoutLinkOpensAppWithNotificationName() throws Exception
	{
		Notification notification = post("local://n?name=daily&message=Hi");
		// getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertEquals("daily", open.getStringExtra("NotificationWhichOpenedApp"));
	}
}
