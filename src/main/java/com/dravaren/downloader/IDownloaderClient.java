package com.dravaren.downloader;

import android.content.Context;

/**
 * The client of the ExpansionDownloader: it is told about the download's
 * state and progress and hands out the policy the downloader checks with.
 */
public interface IDownloaderClient
{

	/**
	 * Returns the context the downloader works in.
	 */
	Context getContext();

	/**
	 * Called when the state of the download changes.
	 * @param newState The new download state.
	 */
	void onDownloadStateChanged(int newState);

	/**
	 * Called with the progress of the download.
	 * @param overallTotal The total size in bytes.
	 * @param overallProgress The bytes downloaded so far.
	 */
	void onDownloadProgress(long overallTotal, long overallProgress);

	/**
	 * Returns the expansion policy for the download.
	 */
	IExpansionPolicy getExpansionPolicy();

}
