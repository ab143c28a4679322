// Stand-in for the Facebook SDK's entry point: there is no Facebook server here, so it only logs the start.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static final String TAG = "FacebookSdk";

	public static void sdkInitialize(Context context) {
		Log.d(TAG, "sdkInitialize " + context.getPackageName());
	}
}
