package com.dravaren.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.downloader.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is the user interface for the downloader. It installs the
 * necessary callbacks for interaction with the downloader, and provides UI
 * behavior to the user. It also starts the ExpansionDownloader if it has not
 * yet been started.
 */
public class DownloaderActivity
	extends Activity
	implements IDownloaderClient
{

	/**
	 * The names of the meta-data keys in AndroidManifest.xml.
	 */
	private final static String MAIN_EXPANSION_VERSION_CODE = "MAIN_EXPANSION_VERSION_CODE";
	/**
	 * These keys are read as strings from the manifest meta-data and parsed as int; a missing or
	 * non-numeric value counts as -1, which leaves that file out.
	 */
	private final static String MAIN_EXPANSION_FILE_SIZE = "MAIN_EXPANSION_FILE_SIZE";
	private final static String PATCH_EXPANSION_VERSION_CODE = "PATCH_EXPANSION_VERSION_CODE";
	private final static String PATCH_EXPANSION_FILE_SIZE = "PATCH_EXPANSION_FILE_SIZE";
	/**
	 * Names the class of the game activity to launch; launchGameActivity passes it straight to
	 * Intent.setClassName, so it must be set whenever a launch can happen.
	 */
	private final static String SPARK_GAME_ACTIVITY = "SPARK_GAME_ACTIVITY";

	/**
	 * The name of the logging tag.
	 */
	private static final String TAG = "SparkLauncher";

	/**
	 * The states used by the finite state machine.
	 */
	private enum LaunchState
	{
		/**
		 * Checks license.
		 * 
		 * Setup: - Calls checkLicense()
		 * 
		 * Leave: - Continues with continueOnValidLicense(), or with CheckExpansionFiles
		 * if there is no license policy.
		 */
		CheckLicense,

		/**
		 *  Checks all expansion files.
		 *  
		 *  Setup: - Checks if the expansion files are delivered.
		 *  
		 *  Leave: - If all expansion files are delivered, we can begin launching the Activity.
		 *  	   - If they these are missing, we need to check for permissions.
		 */
		CheckExpansionFiles,

		/**
		 * Launches game.
		 * 
		 * Setup: - Launches the game activity.
		 */
		Launch,

		/**
		 * Downloads all expansion files to the SDCARD.
		 * 
		 * Setup: - Starts the download, or requests WRITE access first.
		 */
		Download,

		/**
		 * Request READ access to the SDCARD from the user.
		 * 
		 * Setup: - Shows a dialog that leads to requestPermissions().
		 * 
		 * Leave: - Fails if no dialog can be shown, otherwise the dialog changes
		 * the state.
		 */
		RequestRead,
		/**
		 * Request WRITE access to the SDCARD from the user.
		 * 
		 * Setup: - Shows a dialog that leads to requestPermissions().
		 * 
		 * Leave: - Fails if no dialog can be shown, otherwise the dialog changes
		 * the state.
		 */
		RequestWrite,

		/**
		 * Wait for a permission callback.
		 * 
		 * Setup: - Does nothing. This is a callback state.
		 * 
		 * Leave: - After receiving a callback from the user, the state can change to
		 * RequestRead or RequestWrite again or it may exit fulfilling this request.
		 */
		WaitForResponse,

		/**
		 * Waits for the user to come back from the application settings.
		 */
		WaitForResume,

		/**
		 * Failure to launch the Activity.
		 * 
		 * Setup: - Shows the failed state and finishes the Activity.
		 */
		Failed,

		/**
		 * Leaves the launcher.
		 */
		Exit,
	}

	/**
	 * The reference to the downloader.
	 */
	private ExpansionDownloader m_Downloader;

	/**
	 * Holds all preferences for this class.
	 */
	private SharedPreferences m_SharedPreferences;

	/**
	 * The current launch state.
	 */
	private LaunchState m_LaunchState = LaunchState.CheckLicense;

	/**
	 * The current state of the downloader.
	 */
	private int m_State = -1;

	/**
	 * The horizontal progress bard we show to the user.
	 */
	private ProgressBar m_ProgressBar;

	/**
	 * The progress bar we show to the user when we run into an error.
	 */
	private ProgressBar m_ErrorProgressBar;

	/**
	 * The Views used to show the download state.
	 */
	private TextView m_StatusText;
	/**
	 * The dashboard holds the pause and cancel buttons, the retry dashboard holds the retry
	 * button; onDownloadStateChanged shows at most one of them.
	 */
	private View m_Dashboard;
	private View m_RetryDashboard;

	/**
	 * The button to cancel the download.
	 */
	private Button m_CancelButton;

	/**
	 * The button to retry a failed download.
	 */
	private Button m_RetryButton;

	/**
	 * Reads in our input stream and builds a string from it.
	 * @param stream The stream to read.
	 * @return The string we read in.
	 * @throws IOException
	 */
	private String readInputStream(final InputStream stream)
		throws IOException
	{
		// Each chunk is decoded separately with the platform charset, so a multi-byte character
		// split across two reads of 4096 bytes is decoded wrongly.
		final StringBuffer returnValue = new StringBuffer();
		final byte[] buffer = new byte[4096];

		// read returns -1 only at end of stream; a read of 0 bytes appends an empty string and
		// loops again.
		for (int read = stream.read(buffer); read != -1; read = stream.read(buffer))
		{
			returnValue.append(new String(buffer, 0, read));
		}

		return returnValue.toString();
	}

	/**
	 * Describes an expansion file by its name and expected size.
	 */
	private static class ExpansionFile
	{

		/** The name of the file we store on our file system. */
		public final String File;

		/** The size of the file in bytes. */
		public final long FileSize;

		/**
		 * Initializes a new instance of the ExpansionFile class.
		 * @param fileName The name of the file.
		 * @param fileSize The file size in bytes.
		 */
		ExpansionFile(final String fileName, final long fileSize)
		{
			File = fileName;
			FileSize = fileSize;
		}

	}

	/**
	 * Returns the canonical filename for the given expansion file.
	 * @param context The {@link android.content.Context Context} to use.
	 * @param main {@code true} for the main expansion file, {@code false} for a patch.
	 * @param versionCode The version code of the expansion file.
	 * @return The filename.
	 */
	public static String getExpansionAPKFileName(
		final Context context,
		final boolean main,
		final int versionCode)
	{
		// Example: main file, version code 5, package "a.b" gives "main.5.a.b.obb".
		return (main ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * Builds the list of expansion files configured in the manifest meta-data.
	 * @return The configured expansion files.
	 */
	private ExpansionFile[] getExpansionFiles()
		throws Exception
	{
		// The version codes and sizes come from meta-data as int, so sizes above Integer.MAX_VALUE
		// bytes cannot be configured here even though FileSize is a long.
		final int expansionMainVersionCode = getMetaDataInt(MAIN_EXPANSION_VERSION_CODE, -1);
		final int expansionMainFileSize = getMetaDataInt(MAIN_EXPANSION_FILE_SIZE, -1);
		final int expansionPatchVersionCode = getMetaDataInt(PATCH_EXPANSION_VERSION_CODE, -1);
		final int expansionPatchFileSize = getMetaDataInt(PATCH_EXPANSION_FILE_SIZE, -1);

		final List<ExpansionFile> expansionFiles = new ArrayList<ExpansionFile>();
		
		// A file is listed only when both its version code and its size are zero or more; a size
		// of 0 is accepted.
		if (expansionMainVersionCode >= 0 && expansionMainFileSize >= 0)
		{
			expansionFiles.add(new ExpansionFile(getExpansionAPKFileName(this, true, expansionMainVersionCode), expansionMainFileSize));
		}
		if (expansionPatchVersionCode >= 0 && expansionPatchFileSize >= 0)
		{
			expansionFiles.add(new ExpansionFile(getExpansionAPKFileName(this, false, expansionPatchVersionCode), expansionPatchFileSize));
		}
		
		// The result is empty when neither main nor patch is configured; it is never null when
		// this method returns normally.
		return expansionFiles.toArray(new ExpansionFile[0]);
	}

	/**
	 * Go through each of the APK Expansion files and determine if the files are
	 * present and match the required size.
	 * @return true if they are present, false otherwise.
	 */
	private boolean expansionFilesDelivered()
	{
		ExpansionFile[] expansionFiles = null;
		try
		{
			// If getExpansionFiles throws, expansionFiles stays null and the length check below
			// throws a NullPointerException.
			expansionFiles = getExpansionFiles();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// An empty list counts as not delivered, which sends the launcher on toward permissions
		// and download rather than straight to the game.
		if (expansionFiles.length <= 0)
		{
			Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
			return false;
		}

		// The save path is only logged; a failure to resolve it is printed and does not stop the
		// check.
		try
		{
			final String path = ExpansionDownloader.getSaveFilePath(this);
			Log.v(TAG, "Checking expansion files at \"" + path + "\":");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		boolean result = true;
		for (ExpansionFile xf : expansionFiles)
		{
			boolean fileFound = false;
			// A SecurityException while probing storage, for example without read access, counts
			// as a missing file instead of aborting.
			try
			{
				fileFound = ExpansionDownloader.doesFileExist(this, xf.File, xf.FileSize, false);
			}
			catch (SecurityException e)
			{
				fileFound = false;
			}
			Log.v(TAG, "    \"" + xf.File + "\": " + (fileFound ? "Found" : "Not found"));

			// The loop does not stop at the first missing file, so every file gets its Found or
			// Not found log line.
			if (!fileFound)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Initializes the UI and listeners.
	 */
	private void initializeDownloadUI()
	{
		// The layout must be set before findViewById; every view field below would otherwise be
		// null.
		setContentView(R.layout.main);

		// Get the referenced UI elements.
		m_ProgressBar = findViewById(R.id.progress_bar);
		m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
		m_StatusText = findViewById(R.id.status_text);
		m_Dashboard = findViewById(R.id.pause_cancel_buttons);
		m_RetryDashboard = findViewById(R.id.retry_buttons);
		m_CancelButton = findViewById(R.id.cancel_download_button);
		m_RetryButton = findViewById(R.id.retry_download_button);

		final Button pauseButton = findViewById(R.id.pause_download_button);
		// Pause is hidden for good; retry and cancel start hidden, and startDownload shows retry
		// once a download is under way.
		pauseButton.setVisibility(View.GONE);
		m_RetryButton.setVisibility(View.GONE);
		m_CancelButton.setVisibility(View.GONE);
		m_StatusText.setText("");

		// Listen to the cancel button.
		m_CancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)
			{
				// m_Downloader is only assigned in startDownload and by retry, so a click before a
				// download starts dereferences null.
				m_Downloader.requestAbortDownload();
			}

		});

		// Listen to the retry button.
		m_RetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)
			{
				// Retry acts only while the launcher is in the Download state; in any other state
				// the click is ignored.
				switch (m_LaunchState)
				{
				case Download:
					// Restarts the download-thread.
					m_Downloader.interrupt();
					// A fresh downloader is created because the old one has been interrupted; it
					// is started again on a new thread.
					m_Downloader = new ExpansionDownloader(DownloaderActivity.this);
					m_Downloader.start();
					break;
				}
			}

		});
	}

	/**
	 * Returns the <meta-data> value associated with the name key in the
	 * AndroidManifest.xml file.
	 * @param name The key name of the value.
	 * @param defaultValue The default value, in case no value was found.
	 * @return The value itself, or {@code defaultValue} if not found.
	 */
	private int getMetaDataInt(final String name, final int defaultValue)
	{
		try
		{
			final String value = getMetaDataString(name);
			if (value != null)
			{
				// Integer.parseInt rejects a fractional or out-of-range value, and the catch below
				// turns that into defaultValue.
				return Integer.parseInt(value);
			}

			return defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Returns the <meta-data> value associated with the name key in the
	 * AndroidManifest.xml file.
	 * @param name The key name of the value.
	 * @return The value itself, or null if it couldn't be found.
	 */
	private String getMetaDataString(final String name)
	{
		try
		{
			// The meta-data bundle is only filled when GET_META_DATA is passed.
			final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info != null)
			{
				final Bundle bundle = info.metaData;
				if (bundle != null)
				{
					// bundle.get is used with toString so a value stored as an integer or as a
					// string reads the same way.
					final Object value = bundle.get(name);
					if (value != null)
					{
						return value.toString();
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return null;
	}

	/**
	 * Tries to launch the desired game activity.
	 */
	private void launchGameActivity()
	{
		// Create an intent based on the meta-data key.
		final Intent intent = new Intent();
		// getMetaDataString returns null when the key is absent; setClassName then receives null.
		final String className = getMetaDataString(SPARK_GAME_ACTIVITY);
		intent.setClassName(this, className);

		// Create a pending intent.
		final PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Kick it off.
		try
		{
			pending.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			e.printStackTrace();
		}

		// This activity is finished.
		finish();
		// A zero transition avoids an animation between the launcher and the game.
		overridePendingTransition(0, 0);
	}

	/**
	 * Requests the given permission to be used with an rationale dialog on unmet permission.
	 * @param permission The permission to request.
	 * @param requestId The request code for the user response.
	 * @return {@code true} if a dialog was shown, {@code false} otherwise.
	 */
	boolean requestPermissionWithPrettyPlease(final String permission, final int requestId)
	{
		// Check the relevant state flags here.
		final boolean shouldExplain = shouldShowRequestPermissionRationale(permission);
		// shouldWeAsk is true until markAsAsked has stored false for this permission in the
		// "Launcher" preferences.
		final boolean shouldWeAsk = shouldWeAsk(permission);
		// Fixed to true and only logged; it does not affect which dialog is chosen.
		final boolean alwaysExplain = true;

		// Print to cat for debugging.
		Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
		Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
		Log.v(TAG, "Should we always explain: " + (alwaysExplain ? "Yes" : "No"));
		Log.v(TAG, "Should show settings: " + (shouldWeAsk ? "No" : "Yes"));

		// Selects which alert dialog to show.
		LaunchState nextState = LaunchState.Failed;
		int messageResource = 0;
		int positiveResource = 0;
		int negativeResource = 0;
		// Branch order matters: first ask and the system offers no rationale gives a single OK
		// that requests the permission; a system rationale gives retry and cancel; already asked
		// with no rationale sends the user to the app settings.
		if (shouldWeAsk && !shouldExplain)
		{
			nextState = LaunchState.WaitForResponse;
			messageResource = R.string.permission_retry_rationale;

			positiveResource = android.R.string.ok;
			negativeResource = 0;
		}
		else if (shouldExplain)
		{
			nextState = LaunchState.WaitForResponse;
			messageResource = R.string.permission_retry_rationale;

			positiveResource = R.string.text_button_retry;
			negativeResource = R.string.text_button_cancel;
		}
		else if (!shouldWeAsk)
		{
			// After an earlier request, no rationale usually means the user chose not to be asked
			// again, so only the settings screen can grant it; WaitForResume waits for onResume.
			nextState = LaunchState.WaitForResume;
			messageResource = R.string.permission_settings_rationale;

			positiveResource = R.string.text_button_settings;
			negativeResource = R.string.text_button_cancel;
		}
		else
		{
			// No dialog has to be shown.
			return false;
		}

		// Copied into a final local so the anonymous listener below can capture it.
		final LaunchState nsNextState = nextState;

		final DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// The state is set before the request so onRequestPermissionsResult and onDismiss
				// see WaitForResponse or WaitForResume.
				setLaunchState(nsNextState);

				runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						// Same test as the settings branch above, so only that dialog opens the
						// settings screen.
						if (!shouldWeAsk && !shouldExplain)
						{
							// Users sent to settings.
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
						else
						{
							// Recorded before asking, so the next call can tell a first request
							// from a repeated one.
							markAsAsked(permission);
							requestPermissions(new String[] { permission }, requestId);
						}
					}
				});
			}

		};
		final DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				setLaunchState(LaunchState.Exit);
				dialog.dismiss();
			}

		};

		final DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Dismissed without any of the buttons leading on: exit.
				if (!(m_LaunchState == LaunchState.WaitForResponse || m_LaunchState == LaunchState.WaitForResume || m_LaunchState == LaunchState.Exit))
				{
					setLaunchState(LaunchState.Exit);
					if (dialog != null)
					{
						dialog.dismiss();
					}
				}
			}

		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A zero resource leaves the button out, as with the first-request dialog that has no
		// negative button.
		if (positiveResource != 0)
		{
			builder.setPositiveButton(positiveResource, onPositive);
		}
		if (negativeResource != 0)
		{
			builder.setNegativeButton(negativeResource, onNegative);
		}
		// Cancelable, so back or an outside touch dismisses the dialog and reaches onDismiss.
		builder.setMessage(messageResource).setOnDismissListener(onDismiss).setCancelable(true).create().show();

		// A dialog was shown; the state now changes only through its listeners.
		return true;
	}

	/**
	 * Checks to see if this process has read permissions to the SDCARD.
	 * @return true if it is able to read the SDCARD, false otherwise.
	 */
	boolean hasReadPermission()
	{
		// From Android Q this reports the permission as granted without asking; below it the
		// runtime grant is checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Scoped storage is implicitely had on the latest Android version.
			return true;
		}
		else
		{
			return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Checks to see if this process has write permissions.
	 * @return true if it is able to write to the SDCARD, false otherwise.
	 */
	boolean hasWritePermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Scoped storage is implicitely had on the latest Android version.
			return true;
		}
		else
		{
			return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Requests read permission to the SDCARD.
	 * @return {@code true} if the permission can even be requested, {@code false} if there's none.
	 */
	boolean requestReadPermission()
	{
		// Request code 100 must match the read branch in onRequestPermissionsResult.
		return requestPermissionWithPrettyPlease(Manifest.permission.READ_EXTERNAL_STORAGE, 100);
	}

	/**
	 * Requests write permission to the SDCARD.
	 * @return {@code true} if the permission can even be requested, {@code false} if there's none.
	 */
	boolean requestWritePermission()
	{
		// Request code 101 must match the write branch in onRequestPermissionsResult.
		return requestPermissionWithPrettyPlease(Manifest.permission.WRITE_EXTERNAL_STORAGE, 101);
	}

	/**
	 * Returns if we should prompt the user.
	 * @param permission The permission name.
	 * @return {@code true} if the permission was not asked for yet.
	 */
	private boolean shouldWeAsk(String permission)
	{
		// Preferences are keyed by the permission name; the default true means never asked yet.
		return m_SharedPreferences.getBoolean(permission, true);
	}

	/**
	 * Marks the given permission as being asked for.
	 * @param permission The permission name.
	 */
	private void markAsAsked(String permission)
	{
		// apply writes in the background, so the value is visible in memory right away but may not
		// be on disk yet.
		m_SharedPreferences.edit().putBoolean(permission, false).apply();
	}

	/**
	 * Sets the current launch state.
	 * @param state The new state.
	 */
	private void setLaunchState(final LaunchState state)
	{
		// Entering a state runs its handler at once, and handlers may call setLaunchState again,
		// so transitions nest on the call stack.
		Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + state.toString() + "\"");

		final LaunchState old = m_LaunchState;
		m_LaunchState = state;

		switch (m_LaunchState)
		{
		case Download:
			onEnterDownload(old);
			break;
		case CheckExpansionFiles:
			onEnterCheckExpansionFiles(old);
			break;
		case CheckLicense:
			onEnterCheckLicense(old);
			break;
		case Launch:
			onEnterLaunch(old);
			break;
		case RequestRead:
			onEnterRequestRead(old);
			break;
		case RequestWrite:
			onEnterRequestWrite(old);
			break;
		case Failed:
			onEnterFailed(old);
			break;
		case Exit:
			onEnterExit(old);
			break;
		// WaitForResponse and WaitForResume have no entry action; they wait for a permission
		// result or onResume.
		default:
			break;
		}
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterCheckLicense(final LaunchState old)
	{
		checkLicense();
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterCheckExpansionFiles(final LaunchState old)
	{
		// Read access is checked before the file probe because the probe treats a
		// SecurityException as a missing file.
		final boolean hasReadPermission = hasReadPermission();
		Log.v(TAG, "Has READ access to SDCARD:  " + (hasReadPermission ? "Yes" : "No"));

		if (expansionFilesDelivered())
		{
			setLaunchState(LaunchState.Launch);
		}
		else
		{
			// With read access, missing files are downloaded; without it, read access is requested
			// first and this state is entered again.
			if (hasReadPermission)
			{
				// We need to download the expansion files.
				setLaunchState(LaunchState.Download);
			}
			else
			{
				setLaunchState(LaunchState.RequestRead);
			}
		}
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterLaunch(final LaunchState old)
	{
		launchGameActivity();
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterDownload(final LaunchState old)
	{
		// Idle.
		onDownloadStateChanged(1);

		final boolean hasWritePermission = hasWritePermission();
		Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWritePermission ? "Yes" : "No"));

		if (hasWritePermission)
		{
			startDownload();
		}
		else
		{
			// After write access is granted, onRequestPermissionsResult goes back to Download.
			setLaunchState(LaunchState.RequestWrite);
		}
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterRequestRead(final LaunchState old)
	{
		// Permission may have been granted in the settings meanwhile, so it is checked before
		// asking again.
		if (hasReadPermission())
		{
			// Has permission now.
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else
		{
			// Failed when requestReadPermission returns false, meaning no dialog was shown.
			if (!requestReadPermission())
			{
				// No dialog has been shown.
				setLaunchState(LaunchState.Failed);
			}
		}
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterRequestWrite(final LaunchState old)
	{
		// On success this goes to CheckExpansionFiles, not Download, so the files are checked
		// again first.
		if (hasWritePermission())
		{
			// Has premission now.
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
		else
		{
			if (!requestWritePermission())
			{
				// No dialog has been shown.
				setLaunchState(LaunchState.Failed);
			}
		}
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterFailed(final LaunchState old)
	{
		// Failed.
		onDownloadStateChanged(19);
		finish();
	}

	/**
	 * Called when entering the state.
	 * @param old The old state.
	 */
	private void onEnterExit(final LaunchState old)
	{
		// Resets the state before finishing so a later onResume or permission result does not act
		// on Exit.
		m_LaunchState = LaunchState.CheckExpansionFiles;
		finish();
	}

	/**
	 * Calls the licensing server to see if we are licensed. If we're not
	 * licensed, a dialog is shown or the licensing URL is followed.
	 */
	private void checkLicense()
	{
		Log.i(TAG, "Checking license...");
		setStatusText(getString(R.string.checking_license));

		// getLicensePolicy always returns a new policy here, so the null branch is not reached as
		// shown.
		final IExpansionPolicy policy = getLicensePolicy();
		if (policy == null)
		{
			Log.i(TAG, "    No expansion policy. License cannot be verified.");
			setLaunchState(LaunchState.CheckExpansionFiles);
			return;
		}

		policy.checkAccess(new LicenseCheckerCallback() {

			@Override
			public void allow(final int reason)
			{
				// Callbacks may arrive after the activity has started finishing; they then do
				// nothing.
				if (isFinishing())
				{
					return;
				}

				// Set status text to nothing as the user successfully got their license.
				Log.i(TAG, "    Product is licensed.");
				setStatusText("");

				// Should allow user access.
				runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						continueOnValidLicense();
					}

				});
			}

			@Override
			public void dontAllow(final int policyReason)
			{
				if (isFinishing())
				{
					return;
				}

				// 291 is the retry reason.
				if (policyReason != 291)
				{
					policy.followLastLicensingUrl(DownloaderActivity.this);
					finish();
					return;
				}
				else
				{
					setStatusText(getString(R.string.dont_allow));
					Log.i(TAG, "    Product is not licensed.");
					runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							// policyReason is always 291 here, so the dialog always offers retry.
							createLicenceCheckDialog(policy, policyReason == 291).show();
						}

					});
				}
			}

			@Override
			public void applicationError(final int errorCode)
			{
				if (isFinishing())
				{
					return;
				}

				// This is a polite way of saying the developer made a mistake
				// while setting up or calling the license checker library.
				Log.e(TAG, "  Application error: " + applicationErrorCodeToString(errorCode));
				// The status shows the raw code; the readable name only goes to the log.
				setStatusText(String.format(getString(R.string.application_error), errorCode));
				final Dialog d = createApplicationErrorDialog(errorCode);
				// createApplicationErrorDialog always returns null, so no dialog is shown and the
				// launcher stays on the status text.
				if (d != null)
				{
					d.show();
				}
			}

		});
	}

	/**
	 * Continues the launch once the license is valid.
	 */
	final void continueOnValidLicense()
	{
		Log.i(TAG, "Checking for expansion files...");

		// At this point we already know we have a valid license. Check the
		// permissions on the expansion files.
		final boolean hasRead = hasReadPermission();
		final boolean hasWrite = hasWritePermission();
		Log.v(TAG, "Has READ access to SDCARD:  " + (hasRead ? "Yes" : "No"));
		Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWrite ? "Yes" : "No"));
		// Without read access the files are not probed; going through CheckExpansionFiles then
		// asks for the permission.
		if (hasRead && expansionFilesDelivered())
		{
			// Kick off the activity.
			Log.i(TAG, "Launching game...");
			// Launches directly instead of through setLaunchState, so m_LaunchState stays
			// CheckLicense.
			launchGameActivity();
		}
		else
		{
			Log.i(TAG, "Expansion files not found.");
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
	}

	/**
	 * Callback for showing the alert dialog on licensing resultion.
	 * @param withRetry Does the dialog display retry.
	 * @return {@code AlertDialog} ready to be shown.
	 */
	private Dialog createLicenceCheckDialog(final IExpansionPolicy policy, final boolean withRetry)
	{
		return new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(withRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
				.setPositiveButton(withRetry ? R.string.retry_button : R.string.restore_access_button, new DialogInterface.OnClickListener() {

					// Captured at build time; pressing retry starts a whole new license check.
					boolean mRetry = withRetry;

					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						if (mRetry)
						{
							checkLicense();
						}
						else
						{
							// Follow the url        
							policy.followLastLicensingUrl(DownloaderActivity.this);
							finish();
						}
					}

				}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						finish();
					}

				}).setCancelable(false).create();
	}

	/**
	 * Converts the application error to a string.
	 * @param errorCode The error code.
	 * @return The stringified error.
	 */
	private String applicationErrorCodeToString(final int errorCode)
	{
		String errorMessage;
		switch (errorCode)
		{
		case 1:
			errorMessage = "ERROR_INVALID_PACKAGE_NAME";
			break;
		case 2:
			errorMessage = "ERROR_NON_MATCHING_UID";
			break;
		case 3:
			errorMessage = "ERROR_NOT_MARKET_MANAGED";
			break;
		case 4:
			errorMessage = "ERROR_CHECK_IN_PROGRESS";
			break;
		case 5:
			errorMessage = "ERROR_INVALID_PUBLIC_KEY";
			break;
		case 6:
			errorMessage = "ERROR_MISSING_PERMISSION";
			break;
		default:
			errorMessage = "Unknown Error";
			break;
		}

		// Example: code 3 gives "ERROR_NOT_MARKET_MANAGED (3)".
		return errorMessage + " (" + errorCode + ")";
	}

	/**
	 * Sets the status text.
	 * @param result The new text.
	 */
	private void setStatusText(final String result)
	{
		// License callbacks may run off the UI thread, so the view is updated through
		// runOnUiThread.
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				m_StatusText.setText(result);
			}

		});
	}

	/**
	 * Sets up the launcher and starts the license check.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// requestWindowFeature must be called before setContentView, which initializeDownloadUI
		// calls.
		super.onCreate(savedInstanceState);

		// Allocate the preferences.
		m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);

		// Fullscreen window without a title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Create UI.
		initializeDownloadUI();
		// m_State starts at -1, so this first IDLE always passes the unchanged-state check and
		// sets up the views.
		onDownloadStateChanged(1);
		setLaunchState(LaunchState.CheckLicense);
	}

	/**
	 * Stops an ongoing download when the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel an ongoing download.
		if (m_Downloader != null)
		{
			// Interrupting stops the download thread; an activity finishing mid-download does not
			// leave it running.
			m_Downloader.interrupt();
		}

		// Do the default.
		super.onDestroy();
	}

	/**
	 * On resume, we recheck the expansion files if we waited for the user.
	 */
	@Override
	protected void onResume()
	{
		// Do the default.
		super.onResume();

		// Observe if we are still waiting.
		if (m_LaunchState == LaunchState.WaitForResume)
		{
			// User is back from the settings for permissions.
			setLaunchState(LaunchState.CheckExpansionFiles);
		}
	}

	/**
	 * Checks to verify that all of the permissions are granted to the application.
	 * @param grantResults The permission grant results.
	 * @return true if the permissions are verified.
	 */
	public static boolean verifyPermissions(int[] grantResults)
	{
		// At least one result must be checked.
		if (grantResults.length < 1)
		{
			// An empty result array, as when the request was interrupted, counts as denied.
			return false;
		}

		// Verify that each required permission has been granted, otherwise return false.
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Results arriving in any other state are ignored, for example after Exit.
		if (m_LaunchState == LaunchState.WaitForResponse)
		{
			// Users responded to a permission prompt. Check status.
			if (requestCode == 100)
			{
				if (verifyPermissions(grantResults))
				{
					// The READ permission has been approved.
					setLaunchState(LaunchState.CheckExpansionFiles);
				}
				else
				{
					// Permission denied. Ask again.
					setLaunchState(LaunchState.RequestRead);
				}
			}
			else if (requestCode == 101)
			{
				if (verifyPermissions(grantResults))
				{
					// The WRITE permission has been approved.
					setLaunchState(LaunchState.Download);
				}
				else
				{
					// Permission denied. Ask again.
					setLaunchState(LaunchState.RequestWrite);
				}
			}
		}
	}

	/**
	 * Starts the download of all expansion files.
	 */
	void startDownload()
	{
		// Start the download in a separate thread.
		onDownloadStateChanged(1);
		// Retry is made visible here; onDownloadStateChanged decides whether its dashboard is
		// shown.
		m_RetryButton.setVisibility(View.VISIBLE);

		Log.i(TAG, "Starting download of expansion files.");
		// Each call creates a new downloader thread; the old one is not interrupted here.
		m_Downloader = new ExpansionDownloader(this);
		m_Downloader.start();
	}

	/**
	 * Gets the name of the given state.
	 * @param state The state.
	 * @return The name.
	 */
	String getDownloadStateName(int state)
	{
		switch (state)
		{
		case 1:
			return "IDLE";

		case 2:
			return "FETCHING_URL";
		case 3:
			return "CONNECTING";
		case 4:
			return "DOWNLOADING";

		case 5:
			return "COMPLETED";

		case 6:
			return "PAUSED_NETWORK_UNAVAILABLE";
		case 7:
			return "PAUSED_BY_REQUEST";
		case 8:
			return "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
		case 9:
			return "PAUSED_NEED_CELLULAR_PERMISSION";
		case 10:
			return "PAUSED_WIFI_DISABLED";
		case 11:
			return "PAUSED_NEED_WIFI";
		case 12:
			return "PAUSED_ROAMING";
		case 13:
			return "PAUSED_NETWORK_SETUP_FAILURE";
		case 14:
			return "PAUSED_SDCARD_UNAVAILABLE";

		case 15:
			return "FAILED_UNLICENSED";
		case 16:
			return "FAILED_FETCHING_URL";
		case 17:
			return "FAILED_SDCARD_FULL";
		case 18:
			return "FAILED_CANCELED";
		case 19:
			return "FAILED";
		}

		// Also covers the initial -1 held by m_State before the first update.
		return "UNKNOWN (" + String.valueOf(state) + ")";
	}

	/**
	 * Sets the state of the various controls based on the state
	 * sent from the downloader.
	 */
	@Override
	public void onDownloadStateChanged(final int newState)
	{
		// The downloader reports from its own thread; all view work runs on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// Don't do anything if the state hasn't changed.
				if (m_State == newState)
				{
					return;
				}

				Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \"" + getDownloadStateName(newState) + "\"");
				// Stored before the switch, so a repeated state, including COMPLETED, is ignored.
				m_State = newState;
				m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));

				int retryDashboardVisibility = View.GONE;
				int dashboardVisibility = View.GONE;
				boolean cancelEnabled = true;
				boolean indeterminate = true;
				boolean showErrorProgressBar = false;
				switch (newState)
				{
				case 5: // COMPLETED
					// Completion launches the game and finishes this activity, skipping the view
					// updates below.
					launchGameActivity();
					return;
				case 3: // CONNECTING
				case 2: // FETCHING_URL
					dashboardVisibility = View.VISIBLE;
					cancelEnabled = false;
					indeterminate = true;
					break;

				case 4: // DOWNLOADING
					dashboardVisibility = View.VISIBLE;
					cancelEnabled = true;
					indeterminate = false;
					break;

				case 19: // FAILED
				case 16: // FAILED_FETCHING_URL
				case 15: // FAILED_UNLICENSED
					retryDashboardVisibility = View.VISIBLE;
					cancelEnabled = false;
					indeterminate = false;
					showErrorProgressBar = true;
					break;
				case 18: // FAILED_CANCELED
					retryDashboardVisibility = View.VISIBLE;
					cancelEnabled = false;
					indeterminate = false;
					break;
				case 7: // PAUSED_BY_REQUEST
				case 9: // PAUSED_NEED_CELLULAR_PERMISSION
				case 12: // PAUSED_ROAMING
				case 14: // PAUSED_SDCARD_UNAVAILABLE
				case 8: // PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
					dashboardVisibility = View.VISIBLE;
					cancelEnabled = true;
					indeterminate = false;
					break;
				// Covers IDLE and the other paused states.
				default:
					dashboardVisibility = View.VISIBLE;
					cancelEnabled = true;
					indeterminate = true;
					break;
				}

				if (m_RetryDashboard.getVisibility() != retryDashboardVisibility)
				{
					m_RetryDashboard.setVisibility(retryDashboardVisibility);
				}
				if (m_Dashboard.getVisibility() != dashboardVisibility)
				{
					m_Dashboard.setVisibility(dashboardVisibility);
				}
				if (m_CancelButton.isEnabled() != cancelEnabled)
				{
					m_CancelButton.setEnabled(cancelEnabled);
				}

				// Show either the normal or the error progress bar.
				ProgressBar bar = showErrorProgressBar ? m_ErrorProgressBar : m_ProgressBar;
				// Exactly one of the two bars is visible.
				setProgressBarVisibility(m_ProgressBar, bar);
				setProgressBarVisibility(m_ErrorProgressBar, bar);

				m_ProgressBar.setIndeterminate(indeterminate);
				m_ErrorProgressBar.setIndeterminate(indeterminate);
			}

		});
	}

	/**
	 * Shows the given progress bar only if it is the one that should be visible.
	 * @param bar The progress bar to update.
	 * @param visibleBar The progress bar that should be visible.
	 */
	private void setProgressBarVisibility(ProgressBar bar, ProgressBar visibleBar)
	{
		final int shouldShow = bar == visibleBar ? View.VISIBLE : View.GONE;
		if (bar.getVisibility() != shouldShow)
		{
			bar.setVisibility(shouldShow);
		}
	}

	/**
	 * Updates the progress bars with the progress sent from the downloader.
	 */
	@Override
	public void onDownloadProgress(final long overallTotal, final long overallProgress)
	{
		// Adjust the progress bars.
		m_ProgressBar.setMax((int)(overallTotal >> 8));
		// Views are touched directly here, so this must be called on the UI thread.
		m_ProgressBar.setProgress((int)(overallProgress >> 8));
		m_ErrorProgressBar.setMax((int)(overallTotal >> 8));
		m_ErrorProgressBar.setProgress((int)(overallProgress >> 8));
	}

	/**
	 * Return the expansion policy for the asset download.
	 * @return IExpansionPolicy The policy to be used.
	 */
	@Override
	public IExpansionPolicy getExpansionPolicy()
	{
		// false selects the expansion download policy; getLicensePolicy passes true for the
		// license check.
		return new GoogleExpansionPolicy(this, false);
	}

	/**
	 * Return a licensing policy for the APK licensing.
	 * @return IExpansionPolicy The policy to be used.
	 */
	public IExpansionPolicy getLicensePolicy()
	{
		return new GoogleExpansionPolicy(this, true);
	}

	/**
	 * Creates the application error dialog.
	 * @param errorCode The error code.
	 * @return The dialog, or null if none is shown.
	 */
	private Dialog createApplicationErrorDialog(final int errorCode)
	{
		return null;
	}

	/**
	 * Returns the context, required by multiple classes.
	 */
	@Override
	public Context getContext()
	{
		return this;
	}

}
