/*
 * Drives DownloaderActivity under Robolectric: each test launches it with a launcher intent,
 * arranges the obb folder and the host DownloadManager, then calls continueOnValidLicense, a
 * permission call or the state callback directly. Between steps it idles the main looper or joins
 * the activity's downloader thread, then checks the status text, the visible rows, the started
 * intents and the queued downloads. Storage is mounted and the obb folder emptied before each
 * test, so every test starts with no expansion file.
 */
package com.dravaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.persiannights2.gp.free.PersianNights2Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher as the app starts it. Past the license check (which always refuses) the tests enter
 * the state machine at continueOnValidLicense, the step a licensed answer leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloaderActivityTest.RequeryDownloadManager.class)
public class DownloaderActivityTest
{
	/**
	 * The host's download cursor reads its rows live but lacks requery, which a device's cursor has.
	 */
	@Implements(DownloadManager.class)
	public static class RequeryDownloadManager extends ShadowDownloadManager
	{
		@Implementation
		@Override
		protected Cursor query(final DownloadManager.Query query)
		{
			// Wraps the shadow's cursor so requery reports success; the rows are already read
			// live, so status changes set later through a ShadowRequest still reach the activity's
			// polling.
			return new CursorWrapper(super.query(query)) {
				@Override
				public boolean requery()
				{
					return true;
				}
			};
		}
	}

	private final Context m_App = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can drive the lifecycle after launch, as the permission test does with pause
	 * and resume.
	 */
	private ActivityController<DownloaderActivity> m_Controller;

	/** The device's shared storage, which holds the obb folder, with no expansion files in it. */
	@Before
	public void mountStorage()
	{
		ShadowEnvironment.addExternalDir("storage");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Removes any file in the obb folder, so no test sees an expansion file it did not write
		// itself.
		for (File file : m_App.getObbDir().listFiles())
		{
			file.delete();
		}
	}

	private DownloaderActivity launch()
	{
		// setup runs create, start, post-create, resume and visible, so the license check has
		// already begun when this returns.
		m_Controller = Robolectric.buildActivity(DownloaderActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		return m_Controller.get();
	}

	private File obbFile(final String suffix)
	{
		// Builds main.<version code>.<package>.obb plus the suffix; with ".tmp" it names the file
		// a download writes before it is renamed to the bare name.
		return new File(m_App.getObbDir(), "main." + m_App.getString(R.string.main_expansion_version_code) + "." + m_App.getPackageName() + ".obb" + suffix);
	}

	private void writeObb(final long size) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(obbFile(""), "rw"))
		{
			// setLength sizes the file without writing data, so a file exactly the expected size,
			// or one byte short, is cheap to make.
			file.setLength(size);
		}
	}

	private long expectedSize()
	{
		// The size the activity compares the main file against: the full size starts the game, one
		// byte less counts as incomplete.
		return Long.parseLong(m_App.getString(R.string.main_expansion_file_size));
	}

	/** Returns the activity started last (the host hands them out newest first) and forgets the others. */
	private Intent lastStarted()
	{
		final Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The empty body drains the rest, so the next call sees only activities started after this
		// one.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
		{
		}
		return last;
	}

	private static boolean startsGame(final Intent intent)
	{
		// False for null or an intent without an explicit component, so a licensing page or
		// settings intent never counts as the game.
		return intent != null && intent.getComponent() != null && PersianNights2Activity.class.getName().equals(intent.getComponent().getClassName());
	}

	private static void waitFor(final BooleanSupplier condition) throws Exception
	{
		// Checks up to 200 times at 50 ms, about ten seconds, running main-looper work between
		// checks; the final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Thread downloader(final DownloaderActivity activity) throws Exception
	{
		// m_Downloader is private, so it is read by reflection; it stays null when no download
		// thread was started, as when the expansion file is already complete.
		final Field field = DownloaderActivity.class.getDeclaredField("m_Downloader");
		field.setAccessible(true);
		return (Thread)field.get(activity);
	}

	private static void awaitDownloader(final DownloaderActivity activity) throws Exception
	{
		// Needs a started downloader thread; waits up to 20 seconds for it to end, then idles so
		// whatever it posted to the main thread runs before the asserts.
		downloader(activity).join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(final DownloaderActivity activity)
	{
		return ((TextView)activity.findViewById(R.id.status_text)).getText().toString();
	}

	/** Queues the download of the main file's .tmp in the host's DownloadManager, as an earlier run left it. */
	private ShadowDownloadManager.ShadowRequest queueDownload(final int status)
	{
		// The request's URL only has to parse; what the activity matches is the destination, the
		// main file's .tmp name.
		final DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://downloads.example.com/main.obb"));
		request.setDestinationUri(Uri.fromFile(obbFile(".tmp")));
		((DownloadManager)m_App.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		final ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
		shadow.setStatus(status);
		shadow.setTotalSize(expectedSize());
		// A quarter of the total is reported as downloaded, which sets the progress the resume
		// test checks.
		shadow.setBytesSoFar(expectedSize() / 4);
		return shadow;
	}

	private int queued()
	{
		// Counts requests left in the shadow DownloadManager; 0 shows that the activity removed
		// the queued entry.
		return shadowOf((DownloadManager)m_App.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	@Test
	public void launchShowsCheckingTextIsRefusedOpensLicensingPageAndFinishes()
	{
		final DownloaderActivity activity = launch();

		assertEquals(m_App.getString(R.string.checking_license), status(activity));
		// The refusal opens a view intent whose data ends in details?id=<package>; lastStarted
		// takes the newest intent, so other starts at launch do not matter.
		final Intent page = lastStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().endsWith("details?id=" + m_App.getPackageName()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void validLicenseWithExpansionFileLaunchesGame() throws Exception
	{
		final DownloaderActivity activity = launch();
		// The complete file is written after launch, so only continueOnValidLicense sees it;
		// lastStarted then clears the launch's intents.
		writeObb(expectedSize());
		lastStarted();

		activity.continueOnValidLicense();

		assertTrue(startsGame(lastStarted()));
		// A complete file needs no download, so no thread was made.
		assertNull(downloader(activity));
	}

	@Test
	public void incompleteFileResumesQueuedDownloadRenamesItAndStartsGame() throws Exception
	{
		final DownloaderActivity activity = launch();
		// One byte short makes the file incomplete, so the activity resumes the queued .tmp
		// download instead of starting the game.
		writeObb(expectedSize() - 1);
		final ShadowDownloadManager.ShadowRequest request = queueDownload(DownloadManager.STATUS_RUNNING);
		lastStarted();

		activity.continueOnValidLicense();
		// Progress shows from the first poll in the DOWNLOADING state on.
		final ProgressBar bar = activity.findViewById(R.id.progress_bar);
		// Waits for both the text and a nonzero bar, since the text can appear one poll before the
		// progress.
		waitFor(() -> m_App.getString(R.string.state_downloading).equals(status(activity)) && bar.getProgress() > 0);
		// The bar counts in units of 256 bytes: for a total of 1048576 the max is 4096, and the
		// quarter downloaded, 262144 bytes, gives progress 1024, which is total >> 10.
		assertEquals(expectedSize() >> 8, bar.getMax());
		assertEquals(expectedSize() >> 10, bar.getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_cancel_buttons).getVisibility());
		assertTrue(activity.findViewById(R.id.cancel_download_button).isEnabled());
		assertFalse(startsGame(lastStarted()));

		// Three bytes in the .tmp make the rename visible through the final file's length.
		try (FileOutputStream out = new FileOutputStream(obbFile(".tmp")))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		// Marked successful only after the .tmp is written, so the next poll finds the finished
		// file.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		awaitDownloader(activity);

		// Success renames the .tmp to the main name, removes the queue entry and starts the game.
		assertEquals(3, obbFile("").length());
		assertFalse(obbFile(".tmp").exists());
		assertEquals(0, queued());
		assertTrue(startsGame(lastStarted()));
	}

	@Test
	public void failedDownloadShowsRetryRowAndRetryChecksLicenseAgain() throws Exception
	{
		final DownloaderActivity activity = launch();
		// A queued entry that already failed leads the downloader to the failed state and starts
		// no game.
		queueDownload(DownloadManager.STATUS_FAILED);

		activity.continueOnValidLicense();
		awaitDownloader(activity);

		assertEquals(m_App.getString(R.string.state_failed), status(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_buttons).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause_cancel_buttons).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_progress_bar).getVisibility());
		// The failed state swaps the normal bar for the error bar and the pause and cancel row for
		// the retry row.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
		// The failed entry is removed from the queue, so a retry does not find it again.
		assertEquals(0, queued());

		// A fresh download has no queued entry, so it asks the licence server, which refuses.
		activity.findViewById(R.id.retry_download_button).performClick();
		awaitDownloader(activity);
		// The refused check ends in the unlicensed failure text, and still no game starts.
		assertEquals(m_App.getString(R.string.state_failed_unlicensed), status(activity));
		assertEquals(0, queued());
		assertFalse(startsGame(lastStarted()));
	}

	@Test
	public void cancelRemovesQueuedDownloadAndShowsRetryRow() throws Exception
	{
		final DownloaderActivity activity = launch();
		queueDownload(DownloadManager.STATUS_RUNNING);

		activity.continueOnValidLicense();
		waitFor(() -> m_App.getString(R.string.state_downloading).equals(status(activity)));
		// Cancel is pressed only once the downloading state shows, so the pause and cancel row is
		// there to click.
		activity.findViewById(R.id.cancel_download_button).performClick();
		awaitDownloader(activity);

		// Cancelling removes the queued entry and shows the cancelled text with the retry row.
		assertEquals(m_App.getString(R.string.state_failed_cancelled), status(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_buttons).getVisibility());
		assertEquals(0, queued());
	}

	private void clickPositive()
	{
		// Presses OK on the latest dialog, then idles so the work its click handler posts runs.
		final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void permissionResultsFollowStateMachine() throws Exception
	{
		final DownloaderActivity activity = launch();
		writeObb(expectedSize());
		lastStarted();

		// First ask: a dialog whose OK requests the permission; the grant goes on to the files.
		assertTrue(activity.requestReadPermission());
		clickPositive();
		final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// 100 is the request code the activity asks with; the test hands it back to
		// onRequestPermissionsResult as the grant.
		assertEquals(100, asked.requestCode);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(startsGame(lastStarted()));

		// Asked before: the dialog leads to the app settings, and the return from there goes on.
		assertTrue(activity.requestReadPermission());
		clickPositive();
		// Once asked before, OK leads to the app's settings page instead of a new permission
		// request.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastStarted().getAction());
		activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// On this path a permission result alone starts nothing.
		assertNull(lastStarted());
		m_Controller.pause().resume();
		// Coming back to the activity, seen here as pause then resume, continues to the files and
		// starts the game.
		assertTrue(startsGame(lastStarted()));
	}

	@Test
	public void downloadStatesShowTheirText()
	{
		final DownloaderActivity activity = launch();
		// Pairs each state number with its expected text; 8 and 10 share one text, as do 9 and 11,
		// 1 shows idle and 0 the unknown text.
		final int[][] texts = {
			{ 2, R.string.state_fetching_url }, { 3, R.string.state_connecting },
			{ 4, R.string.state_downloading }, { 6, R.string.state_paused_network_unavailable },
			{ 7, R.string.state_paused_by_request }, { 8, R.string.state_paused_wifi_disabled },
			{ 9, R.string.state_paused_wifi_unavailable }, { 10, R.string.state_paused_wifi_disabled },
			{ 11, R.string.state_paused_wifi_unavailable }, { 12, R.string.state_paused_roaming },
			{ 13, R.string.state_paused_network_setup_failure }, { 14, R.string.state_paused_sdcard_unavailable },
			{ 15, R.string.state_failed_unlicensed }, { 16, R.string.state_failed_fetching_url },
			{ 17, R.string.state_failed_sdcard_full }, { 18, R.string.state_failed_cancelled },
			{ 19, R.string.state_failed }, { 1, R.string.state_idle }, { 0, R.string.state_unknown } };
		for (int[] text : texts)
		{
			// Each call replaces the status text, so the states are checked one after another on
			// the same activity.
			activity.onDownloadStateChanged(text[0]);
			assertEquals("state " + text[0], m_App.getString(text[1]), status(activity));
		}
	}
}
