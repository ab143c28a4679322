/*
 * Replaces the activity's native nativeCall60 so tests run without the game's library, appending
 * each reply as "code value" to a static thread-safe list that tests clear and read, and printing
 * it for the Start host.
 */
package com.velletor.sig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The game's native side (libsig): it records and prints each reply as "nativeCall60 code value". */
@Implements(SIGRaMatSlot.class)
public class ShadowSIGRaMatSlot extends ShadowActivity {
	static final List<String> replies = new CopyOnWriteArrayList<>();

	@Implementation
	protected void nativeCall60(int functionName, String value) {
		replies.add(functionName + " " + value);
		System.out.println("nativeCall60 " + functionName + " " + value);
	}
}
