/*
 * Dialog button listener that closes the launcher by finishing the held activity, ignoring which
 * dialog or button index it receives.
 */
package com.dravaren.downloader;

import android.content.DialogInterface;

class DownloaderActivity$11
  implements DialogInterface.OnClickListener
{
  final DownloaderActivity activity;

  DownloaderActivity$11(DownloaderActivity downloaderActivity)
  {
    this.activity = downloaderActivity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.activity.finish();
  }
}
