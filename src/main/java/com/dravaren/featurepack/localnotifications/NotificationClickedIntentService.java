/*
 * Handles taps on notifications posted by LocalNotificationsService, then opens the link with an
 * ACTION_VIEW activity. The intent must carry a nonzero click extra; if the device is locked, the
 * link is opened only after the keyguard is gone. IntentService runs onHandleIntent on a worker
 * thread, so the polling sleep does not block the UI.
 */
package com.dravaren.featurepack.localnotifications;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class NotificationClickedIntentService extends IntentService
{
    static final String TAG = "NotificationClicked";

    public NotificationClickedIntentService()
    {
        super("NotificationClickedIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final Bundle extras = intent.getExtras();
        // getExtras can be null for an intent that has no extras at all; here an empty bundle
        // means nothing is done.
        if (!extras.isEmpty())  // has effect of unparcelling Bundle
        {
            // A missing click extra reads as 0, so such intents are ignored.
            final int click = (extras.getInt("click", 0));
            if (click != 0)
            {
                Log.i(TAG, "notification clicked.");

                final String link = extras.getString("link");

                final KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Without a KeyguardManager the lock check is skipped and the link is opened at
                // once.
                if (kgMgr == null)
                    Log.e(TAG, "No KeyguardManager.");

                if (kgMgr != null && kgMgr.inKeyguardRestrictedInputMode())
                {
                    Log.i(TAG, "Wait for screen unlock.");

                    try
                    {
                        // Polls every 100 ms with no time limit, so the handler stays in this loop
                        // until the user unlocks.
                        while (kgMgr.inKeyguardRestrictedInputMode())
                        {
                            Log.i(TAG, "Screen is still locked. Wait with opening link.");
                            Thread.sleep(100);
                        }

                        Log.i(TAG, "Screen is now unlocked. Open link (" + link + ").");
                    }
                    catch (final Exception e)
                    {
                        // An interrupt or other error ends the wait early; the link is still
                        // opened below.
                        Log.e(TAG, "Error in waiting for screen unlock: " + e.getMessage());
                    }

                    openLink(link);
                }
                else
                {
                    Log.i(TAG, "Screen is unlocked. Open link (" + link + ").");
                    openLink(link);
                }
            }
        }
    }

    private void openLink(final String link)
    {
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // NEW_TASK is needed because the activity is started from a service context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Checking resolveActivity first avoids starting an intent that no installed app can
            // handle; that case is only logged.
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent);
            }
            else
            {
                Log.e(TAG, "Failed to open link. No activity found.");
            }
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Failed to open link (" + link + "): " + e.getMessage());
            e.printStackTrace();
        }
    }

}
