/*
 * Robolectric shadow of the platform JobSchedulerImpl. It records each enqueue(job, work) pair in
 * a static list and still passes the pair to Robolectric's scheduler, so pending jobs stay
 * visible. runEnqueuedWork takes the recorded pairs and, for each one, creates the job's service,
 * binds it and calls startJob. The callback given to the job hands out the single work item and
 * notes completeWork, and the main looper is idled until then. The list is static, so tests call
 * clear before they run.
 */
package com.dravaren.spark.kernel;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's JobScheduler for tests: keeps the work enqueued for a job service and, as the system
 * does, binds that service, starts the job and hands it the work.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowHostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl
{
	/**
	 * Each entry is {JobInfo, JobWorkItem}. Every read and write locks on the list itself.
	 */
	private static final List<Object[]> s_Enqueued = new ArrayList<Object[]>();

	@Override
	@Implementation
	public int enqueue(JobInfo job, JobWorkItem work)
	{
		synchronized (s_Enqueued)
		{
			s_Enqueued.add(new Object[] { job, work });
		}
		return super.enqueue(job, work);
	}

	public static void clear()
	{
		synchronized (s_Enqueued)
		{
			s_Enqueued.clear();
		}
	}

	/** Runs each enqueued work item in its service; returns the services' class names. */
	@SuppressWarnings("unchecked")
	public static List<String> runEnqueuedWork() throws Exception
	{
		List<Object[]> enqueued;
		synchronized (s_Enqueued)
		{
			// The list is copied and cleared under the lock and then run outside it. Work a
			// service enqueues while it runs does not change the list being iterated; that work
			// waits for the next call.
			enqueued = new ArrayList<Object[]>(s_Enqueued);
			s_Enqueued.clear();
		}

		List<String> services = new ArrayList<String>();
		for (Object[] entry : enqueued)
		{
			JobInfo job = (JobInfo) entry[0];
			final JobWorkItem[] work = { (JobWorkItem) entry[1] };
			final boolean[] completed = { false };
			final Binder binder = new Binder();
			IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
				new Class<?>[] { IJobCallback.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					// Gives out the one item and then null, which tells the service there is no
					// more work.
					case "dequeueWork":
						JobWorkItem next = work[0];
						work[0] = null;
						return next;
					case "completeWork":
						completed[0] = true;
						return true;
					case "asBinder":
						return binder;
					// Any other callback is ignored.
					default:
						return null;
					}
				});
			// Attaching the proxy lets the service side resolve the binder to it locally, so calls
			// reach the handler above without a transaction.
			binder.attachInterface(callback, "android.app.job.IJobCallback");

			String className = job.getService().getClassName();
			services.add(className);
			Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
			JobParameters params = new JobParameters(binder, null, job.getId(), job.getExtras(), job.getTransientExtras(),
				null, 0, false, false, false, null, null, null);
			IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(params);

			// Waits up to 2000 times 5 ms for completeWork. The final idle runs anything the
			// service posted after completing.
			for (int i = 0; i < 2000 && !completed[0]; ++i)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return services;
	}
}
