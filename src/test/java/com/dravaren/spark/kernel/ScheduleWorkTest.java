package com.dravaren.spark.kernel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dravaren.featurepack.localnotifications.LocalNotificationsService;
import com.dravaren.persiannights2.gp.free.PersianNights2Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow takes the place of the platform JobSchedulerImpl, so every enqueue the services make
 * is recorded for runEnqueuedWork while still reaching Robolectric's scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostJobScheduler.class })
public class ScheduleWorkTest
{
	private Context m_Context;

	@Before
	public void setUp()
	{
		// The shadow's list is static and outlives a test in the same JVM, so it is emptied before
		// anything can enqueue.
		ShadowHostJobScheduler.clear();
		m_Context = RuntimeEnvironment.getApplication();
		// The host runs the app in its default process and starts the manifest's providers, which
		// initialise WorkManager.
		m_Context.getApplicationInfo().processName = m_Context.getPackageName();
		Robolectric.setupContentProvider(InitializationProvider.class);
	}

	@After
	public void tearDown() throws Exception
	{
		// Sets each static singleton to null by reflection, so that the next test's
		// InitializationProvider creates new instances for that test's application.
		for (Object[] field : new Object[][] { { WorkManagerImpl.class, "sDelegatedInstance" },
			{ WorkManagerImpl.class, "sDefaultInstance" }, { AppInitializer.class, "sInstance" } })
		{
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// JobIntentService keeps each service's enqueuer, and with it the test's job scheduler.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
	}

	// setup() drives the activity through create, start and resume, so the Kernel module is
	// created and started before it is looked up.
	private static Kernel startKernel(ActivityController<PersianNights2Activity> controller)
	{
		return (Kernel) controller.setup().get().findModuleInstance(Kernel.class);
	}

	// The unique work name is the job id in decimal: id 7 is read as "7". The list also holds
	// earlier cancelled entries under that name, which rescheduleReplacesAndCancelRemoves relies
	// on. get() blocks until WorkManager answers.
	private List<WorkInfo> job(long jobId) throws Exception
	{
		return WorkManager.getInstance(m_Context).getWorkInfosForUniqueWork(String.valueOf(jobId)).get();
	}

	// Polls up to 2000 times, idling the main looper and sleeping 5 ms each time (about 10 s). It
	// returns the last state even if it is not finished, so a timeout shows up as a failed assert.
	// Only the first entry under the name is watched.
	private WorkInfo.State awaitFinished(long jobId) throws Exception
	{
		WorkInfo info = job(jobId).get(0);
		for (int i = 0; i < 2000 && !info.getState().isFinished(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			info = job(jobId).get(0);
		}
		return info.getState();
	}

	// Seconds since the epoch, the unit these tests give scheduleWork; now() + 3600 is an hour
	// ahead, so that work stays pending.
	private static long now()
	{
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	@Test
	public void dueJobPostsLocalNotification() throws Exception
	{
		Kernel kernel = startKernel(Robolectric.buildActivity(PersianNights2Activity.class));
		// The local notification URI is encoded once here and again as the payload parameter of
		// the scheduler URI. Uri.encode turns the spaces into %20, so the title and message arrive
		// intact.
		String payload = "local://notification?name=daily&title=Bonus&message=" + Uri.encode("Come back now");
		long jobId = kernel.scheduleWork("scheduler://start_service?class=" + LocalNotificationsService.class.getName()
			+ "&payload=" + Uri.encode(payload), now());

		assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(jobId));
		// The WorkManager job only enqueues the service, and runEnqueuedWork then runs it as the
		// system would. The notification exists only after this.
		assertEquals(Arrays.asList(LocalNotificationsService.class.getName()), ShadowHostJobScheduler.runEnqueuedWork());

		NotificationManager manager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(LocalNotificationsService.NOTIFICATION_ID);
		assertEquals("Bonus", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back now", shadowOf(notification).getContentText().toString());
	}

	/** A second service that scheduled work may start. */
	public static class OtherService extends JobIntentService
	{
		@Override
		protected void onHandleWork(Intent intent)
		{
		}
	}

	// Both jobs are due at once. The check uses containsAll, so other pending jobs may exist, but
	// both services' jobs must still be with the scheduler.
	@Test
	public void dueJobsForTwoServicesBothStayWithTheHost() throws Exception
	{
		Kernel kernel = startKernel(Robolectric.buildActivity(PersianNights2Activity.class));
		String payload = "&payload=" + Uri.encode("local://notification?name=daily&message=Hi");
		long first = kernel.scheduleWork("scheduler://start_service?class=" + LocalNotificationsService.class.getName() + payload, now());
		long second = kernel.scheduleWork("scheduler://start_service?class=" + OtherService.class.getName() + payload, now());
		awaitFinished(first);
		awaitFinished(second);

		List<String> services = new ArrayList<String>();
		for (JobInfo job : ((JobScheduler) m_Context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
		{
			services.add(job.getService().getClassName());
		}
		assertTrue(services.toString(), services.containsAll(Arrays.asList(LocalNotificationsService.class.getName(), OtherService.class.getName())));
	}

	@Test
	public void dueJobWithOtherUriOpensIt() throws Exception
	{
		Kernel kernel = startKernel(Robolectric.buildActivity(PersianNights2Activity.class));
		long jobId = kernel.scheduleWork("https://example.com/event", now());

		assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(jobId));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/event", opened.getDataString());
	}

	// All three jobs are an hour ahead so none runs. After the first activity is destroyed, a new
	// Kernel must carry on at id1 + 2, so the counter outlives the first Kernel.
	@Test
	public void idsKeepIncreasingAcrossNewKernel() throws Exception
	{
		ActivityController<PersianNights2Activity> first = Robolectric.buildActivity(PersianNights2Activity.class);
		Kernel kernel = startKernel(first);
		long id1 = kernel.scheduleWork("https://example.com/1", now() + 3600);
		long id2 = kernel.scheduleWork("https://example.com/2", now() + 3600);
		first.pause().stop().destroy();

		kernel = startKernel(Robolectric.buildActivity(PersianNights2Activity.class));
		long id3 = kernel.scheduleWork("https://example.com/3", now() + 3600);
		assertEquals(Arrays.asList(id1 + 1, id1 + 2), Arrays.asList(id2, id3));
	}

	@Test
	public void rescheduleReplacesAndCancelRemoves() throws Exception
	{
		Kernel kernel = startKernel(Robolectric.buildActivity(PersianNights2Activity.class));
		long jobId = kernel.scheduleWork("https://example.com/1", now() + 3600);
		WorkInfo scheduled = job(jobId).get(0);
		assertEquals(WorkInfo.State.ENQUEUED, scheduled.getState());

		// rescheduleWork keeps the same id. Under that name the old entry must now be CANCELLED
		// and a new one ENQUEUED.
		assertEquals(jobId, kernel.rescheduleWork(jobId, "https://example.com/2", now() + 7200));
		WorkInfo rescheduled = null;
		for (WorkInfo info : job(jobId))
		{
			// The original entry is told apart from the replacement by its WorkInfo UUID.
			if (info.getId().equals(scheduled.getId()))
			{
				assertEquals(WorkInfo.State.CANCELLED, info.getState());
			}
			else
			{
				rescheduled = info;
			}
		}
		assertEquals(WorkInfo.State.ENQUEUED, rescheduled.getState());

		// Cancelling marks every entry under the id CANCELLED, including the replacement.
		kernel.cancelScheduledWork(jobId);
		for (WorkInfo info : job(jobId))
		{
			assertEquals(WorkInfo.State.CANCELLED, info.getState());
		}
	}
}
