/*
 * Dialog button listener that resumes launching through the held activity, which then either
 * starts the game or rechecks the expansion files.
 */
package com.dravaren.downloader;

import android.content.DialogInterface;

class DownloaderActivity$10
  implements DialogInterface.OnClickListener
{
  final DownloaderActivity activity;

  DownloaderActivity$10(DownloaderActivity downloaderActivity)
  {
    this.activity = downloaderActivity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.activity.continueOnValidLicense();
  }
}
