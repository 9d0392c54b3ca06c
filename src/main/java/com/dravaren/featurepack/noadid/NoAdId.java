/*
 * Empty activity module with no behaviour of its own.
 */
package com.dravaren.featurepack.noadid;

import com.dravaren.module.ActivityModule;

public class NoAdId extends ActivityModule{}
