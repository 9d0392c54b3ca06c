package com.dravaren.sparkpromo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity lifecycle calls that an EventDispatcher fans out to its modules.
 */
public interface IModule
{
  /**
   * savedInstanceState is null on a fresh start and holds what onSaveInstanceState stored when the
   * activity is re-created.
   */
  void onCreate(Activity activity, Bundle savedInstanceState);

  void onDestroy();

  void onSaveInstanceState(Bundle outState);

  /**
   * Returns true when the module handled the result.
   */
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  void onStart();

  void onStop();

  void onPause();

  void onResume();

  void onRestart();
}
