/*
 * Robolectric shadow that stands in for Kernel's native static methods. Each call appends one text
 * line to s_Calls, for example "commit hi 1" for nativeCommitText("hi", 1). The list is static, so
 * tests clear it themselves.
 */
package com.dravaren.spark.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of Kernel's native methods: records what the engine is told, one entry a call.
 */
@Implements(Kernel.class)
public class ShadowKernel
{
	/**
	 * Synchronized so that adds and reads each lock the list.
	 */
	public static final List<String> s_Calls = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void nativeCommitText(String text, int newCursorPosition)
	{
		s_Calls.add("commit " + text + " " + newCursorPosition);
	}

	@Implementation
	protected static void nativeSetComposingText(String text, int newCursorPosition)
	{
		s_Calls.add("compose " + text + " " + newCursorPosition);
	}

	@Implementation
	protected static void onNativeKeyDown(int keyCode)
	{
		s_Calls.add("down " + keyCode);
	}

	@Implementation
	protected static void nativeChoreographerFrameCallback(long frameTimeNanos)
	{
		s_Calls.add("frame " + frameTimeNanos);
	}
}
