/*
 * Runs on its own thread to fetch the app's main expansion file. run builds the file name from the
 * package version code and name. execute then either resumes an existing download manager entry
 * for the temporary target file or, after a license check through the client's policy, enqueues a
 * new request. It polls the entry every second, forwards progress and integer state codes to the
 * client, and on success renames the .tmp file to the final name. requestAbortDownload sets a flag
 * and interrupts the thread, and the polling loop uses that flag to decide whether to remove the
 * queued download.
 */
package com.dravaren.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.net.URI;

/**
 * Downloads the main expansion file through the system download manager.
 * State codes passed to the client are mapped to text by
 * {@link #getDownloaderStringResourceIDFromState(int)}.
 */
public class ExpansionDownloader extends Thread
{
    /**
     * The IDownloaderClient that we want to update with our progress.
     */
    private IDownloaderClient mClient;

    /**
     * Set by requestAbortDownload and read in the polling loop's sleep catch. The download entry
     * is removed only when an interrupt arrives with this flag set; an interrupt without it just
     * ends execute.
     */
    private boolean mAbortRequested;

    /**
     * The client supplies the Context, the expansion policy and the callbacks for state and
     * progress used throughout.
     */
    public ExpansionDownloader(IDownloaderClient client)
    {
        mClient = client;
    }

    /**
     * The flag is set before interrupting so it is already true when sleep throws. The interrupt
     * also ends a wait on the license verdict or the storage retry sleep, which run reports as
     * state 18.
     */
    public void requestAbortDownload()
    {
        mAbortRequested = true;
        interrupt();
    }

    @Override
    public void run()
    {
        try
        {
            PackageInfo packageInfo = mClient.getContext().getPackageManager().getPackageInfo(mClient.getContext().getPackageName(), 0);

            // The name has the form main.<versionCode>.<packageName>.obb, for example
            // main.12.com.example.app.obb for versionCode 12.
            execute("main." + packageInfo.versionCode + "." + mClient.getContext().getPackageName() + ".obb");
        } catch (InterruptedException e)
        {
            // Every interrupt that reaches here, whether an abort or not, becomes state 18, which
            // maps to state_failed_cancelled.
            mClient.onDownloadStateChanged(18);
        } catch (Throwable e){
            e.printStackTrace();
            // Any other failure, including a missing package or a runtime error in execute,
            // becomes state 19, which maps to state_failed.
            mClient.onDownloadStateChanged(19);
        }
    }

    /**
     * The download is written to <name>.tmp in the OBB directory and is renamed to the final name
     * only on STATUS_SUCCESSFUL, so a partial file never carries that name.
     */
    private void execute(String fileName) throws InterruptedException
    {
        File destinationPath = new File(getSaveFilePath(mClient.getContext()));
        File saveFile = new File(destinationPath, fileName);
        // This .tmp URI is the key for finding an earlier download, so it must equal the local URI
        // the download manager reports for that entry.
        Uri destinationUri = Uri.fromFile(new File(saveFile.getAbsolutePath() + ".tmp"));

        DownloadManager downloadManager = (DownloadManager) mClient.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // A non-null cursor means a download for this target already exists, so the license check
        // and enqueue are skipped and polling resumes directly.
        Cursor c = queryDownloadByUri(downloadManager, destinationUri);
        if (c == null)
        {
            // The one-element array lets the anonymous callback set the verdict and also serves as
            // the lock: null means no verdict yet, true means allowed and false means refused.
            final Boolean[] checkLVL = {null};

            // State 2 maps to state_fetching_url.
            mClient.onDownloadStateChanged(2);
            IExpansionPolicy policy = mClient.getExpansionPolicy();
            policy.checkAccess(new LicenseCheckerCallback()
            {
                public void allow(int reason)
                {
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = true;
                        checkLVL.notifyAll();
                    }
                }

                // Sends 15 (state_failed_unlicensed) or 16 (state_failed_fetching_url) for the two
                // listed reasons. Any other reason sends no state but still releases the waiting
                // thread with false.
                public void dontAllow(int reason)
                {
                    switch (reason)
                    {
                    // not licensed
                    case 561:
                        mClient.onDownloadStateChanged(15);
                        break;

                    // the server asked to retry later
                    case 291:
                        mClient.onDownloadStateChanged(16);
                        break;
                    }
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = false;
                        checkLVL.notifyAll();
                    }
                }

                // an error in the license check is reported as a failure to
                // fetch the download URL
                public void applicationError(int errorCode)
                {
                    mClient.onDownloadStateChanged(16);
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = false;
                        checkLVL.notifyAll();
                    }
                }
            });

            // The loop re-checks checkLVL[0] after every wake-up, so a spurious wake-up does not
            // end the wait. The check is made under the lock, so a verdict cannot be set between
            // that check and wait().
            synchronized (checkLVL)
            {
                while (checkLVL[0] == null)
                {
                    checkLVL.wait();
                }
            }

            String obb_url = policy.getExpansionURL(0);

            // A false verdict ends execute without enqueuing anything; the callback has already
            // sent whatever state it reports.
            if (!checkLVL[0])
            {
                return;
            }

            // A null URL yields a null fileURI, which is reported as state 16.
            final Uri fileURI = (obb_url != null) ? Uri.parse(policy.getExpansionURL(0)) : null;
            if (null == fileURI)
            {
                mClient.onDownloadStateChanged(16);
                return;
            }

            // Retries once a second until the directory exists and is writable, reporting 14
            // (state_paused_sdcard_unavailable) on each round. An interrupt ends the wait by
            // making sleep throw.
            while (!destinationPath.exists() || !destinationPath.canWrite())
            {
                destinationPath.mkdirs();
                mClient.onDownloadStateChanged(14);
                sleep(1000);
            }

            // check if the file is not already present.
            long expectedFileSize = policy.getExpansionFileSize(0);
            // A readable file of the expected size counts as finished and is reported as state 5.
            // On a size mismatch, doesFileExist deletes the file first.
            if (doesFileExist(mClient.getContext(), fileName, expectedFileSize, true))
            {
                mClient.onDownloadStateChanged(5);
                return;
            }

            // clear all old files
            for (File file : destinationPath.listFiles())
            {
                // Empties the whole OBB directory, including stale .tmp files, before the new
                // download starts.
                file.delete();
            }

            Request request = new Request(fileURI);
            request.setDestinationUri(destinationUri);
            CharSequence label = mClient.getContext().getPackageManager().getApplicationLabel(mClient.getContext().getApplicationInfo());
            request.setTitle(String.format(mClient.getContext().getString(R.string.notification_additional_data), label));

            // Re-querying by the new id gives the polling loop the same kind of one-row cursor
            // that a resumed download uses.
            long id = downloadManager.enqueue(request);
            c = queryDownloadById(downloadManager, id);
        }

        // poll the download until it finishes
        mClient.onDownloadStateChanged(3);

        // Starting from PENDING means a first poll that is still pending sends nothing new,
        // because state 3 was already sent just above.
        int prevStatus = DownloadManager.STATUS_PENDING;
        while (c != null)
        {
            try
            {
                // Polls once per second. An abort is only acted on here, when sleep is
                // interrupted.
                sleep(1000);
            } catch (InterruptedException e)
            {
                if (mAbortRequested)
                {
                    // On abort, the download manager entry is removed and the cursor closed before
                    // the exception is rethrown up to run.
                    downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                    c.close();
                }

                throw e;
            }

            // Refreshes the existing cursor in place rather than issuing a new query, then moves
            // back to its single row.
            c.requery();
            c.moveToFirst();
            mClient
                .onDownloadProgress(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));

            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Progress is sent every second, but a state code only when the status changes, so a
            // long RUNNING phase reports 4 just once.
            if (status == prevStatus)
            {
                continue;
            }

            switch (status)
            {
            case DownloadManager.STATUS_PENDING:
                mClient.onDownloadStateChanged(3);
                break;
            case DownloadManager.STATUS_PAUSED:
                // Pause reasons map to 11 (wifi unavailable), 6 (network unavailable), 13 (network
                // setup failure) and 7 for any other reason.
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (reason)
                {
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    mClient.onDownloadStateChanged(11);
                    break;
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    mClient.onDownloadStateChanged(6);
                    break;
                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                    mClient.onDownloadStateChanged(13);
                    break;

                case DownloadManager.PAUSED_UNKNOWN:
                default:
                    mClient.onDownloadStateChanged(7);
                    break;
                }
                break;
            case DownloadManager.STATUS_RUNNING:
                mClient.onDownloadStateChanged(4);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // The existing final file is deleted first because File.renameTo need not
                // overwrite. The .tmp file then takes the final name, the entry is removed, and
                // setting c to null ends the loop.
                saveFile.delete();
                File f = new File(URI.create(destinationUri.toString()));
                f.renameTo(saveFile);
                downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                c.close();
                c = null;
                mClient.onDownloadStateChanged(5);
                break;
            case DownloadManager.STATUS_FAILED:
                // The reason is read before close because a closed cursor can no longer be read; c
                // becoming null ends the loop.
                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                downloadManager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                c.close();
                c = null;

                switch (reason)
                {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    // Only insufficient space gets its own code, 17 (state_failed_sdcard_full);
                    // every other reason becomes 19.
                    mClient.onDownloadStateChanged(17);
                    break;

                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                case DownloadManager.ERROR_FILE_ERROR:
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                case DownloadManager.ERROR_UNKNOWN:
                default:
                    mClient.onDownloadStateChanged(19);
                    break;
                }
                break;
            }

            prevStatus = status;
        }
    }

    /**
     * Scans every download in the five listed statuses and takes the id of the first whose local
     * URI equals uri. The row is then fetched again by id so the caller gets a one-row cursor. If
     * nothing matches, id stays 0 and that id is looked up.
     */
    private Cursor queryDownloadByUri(DownloadManager downloadManager, Uri uri)
    {
        Query query = new Query();
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);

        Cursor c = downloadManager.query(query);
        if (c == null)
        {
            return null;
        }

        long id = 0;
        if (c.moveToFirst())
        {
            do
            {
                if (uri.equals(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))))
                {
                    id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();

        return queryDownloadById(downloadManager, id);
    }

    /**
     * Returns a cursor already on its first row, or null when the query fails or has no row. The
     * caller must close a non-null result.
     */
    private Cursor queryDownloadById(DownloadManager downloadManager, long id)
    {
        Query query = new Query();
        query.setFilterById(id);

        Cursor c = downloadManager.query(query);
        if (c == null)
        {
            return null;
        }

        if (!c.moveToFirst())
        {
            c.close();
            return null;
        }
        return c;
    }

    /**
     * Returns the filename (where the file should be saved) from info about a
     * download
     */
    public static String generateSaveFileName(Context c, String filename)
    {
        // Joins the OBB directory and the name, for example <obbDir>/main.12.com.example.app.obb.
        return getSaveFilePath(c) + File.separator + filename;
    }

    @SuppressWarnings("deprecation")
    private static String getObbDirPre19(Context c)
    {
        return Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "obb" + File.separator + c.getPackageName();
    }

    @SuppressLint("NewApi")
    private static String getObbDir19(Context c)
    {
        return c.getObbDir().getAbsolutePath();
    }

    /**
     * Always uses Context.getObbDir. Both execute and doesFileExist go through here, so they agree
     * on the directory.
     */
    public static String getSaveFilePath(Context c)
    {
        return getObbDir19(c);
    }

    /**
     * Helper function: Check if a file exists and compares its size.
     * Note, this is a helper function, and does not check the App Expansion
     * Files, which may not exist.
     * 
     * @param c The
     *            Context to use.
     * @param fileName The
     *            name of the file.
     * @param fileSize The
     *            expected size of the file.
     * @param deleteFileOnMismatch If
     *            true, delete's the file if it is an size mismatch.
     * @return Returns true if the file exists, is readable and has the
     *         correct size.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        // does the file exist with the expected size?
        File fileForNewFile = new File(generateSaveFileName(c, fileName));
        if (fileForNewFile.exists())
        {
            long fileLength = fileForNewFile.length();
            // Only an exact byte-length match counts. A file of the wrong length is deleted when
            // deleteFileOnMismatch is set, and false is returned either way.
            if (fileLength == fileSize)
            {
                // A file of the right size that is unreadable returns false and is not deleted.
                return fileForNewFile.canRead();
            } else if (deleteFileOnMismatch)
            {
                // delete the file, it's corrupt!
                fileForNewFile.delete();
            }
        }
        return false;
    }

    /**
     * Maps download states to local string resource Ids.
     * 
     * @param state State
     * @return The string identifier for the given state.
     */
    public static int getDownloaderStringResourceIDFromState(int state)
    {
        // Covers the codes this class sends plus 1, 8, 9, 10 and 12, which it never sends itself.
        // Codes 8 and 10 share the wifi-disabled text, 9 and 11 share wifi-unavailable, and any
        // other value maps to state_unknown.
        switch (state)
        {
        case 3:
            return R.string.state_connecting;
        case 4:
            return R.string.state_downloading;
        case 5:
            return R.string.state_completed;

        case 19:
            return R.string.state_failed;

        case 18:
            return R.string.state_failed_cancelled;

        case 16:
            return R.string.state_failed_fetching_url;

        case 2:
            return R.string.state_fetching_url;

        case 1:
            return R.string.state_idle;

        case 7:
            return R.string.state_paused_by_request;

        case 13:
            return R.string.state_paused_network_setup_failure;

        case 6:
            return R.string.state_paused_network_unavailable;

        case 12:
            return R.string.state_paused_roaming;

        case 8:
        case 10:
            return R.string.state_paused_wifi_disabled;

        case 9:
        case 11:
            return R.string.state_paused_wifi_unavailable;

        case 14:
            return R.string.state_paused_sdcard_unavailable;

        case 17:
            return R.string.state_failed_sdcard_full;

        case 15:
            return R.string.state_failed_unlicensed;
        default:
            return R.string.state_unknown;
        }
    }
}
