/*
 * Runs the app's startup under Robolectric and prints what happens instead of asserting. It opens
 * the launcher activity with a launcher intent, runs the main looper until the activity finishes
 * or the wait ends, and prints its status text, dialog and started activities. It then builds the
 * game activity and prints the instance found for each configured module.
 */
package com.dravaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dravaren.downloader.DownloaderActivity;
import com.dravaren.persiannights2.gp.free.BuildConfig;
import com.dravaren.persiannights2.gp.free.PersianNights2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does (README: the start command): the launcher activity, then the
 * game activity with its modules, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The host's part: the manifest's InitializationProvider sets up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        final Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Launcher: " + DownloaderActivity.class.getName());
        final Activity launcher = Robolectric.buildActivity(DownloaderActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Waits at most 50 rounds of 100 ms, about five seconds, idling the main looper each round
        // so posted work runs; the loop stops early once the launcher finishes.
        for (int i = 0; i < 50 && !launcher.isFinishing(); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The view may be absent from what the launcher shows, so a null is printed instead of
        // dereferenced.
        final TextView status = launcher.findViewById(com.dravaren.downloader.R.id.status_text);
        System.out.println("status text: " + (status == null ? null : status.getText()));
        report(app);
        System.out.println("finishing: " + launcher.isFinishing());

        System.out.println("== Game: " + PersianNights2Activity.class.getName());
        final PersianNights2Activity game = Robolectric.buildActivity(PersianNights2Activity.class).setup().get();
        for (String module : BuildConfig.MODULES)
            System.out.println("module started: " + game.findModuleInstance(Class.forName(module)));
        // Idles once more so work the modules posted while starting runs before the report.
        shadowOf(Looper.getMainLooper()).idle();
        report(app);
    }

    /* Prints the latest dialog and the activities started since the last report. */
    private static void report(final Application app)
    {
        if (ShadowDialog.getLatestDialog() != null)
            System.out.println("dialog shown: " + ShadowDialog.getLatestDialog());
        // Drains the queue of started intents, so the next report prints only activities started
        // after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started: " + intent);
    }
}
