/*
 * Bridges a native engine to the Android activity that hosts it, exposing device queries, window
 * and orientation control, permissions, vibration, frame timing and scheduled background work as
 * plain methods, and forwarding lifecycle and window events back through the native static
 * methods. Constructing the object publishes it as the process-wide instance. onCreate must run
 * before most methods, because nearly every one dereferences the stored activity;
 * startChoreographer alone tolerates an earlier call by deferring itself. Work that touches views
 * is posted with runOnUiThread, so callers on other threads get fire-and-forget behaviour except
 * in the blocking runOnUiThread(long).
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dravaren.module.ActivityModule;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Kernel extends ActivityModule
{
	//==================================================================
	// Lifetime
	//==================================================================
	public Kernel()
	{
		// Publishing the instance here, before onCreate, is what lets startChoreographer be
		// reached while m_Activity is still null, which is why that method has a deferral path.
		m_Instance = this;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		m_Activity = activity;
		Log.d(TAG, "onCreate(activity: \"" + activity + "\")");

		// Disable rotate screen if system is in a forced orientation mode
		boolean isRotationLocked = isOrientationLocked();
		m_ManifestOrientation = activity.getRequestedOrientation();
		// Seeding the previous state as the opposite of the current one makes the
		// updateOrientationLock call below see a change. A locked setting pins the current
		// orientation, and an unlocked one restores the manifest orientation captured just above.
		m_WasOrientationLocked = !isRotationLocked;
		updateOrientationLock();

		TextInput.initialize();
		m_TextInput = new TextInput(activity);
		m_SplashScreen = new SplashScreen(activity);

		// Runs during creation, so on a device reporting less than 300 MiB the warning dialog is
		// queued before the splash screen appears, and dismissing it ends the activity.
		showLowMemoryWarningIfApplicable();
		ensureImmersiveMode();

		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the scheduler id counter that scheduleWork persists under the same key, so
			// ids keep rising across launches instead of restarting at 1 and replacing older
			// unique work.
			m_NextSchedulerJobId = prefs.getLong("SparkKernel.NextSchedulerJobId", 1L);
		}

		m_SplashScreen.showSplashScreen();

		// Completes a startChoreographer call that arrived before the activity existed.
		if (m_ChoreographerStartPending)
		{
			startChoreographer();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		nativeOnDestroy();

		// After this, getInstance returns null until another Kernel is constructed.
		m_Instance = null;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		// Reapplies the immersive flags on every resume, because the system bars can return while
		// the activity is in the background.
		setSystemUiVisibilityMode();
		if (m_UseChoreographer)
		{
			// Re-posts the frame callback only if the choreographer was started, balancing the
			// removal in onPause so no frames reach native code while paused.
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Choreographer.getInstance().postFrameCallback(m_FrameCallback);
				}
			});
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		if (m_UseChoreographer)
		{
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Choreographer.getInstance().removeFrameCallback(m_FrameCallback);
				}
			});
		}
	}

	//==================================================================
	// Permissions
	//==================================================================
	public boolean hasPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(m_Activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldShowRequestPermissionRationale(String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, permission);
	}

	public void requestPermissions(int requestCode, String[] permissions)
	{
		ActivityCompat.requestPermissions(m_Activity, permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Hands the result to native code under the same request code that was given to
		// requestPermissions, so native code can match the answer to its request.
		nativeOnPermissionsRequestResult(requestCode, permissions, grantResults);
	}

	//==================================================================
	// Instance
	//==================================================================
	public static Kernel getInstance() { return m_Instance; }

	public Activity getMainActivity()
	{
		return m_Activity;
	}

	//==================================================================
	// Data members
	//==================================================================
	private Activity m_Activity = null;
	/**
	 * Set by the constructor and cleared by onDestroy; static so native code can reach the live
	 * object through getInstance.
	 */
	private static Kernel m_Instance = null;
	private static String TAG = "Kernel";

	/**
	 * The auto-rotate lock state seen on the previous updateOrientationLock call; only a change
	 * from this value triggers a lock or unlock.
	 */
	private boolean m_WasOrientationLocked = false;
	/**
	 * Orientation the activity requested when created, restored by enableRotation when the system
	 * rotation lock is released.
	 */
	private int m_ManifestOrientation = 0;
	private TextInput m_TextInput = null;
	private SplashScreen m_SplashScreen = null;
	private Choreographer.FrameCallback m_FrameCallback = null;
	private boolean m_UseChoreographer = false;
	/**
	 * Records a startChoreographer call made before onCreate, so onCreate can finish it.
	 */
	private boolean m_ChoreographerStartPending = false;
	/**
	 * Next id handed out by scheduleWork; loaded from and saved to activity preferences.
	 */
	private long m_NextSchedulerJobId = 1;
	/**
	 * Captured when the Kernel object is constructed, so getTimeSinceProcessStartMs measures from
	 * construction, not from process launch.
	 */
	private long m_ConstructTimeMs = SystemClock.elapsedRealtime();

	//==================================================================
	// Text input
	//==================================================================
	public void showTextInput(int x, int y, int width, int height)
	{
		m_TextInput.showTextInput(x, y, width, height);
	}

	public void hideTextInput()
	{
		m_TextInput.hideTextInput();
	}

	public boolean isKeyboardVisible()
	{
		return m_TextInput.isVisible();
	}

	//==================================================================
	// Network
	//==================================================================
	public boolean isNetworkAvailable()
	{
		boolean isAvailable = false;
		try
		{
			ConnectivityManager connectivityManager
				= (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// A connecting network also counts, so this can be true before traffic can flow; no
			// active network, or any exception, gives false.
			isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return isAvailable;
	}

	public boolean isActiveNetworkMetered()
	{
		boolean isActiveNetworkMetered = false;
		try
		{
			ConnectivityManager connectivityManager
				= (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception while querying is printed and reported as unmetered.
			isActiveNetworkMetered = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return isActiveNetworkMetered;
	}

	//==================================================================
	// Web host
	//==================================================================
	public WebHost createWebHost()
	{
		return new WebHost(m_Activity);
	}

	//==================================================================
	// Alert dialog
	//==================================================================
	public AlertDialog createAlertDialog(String title, String message, int id, String[] itemNames)
	{
		return new AlertDialog(m_Activity, title, message, id, itemNames);
	}

	//==================================================================
	// Keep screen on
	//==================================================================
	public void setKeepScreenOn(boolean enabled)
	{
		doSetKeepScreenOn(enabled);
	}

	private void doSetKeepScreenOn(final boolean enabled)
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Window sysWindow = m_Activity.getWindow();
				// Both the content view flag and the window flag are set, so the screen stays on
				// while either is in effect.
				View contentView = sysWindow != null ? sysWindow.findViewById(android.R.id.content) : null;
				if (contentView != null)
				{
					contentView.setKeepScreenOn(enabled);
				}

				if (enabled)
				{
					m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	//==================================================================
	// Unique device id
	//==================================================================
	public String getUniqueDeviceId()
	{
		return Security.getUniqueDeviceId(m_Activity);
	}

	public String getUniqueDeviceId(String suffix)
	{
		return Security.getUniqueDeviceId(m_Activity, suffix);
	}

	//==================================================================
	// Root certificates
	//==================================================================
	public static String getRootCertificatesBundle()
	{
		return Security.getRootCertificatesBundle();
	}

	//==================================================================
	// Total memory
	//==================================================================
	private long getTotalMemorySizeFromProc()
	{
		long totalMemory = 0;
		try
		{
			FileReader fstream = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(fstream, 8192);
			String meminfo = br.readLine();
			String[] memsplit = meminfo.split("\\s+");
			// The first line of /proc/meminfo has the form "MemTotal: <n> kB"; splitting on
			// whitespace puts the number at index 1, and multiplying by 1024 converts kilobytes to
			// bytes, e.g. 3809352 kB becomes 3900776448 bytes. Any read or parse failure leaves 0.
			totalMemory = Integer.valueOf(memsplit[1]).intValue() * 1024L;

			br.close();
		}
		catch (Exception ignored)
		{

		}

		return totalMemory;
	}

	private long getTotalMemoryFromActivityManager()
	{
		long totalMemory = 0;
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// The totalMem field is read by reflection; if the lookup or read throws, 0 is
			// returned so getTotalMemorySize falls back to /proc.
			totalMemory = ActivityManager.MemoryInfo.class.getField("totalMem").getLong(mi);
		}
		catch (Exception ignored)
		{

		}

		return totalMemory;
	}

	public long getTotalMemorySize()
	{
		long totalMemorySize = getTotalMemoryFromActivityManager();
		// Zero is the shared failure value of both readers, so it means "unknown", and the /proc
		// reader can return 0 as well.
		if (0 == totalMemorySize)
		{
			totalMemorySize = getTotalMemorySizeFromProc();
		}

		return totalMemorySize;
	}

	public boolean isLowMemoryDevice()
	{
		long totalMemorySize = getTotalMemorySize();
		// Unknown memory (0) never counts as low; the threshold is 314572800 bytes, which still
		// fits in int arithmetic.
		return (totalMemorySize > 0 && totalMemorySize < 300 * 1024 * 1024);
	}

	//==================================================================
	// Low memory warning
	//==================================================================
	public void showLowMemoryWarning()
	{
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doShowLowMemoryWarning();
			}
		});
	}

	private void doShowLowMemoryWarning()
	{
		String okButton = m_Activity.getString(android.R.string.ok);
		String appName = m_Activity.getString(R.string.app_name);
		String message = m_Activity.getString(R.string.low_memory_warning, appName);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_Activity);
		android.app.AlertDialog dialog = builder.create();
		dialog.setMessage(message);
		// Both the OK button and any dismissal finish the activity, and the dialog is cancelable,
		// so pressing back or touching outside it also ends the app.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_Activity.finish();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_Activity.finish();
			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	public void showLowMemoryWarningIfApplicable()
	{
		if (isLowMemoryDevice())
		{
			showLowMemoryWarning();
		}
	}

	//==================================================================
	// Orientation
	//==================================================================
	private Display getActivityDefaultDisplayImpl()
	{
		return m_Activity.getDisplay();
	}

	private Display getActivityDefaultDisplayImpl29()
	{
		return m_Activity.getWindowManager().getDefaultDisplay();
	}

	public Display getActivityDefaultDisplay()
	{
		Display display = null;
		// Activity.getDisplay is used from API 30 on; older releases go through the window
		// manager's default display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			display = getActivityDefaultDisplayImpl();
		}
		else
		{
			display = getActivityDefaultDisplayImpl29();
		}

		return display;
	}

	private boolean isOrientationLocked()
	{
		// ACCELEROMETER_ROTATION is 1 when auto-rotate is on; any other value, including the
		// default 0 used when the setting is missing, counts as locked.
		return Settings.System.getInt(
			m_Activity.getContentResolver(),
			Settings.System.ACCELEROMETER_ROTATION,
			0
		) != 1;
	}

	private void disableRotation()
	{
		// Pins the orientation the user currently sees. In landscape, rotation 0 or 90 keeps
		// normal landscape and anything else selects reverse landscape; in portrait, rotation 90
		// or 180 selects reverse portrait. Configurations that are neither landscape nor portrait
		// leave the requested orientation unchanged.
		Configuration cfg = m_Activity.getResources().getConfiguration();
		switch (cfg.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
		{
			Display display = getActivityDefaultDisplay();
			int rotation = display.getRotation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;
		}
		case Configuration.ORIENTATION_PORTRAIT:
		{
			Display display = getActivityDefaultDisplay();
			int rotation = display.getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
		}
	}

	public void runOnUiThreadAsync(final long userData)
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeInvokeOnUIThread(userData);
			}
		});
	}

	/**
	 * Blocks the calling thread until native code has run on the UI thread. When called on the UI
	 * thread itself, Activity.runOnUiThread runs the task at once, so get returns without waiting.
	 * Any exception, including an interrupted wait or a failure inside the native call, yields
	 * false.
	 */
	public boolean runOnUiThread(final long userData)
	{
		FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				nativeInvokeOnUIThread(userData);
				return true;
			}
		});
		m_Activity.runOnUiThread(future);
		try
		{
			return future.get().booleanValue();
		}
		catch (Exception ignored)
		{

		}

		return false;
	}

	private void enableRotation()
	{
		m_Activity.setRequestedOrientation(m_ManifestOrientation);
	}

	public void updateOrientationLock()
	{
		boolean isRotationLocked = isOrientationLocked();
		// Acts only on transitions. Locking pins the present orientation, unlocking restores the
		// manifest value, and repeated calls with an unchanged setting do nothing.
		if (isRotationLocked && !m_WasOrientationLocked)
		{
			disableRotation();
		}
		else if (!isRotationLocked && m_WasOrientationLocked)
		{
			enableRotation();
		}

		m_WasOrientationLocked = isRotationLocked;
	}

	public boolean isOrientationReversed()
	{
		Display display = getActivityDefaultDisplay();
		int rotation = display.getRotation();
		// True only for rotations 180 and 270, the upside-down variants.
		return rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90;
	}

	//==================================================================
	// Immersive mode
	//==================================================================
	public boolean hasImmersiveMode()
	{
		return true;
	}

	private View setSystemUiVisibilityMode()
	{
		if (!hasImmersiveMode())
		{
			return null;
		}

		View decorView = m_Activity.getWindow().getDecorView();
		// Sticky immersive mode hides the status and navigation bars and lays content out behind
		// them, so a swipe shows the bars only briefly.
		int uiOptions
			= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
		;

		if (decorView != null)
		{
			decorView.setSystemUiVisibility(uiOptions);
		}

		// Returns the decor view so ensureImmersiveMode can attach listeners to the same view, or
		// null when immersive mode is unsupported.
		return decorView;
	}

	public void enterImmersiveMode()
	{
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				setSystemUiVisibilityMode();
			}
		});
	}

	private void ensureImmersiveMode()
	{
		View view = setSystemUiVisibilityMode();
		if (view != null)
		{
			// The system clears these flags when the bars are revealed; reapplying them on every
			// visibility change restores full screen.
			view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					setSystemUiVisibilityMode();
				}
			});
		}
		listenWindowInsets(view);
	}

	private void listenWindowInsets(View view)
	{
		if (view != null)
		{
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
				{
					// From API 28, insets carry cutout safe areas that are reported directly;
					// earlier releases fall back to measuring the view against the real display
					// size.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					{
						applyDisplayCutouts(insets);
					}
					else
					{
						applyLayout(view);
					}
					return insets;
				}
			});

			// Runs on every global layout pass, on every API level, so position-based insets are
			// reported again after each layout.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					applyLayout(view);
				}
			});
		}
	}

	private void applyDisplayCutouts(WindowInsets insets)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			DisplayCutout displayCutouts = insets.getDisplayCutout();
			if (displayCutouts != null)
			{
				int left = displayCutouts.getSafeInsetLeft();
				int top = displayCutouts.getSafeInsetTop();
				int right = displayCutouts.getSafeInsetRight();
				int bottom = displayCutouts.getSafeInsetBottom();
				// Sends the safe insets that keep content clear of notches, in pixels per edge;
				// insets without cutout data report nothing.
				nativeSetWindowDisplayCutouts(left, top, right, bottom);
			}
		}
	}

	// Reports the view's distances from the edges of the real display as window insets
	private void applyLayout(View view)
	{
		int[] windowOffset = new int[2];
		view.getLocationOnScreen(windowOffset);

		Rect drawingRect = new Rect();
		view.getDrawingRect(drawingRect);

		// An empty rectangle means the view has not been laid out, so nothing is reported.
		if (!drawingRect.isEmpty())
		{
			DisplayMetrics dm = new DisplayMetrics();
			android.view.Display defaultDisplay = m_Activity.getWindowManager().getDefaultDisplay();
			defaultDisplay.getRealMetrics(dm);

			final int realHeight = dm.heightPixels;
			final int realWidth = dm.widthPixels;

			drawingRect.left += windowOffset[0];
			drawingRect.top += windowOffset[1];
			// Right and bottom are turned from coordinates into remaining distances. For example,
			// on a 1080x2400 display a view at (0, 80) with a 1080x2200 drawing rect gives left 0,
			// top 80, right 1080 - 1080 = 0 and bottom 2400 - (80 + 2200) = 120.
			drawingRect.right = realWidth - (windowOffset[0] + drawingRect.right);
			drawingRect.bottom = realHeight - (windowOffset[1] + drawingRect.bottom);

			// Negative distances, such as when the view extends past the real display, are not
			// reported.
			if (drawingRect.right >= 0 && drawingRect.bottom >= 0)
			{
				nativeSetWindowInsets(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
			}
		}
	}

	public native static void nativeSetWindowDisplayCutouts(int left, int top, int right, int bottom);
	public native static void nativeSetWindowInsets(int left, int top, int right, int bottom);

	//==================================================================
	// Call detection
	//==================================================================
	public boolean isUserInCall()
	{
		boolean result = false;
		try
		{
			TelephonyManager telManager = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Ringing and off-hook both count as in a call; a missing service or any thrown
			// exception gives false.
			if (telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			{
				result = true;
			}
		}
		catch (Exception e)
		{

		}

		return result;
	}

	//==================================================================
	// Native
	//==================================================================
	public native static void nativeOnDestroy();
	public native static void nativeInvokeOnUIThread(long userData);
	public native static void nativeOnPermissionsRequestResult(int requestCode, String[] permissions, int[] grantResults);

	public native static void onNativeKeyDown(int keyCode);
	public native static void onNativeKeyUp(int keyCode);
	public native static void onNativeKeyboardFocusLost();
	public native static void nativeCommitText(String text, int newCursorPosition);
	public native static void nativeSetComposingText(String text, int newCursorPosition);

	public SplashScreen getSplashScreen()
	{
		return m_SplashScreen;
	}

	//==================================================================
	// Mail
	//==================================================================
	public boolean sendEmail(String emailAddress, String subject, String body, String appPickerText)
	{
		boolean isStarted = false;

		Intent emailIntent = new Intent(
			Intent.ACTION_SENDTO,
			Uri.parse(String.format("mailto:%s", emailAddress))
			);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		try
		{
			// The chooser lets the user pick a mail app for the mailto address; true means a
			// chooser was started, not that a mail was sent.
			m_Activity.startActivity(Intent.createChooser(emailIntent, appPickerText));
			isStarted = true;
		}
		catch (ActivityNotFoundException ex)
		{

		}

		return isStarted;
	}

	public int getInterfaceOrienatation()
	{
		Display display = getActivityDefaultDisplay();
		// Returns a Surface.ROTATION_* value taken from the display, not a Configuration
		// orientation.
		return display.getRotation();
	}

	public int getSurfaceOrienatation()
	{
		int orientation = Configuration.ORIENTATION_UNDEFINED;

		Configuration cfg = m_Activity.getResources().getConfiguration();
		// Any configuration other than landscape or portrait, such as square or undefined, is
		// reported as ORIENTATION_UNDEFINED.
		switch (cfg.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			orientation = Configuration.ORIENTATION_PORTRAIT;
			break;
		}

		return orientation;
	}

	//==================================================================
	// Vibrating
	//==================================================================
	public void startVibrate(float duration, float scale)
	{
		Vibrator vibrator = (Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator.hasVibrator())
		{
			// Builds a pulse train of 16 ms periods, each split into t1 ms on and t2 ms off by
			// scale. For example, duration 0.1 and scale 0.5 give t1 8, t2 8 and numpulses (100 /
			// 16 + 0.5) truncated to 6, so 6 on/off pairs. A duration short enough to round to 0
			// pulses does nothing.
			long t = 16;
			long t1 = (long) (scale * t);
			long t2 = t - t1;
			int numpulses = (int) ((duration * 1000.0f / t) + 0.5f);

			if (numpulses != 0)
			{
				long[] timings = new long[numpulses * 2 + 1];
				// The first waveform entry is the delay before the vibrator turns on; 0 starts at
				// once, then odd indices are on times and even indices off times.
				timings[0] = 0;
				for (int idx = 1; idx < timings.length; idx += 2)
				{
					timings[idx] = t1;
					timings[idx+1] = t2;
				}

				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						doStartVibrate(vibrator, timings);
					}
					else
					{
						doStartVibrateLegacy(vibrator, timings);
					}
				}
				catch (Exception ignored)
				{

				}
			}
		}
	}

	private void doStartVibrateLegacy(Vibrator vibrator, long[] timings)
	{
		// Repeat index -1 plays the pattern once.
		vibrator.vibrate(timings, -1);
	}

	private void doStartVibrate(Vibrator vibrator, long[] timings)
	{
		vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
	}

	//==================================================================
	// Note edge
	//==================================================================
	static Slook m_Slook = null;
	static boolean m_HaveSlook = true;

	public boolean hasGalaxyNoteEdge()
	{
		// The Slook object is assigned before initialize runs, so initialization is attempted at
		// most once per process; m_HaveSlook records that the library reported itself unsupported.
		if ((m_Slook == null) && m_HaveSlook)
		{
			m_Slook = new Slook();
			try
			{
				m_Slook.initialize(m_Activity);
			}
			catch (SsdkUnsupportedException e)
			{
				m_HaveSlook = false;
			}
		}

		if (m_Slook == null)
		{
			return false;
		}

		return m_Slook.isFeatureEnabled(6);
	}

	//==================================================================
	// Choreographer
	//==================================================================
	public void startChoreographer()
	{
		if (m_Activity == null)
		{
			Log.d(TAG, "startChoreographer() - deferred, called before onCreate()");
			// The activity is needed to post to the UI thread, so the request is remembered and
			// replayed at the end of onCreate.
			m_ChoreographerStartPending = true;
			return;
		}

		Log.d(TAG, "startChoreographer()");
		// The callback is created once and reused, so the removeFrameCallback calls in onPause and
		// stopChoreographer match what was posted.
		if (m_FrameCallback == null)
		{
			m_FrameCallback = new Choreographer.FrameCallback() {
				private long m_LastFrameTimeNanos = -1;
				@Override
				public void doFrame(long frameTimeNanos) {
					// Re-posting itself first keeps one call per frame flowing for as long as the
					// callback stays registered.
					Choreographer.getInstance().postFrameCallback(this);
					// A frame time already reported, for example when the callback was posted more
					// than once and runs twice in the same frame, is not passed to native code
					// again.
					if (m_LastFrameTimeNanos != frameTimeNanos)
					{
						nativeChoreographerFrameCallback(frameTimeNanos);
					}
					m_LastFrameTimeNanos = frameTimeNanos;
				}
			};
		}

		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Choreographer.getInstance().postFrameCallback(m_FrameCallback);
			}
		});

		// Set after posting so onResume and onPause start managing the callback from now on.
		m_UseChoreographer = true;
	}

	public void stopChoreographer()
	{
		Log.d(TAG, "stopChoreographer()");
		// Clears the flag that onResume and onPause check, and removes the posted callback, which
		// would otherwise keep re-posting itself from doFrame.
		m_UseChoreographer = false;
		if (m_FrameCallback != null)
		{
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Choreographer.getInstance().removeFrameCallback(m_FrameCallback);
				}
			});
		}
	}

	public native static void nativeChoreographerFrameCallback(long frameTimeNanos);

	//==================================================================
	// CPU
	//==================================================================
	public int getNumCores()
	{
		class CpuFilter implements FileFilter
		{
			@Override
			public boolean accept(File pathname)
			{
				//Check if filename is "cpu", followed by one or more digits
				if(Pattern.matches("cpu[0-9]+", pathname.getName()))
				{
					return true;
				}
				return false;
			}      
		}
		try
		{
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFilter());
			// listFiles returns null if the directory cannot be read; the resulting exception is
			// caught and 1 is returned as the core count.
			return files.length;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 1;
	}

	//==================================================================
	// Locale
	//==================================================================
	public String getFormatedDateWithSystemLocale(long timestampSeconds)
	{
	    Calendar calendar = Calendar.getInstance();
	    // Converts seconds to milliseconds, then formats with the date pattern from the user's
	    // system settings.
	    calendar.setTimeInMillis(timestampSeconds*1000);
	    return DateFormat.getDateFormat(m_Activity.getApplicationContext()).format(calendar.getTime());
	}

	//==================================================================
	// Scheduler
	//==================================================================
	void scheduleWork(long jobId, String jobUri, long triggeringTime)
	{
		String id = String.valueOf(jobId);
		Data data = new Data.Builder()
				.putString("uri", jobUri).build();
		// triggeringTime is in epoch seconds; subtracting the current epoch seconds gives the
		// wait, e.g. a trigger 3600 s ahead delays the work by 3600 s.
		long delaySeconds = triggeringTime - Calendar.getInstance().getTimeInMillis()/1000;
		OneTimeWorkRequest ScheduleWorkRequest = new OneTimeWorkRequest.Builder(ScheduleWorker.class)
				.setInitialDelay(delaySeconds, TimeUnit.SECONDS)
				.setInputData(data)
				.addTag(id)
				.build();
		// The job id string is the unique work name, and REPLACE makes a second request with the
		// same id supersede the pending one, which is what rescheduleWork relies on.
		WorkManager.getInstance(m_Activity.getBaseContext()).enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, ScheduleWorkRequest);
	}

	public long scheduleWork(String jobUri, long triggeringTime)
	{
		// The id is used first and then incremented and saved, so each call returns a new id and
		// the stored value is always the next one to hand out.
		long jobId = m_NextSchedulerJobId;
		scheduleWork(jobId, jobUri, triggeringTime);
		m_NextSchedulerJobId++;

		SharedPreferences prefs = m_Activity.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong("SparkKernel.NextSchedulerJobId", m_NextSchedulerJobId);
			// commit writes synchronously, so the new counter is on disk before the id is
			// returned.
			prefsEditor.commit();
		}

		return jobId;
	}

	public long rescheduleWork(long jobId, String jobUri, long triggeringTime)
	{
		// Reuses the id, so the REPLACE policy swaps the pending request for the new uri and time
		// instead of adding a second job.
		scheduleWork(jobId, jobUri, triggeringTime);
		return jobId;
	}

	public void cancelScheduledWork(long jobId)
	{
		String id = String.valueOf(jobId);
		// Cancels by unique work name, the same id string used when the job was enqueued.
		WorkManager.getInstance(m_Activity.getBaseContext()).cancelUniqueWork(id);
	}

    public long getTimeSinceProcessStartMs() {
		// Uses elapsedRealtime on both ends, a monotonic clock that keeps counting through deep
		// sleep and is not affected by changes to the wall clock.
		return SystemClock.elapsedRealtime() - m_ConstructTimeMs;
    }
}
