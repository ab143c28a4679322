// Stand-in for the Facebook SDK's deferred app links: with no Facebook server, no link is found
// unless a test sets one in deferred.
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
	/** The link that a fetch answers; only a test sets it. */
	public static AppLinkData deferred;

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
		// Answers at once on the caller's thread; the SDK answers later from a background thread.
		completionHandler.onDeferredAppLinkDataFetched(deferred);
	}
}
