/*
 * Robolectric tests for the Kernel module of PersianNights2Activity: splash screen, text input,
 * web host, alert dialog, device queries, the low-memory warning and device actions. ShadowKernel
 * collects the engine calls in its static s_Calls, and the two nested shadows add alert button
 * presses and web page loads to the same list. start builds the activity, looks up the Kernel and
 * runs the main looper, and each test begins with the list cleared. offUiThread plays the engine's
 * thread: it runs a call on a new thread while idling the main looper, so work the Kernel posts to
 * the UI thread can finish.
 */
package com.dravaren.spark.kernel;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dravaren.persiannights2.gp.free.PersianNights2Activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowKernel.class, KernelTest.ShadowEngineAlertDialog.class, KernelTest.ShadowEngineWebHost.class })
public class KernelTest
{
	/** Records the button the engine is told was pressed. */
	@Implements(AlertDialog.class)
	public static class ShadowEngineAlertDialog
	{
		@Implementation
		protected void notifyButtonPressed(AlertDialog dialog, int which)
		{
			// which is the button's index in the array given to createAlertDialog, so clicking the
			// last button records 1.
			ShadowKernel.s_Calls.add("button " + which);
		}
	}

	/** Records each page load the engine is told has started, with the host's loading state, or has finished. */
	@Implements(WebHost.class)
	public static class ShadowEngineWebHost
	{
		@Implementation
		protected void onLoadStart(WebHost webHost)
		{
			// Records isLoading at the moment the start is reported; the web test expects true.
			ShadowKernel.s_Calls.add("started, loading " + webHost.isLoading());
		}

		@Implementation
		protected void onLoadFinish(WebHost webHost)
		{
			ShadowKernel.s_Calls.add("loaded");
		}
	}

	private ActivityController<PersianNights2Activity> m_Controller;
	private Kernel m_Kernel;

	@Before
	public void setUp()
	{
		ShadowKernel.s_Calls.clear();
	}

	// Each call replaces m_Controller and m_Kernel, so a test can start a second activity after
	// destroying the first.
	private Kernel start()
	{
		m_Controller = Robolectric.buildActivity(PersianNights2Activity.class).setup();
		m_Kernel = (Kernel) m_Controller.get().findModuleInstance(Kernel.class);
		idle();
		return m_Kernel;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs call on another thread, as the engine does, while the UI thread serves it. */
	private static <T> T offUiThread(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// Up to 5000 rounds of 1 ms; get then waits at most 1 s more, throwing TimeoutException if
		// the call never ends and ExecutionException if it threw.
		for (int i = 0; i < 5000 && !task.isDone(); ++i)
		{
			idle();
			Thread.sleep(1);
		}
		return task.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void splashShowsOnCreateAndGoesOnRemove()
	{
		start();
		PopupWindow splash = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(splash.isShowing());
		ImageView image = (ImageView) splash.getContentView().findViewById(R.id.splashscreen);
		// A positive height shows the splash image was actually loaded.
		assertTrue(image.getDrawable().getIntrinsicHeight() > 0);

		m_Kernel.getSplashScreen().removeSplashScreen();
		idle();
		assertFalse(splash.isShowing());
	}

	@Test
	public void textInputCoversRectangleAndTypedTextReachesEngine()
	{
		// A game activity from before, in the same process, had its own editor.
		start().showTextInput(0, 0, 10, 10);
		idle();
		m_Controller.pause().stop().destroy();

		start();
		m_Kernel.showTextInput(10, 20, 300, 40);
		idle();
		View edit = m_Controller.get().getWindow().getDecorView().findFocus();
		assertTrue(edit instanceof DummyEdit);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
		// Left, top and width pass through unchanged, while the requested height of 40 comes out
		// as 55.
		assertEquals(Arrays.asList(10, 20, 300, 55), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		InputMethodManager imm = (InputMethodManager) m_Controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(m_Kernel.isKeyboardVisible());

		InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
		connection.setComposingText("h", 1);
		connection.commitText("hi", 1);
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Each InputConnection call reaches the engine in order: composing text with its cursor
		// position, the committed text, then the key down code.
		assertEquals(Arrays.asList("compose h 1", "commit hi 1", "down " + KeyEvent.KEYCODE_ENTER), ShadowKernel.s_Calls);

		m_Kernel.hideTextInput();
		idle();
		assertEquals(View.GONE, edit.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void webHostCreatedOffUiThreadLoadsAndReportsBackForward() throws Exception
	{
		start();
		// Created on a worker thread; it returns only because offUiThread keeps idling the UI
		// thread while the dialog is built.
		final WebHost host = offUiThread(() -> m_Kernel.createWebHost());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The host's network serves every page, and its history keeps them.
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

		offUiThread(() -> { host.loadUrl("https://example.com/a"); host.loadUrl("https://example.com/b"); return null; });
		idle();
		// Each of the two loads reports a start while loading, then a finish.
		assertEquals(Arrays.asList("started, loading true", "loaded", "started, loading true", "loaded"), ShadowKernel.s_Calls);
		assertFalse(host.isLoading());
		shadowOf(webView).pushEntryToHistory("https://example.com/a");
		// Two history entries with the current one last give back but no forward; after goBack
		// forward becomes possible.
		shadowOf(webView).pushEntryToHistory("https://example.com/b");
		assertTrue(offUiThread(() -> host.canGoBack()));
		assertFalse(offUiThread(() -> host.canGoForward()));
		offUiThread(() -> { host.goBack(); return null; });
		assertTrue(offUiThread(() -> host.canGoForward()));

		offUiThread(() -> { host.setVisible(false); return null; });
		// setVisible hides and shows the same dialog instead of creating a new one.
		assertFalse(dialog.isShowing());
		assertFalse(host.isVisible());
		offUiThread(() -> { host.setVisible(true); return null; });
		assertTrue(dialog.isShowing());
		assertTrue(host.isVisible());

		offUiThread(() -> { host.dismiss(); return null; });
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webHostCalledOnUiThreadReturns()
	{
		start();
		// On the UI thread the call must not wait for posted work, or this test would block
		// without any idle.
		WebHost host = m_Kernel.createWebHost();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		host.setVisible(false);
		assertFalse(dialog.isShowing());
		host.dismiss();
		// A second dismiss must return without error.
		host.dismiss();
	}

	@Test
	public void alertDialogShowsButtonsInProbedOrder() throws Exception
	{
		start();
		final AlertDialog box = m_Kernel.createAlertDialog("Title", "Message", 1, new String[] { "First", "Second" });
		box.show();
		idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// Left to right in the host's button bar, the buttons keep the order they were given.
		ViewGroup bar = (ViewGroup) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); ++i)
		{
			View child = bar.getChildAt(i);
			// Invisible buttons and any spacer views in the bar are skipped.
			if (child instanceof Button && child.getVisibility() == View.VISIBLE)
			{
				shown.add(((Button) child).getText().toString());
			}
		}
		assertEquals(Arrays.asList("First", "Second"), shown);

		// The last child is the Second button, so the engine is told 1, its index in the given
		// array.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		idle();
		assertEquals(Arrays.asList("button 1"), ShadowKernel.s_Calls);

		// The engine may dismiss it twice from its own thread before the UI thread runs either.
		Thread engine = new Thread(() -> { box.dismiss(); box.dismiss(); });
		engine.start();
		engine.join();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deviceQueriesAnswerFromHost() throws Exception
	{
		start();
		ConnectivityManager cm = (ConnectivityManager) m_Controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(m_Kernel.isNetworkAvailable());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(m_Kernel.isNetworkAvailable());

		String id = m_Kernel.getUniqueDeviceId();
		// The id is 32 lowercase hex characters.
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		// An empty argument gives the same id as the no-argument form, while a non-empty one
		// changes it.
		assertEquals(id, m_Kernel.getUniqueDeviceId(""));
		assertNotEquals(id, m_Kernel.getUniqueDeviceId("x"));

		// The host reports no total memory, so the first line of /proc/meminfo counts.
		BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"));
		// The second whitespace-separated field of the first line is the size in kilobytes,
		// converted to bytes below.
		long kilobytes = Long.parseLong(meminfo.readLine().split("\\s+")[1]);
		meminfo.close();
		assertEquals(kilobytes * 1024L, m_Kernel.getTotalMemorySize());

		ActivityManager am = (ActivityManager) m_Controller.get().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 300 MiB is 314572800 bytes: one byte less counts as low memory, exactly that much does
		// not.
		info.totalMem = 300L * 1024 * 1024 - 1;
		shadowOf(am).setMemoryInfo(info);
		assertTrue(m_Kernel.isLowMemoryDevice());
		info.totalMem = 300L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(info);
		assertFalse(m_Kernel.isLowMemoryDevice());

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			// 86400 is read as seconds: one day after the epoch, January 2 1970 in UTC.
			assertEquals("1/2/70", m_Kernel.getFormatedDateWithSystemLocale(86400));
		}
		finally
		{
			// Restoring the default zone keeps this test's UTC setting out of other tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void lowMemoryDeviceWarnsOnCreateAndEnds()
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 200 MiB is under the 300 MiB threshold, so the warning appears as the activity is
		// created.
		info.totalMem = 200L * 1024 * 1024;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(info);
		start();

		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String appName = m_Controller.get().getString(R.string.app_name);
		assertTrue(shadowOf(dialog).getMessage().toString().contains(appName));
		// Confirming the warning finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m_Controller.get().isFinishing());
	}

	@Test
	public void deviceActionsReachHost()
	{
		start();
		m_Kernel.setKeepScreenOn(true);
		idle();
		int flags = m_Controller.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		m_Kernel.setKeepScreenOn(false);
		idle();
		flags = m_Controller.get().getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 0.5 s at a quarter strength: 31 pulses of 4 ms on and 12 ms off after a 0 ms delay.
		m_Kernel.startVibrate(0.5f, 0.25f);
		Vibrator vibrator = (Vibrator) m_Controller.get().getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = shadowOf(vibrator).getPattern();
		// 31 pulses of 16 ms, 4 ms on and 12 ms off, last 496 ms, within the half second; each
		// pulse is on for a quarter of its length.
		assertEquals(63, pattern.length);
		assertEquals(Arrays.asList(0L, 4L, 12L), Arrays.asList(pattern[0], pattern[1], pattern[2]));

		assertTrue(m_Kernel.sendEmail("player@example.com", "Subject", "Body", "Send with"));
		Intent chooser = shadowOf(m_Controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:player@example.com", email.getDataString());
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// Started twice (the callback is queued twice for one frame), a frame still reaches the engine once.
		ShadowChoreographer.setPaused(true);
		m_Kernel.startChoreographer();
		m_Kernel.startChoreographer();
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		// Exactly one call, and it is a frame: nothing else reached the engine since the list was
		// cleared.
		assertEquals(1, ShadowKernel.s_Calls.size());
		assertTrue(ShadowKernel.s_Calls.get(0).startsWith("frame "));

		// Stopped, no frame reaches the engine, nor after a pause and resume.
		m_Kernel.stopChoreographer();
		m_Controller.pause().resume();
		// Three frame delays pass, yet the count is unchanged, so the resume did not restart the
		// frames.
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay().multipliedBy(3));
		assertEquals(1, ShadowKernel.s_Calls.size());
	}
}
