// Stand-in for the Facebook sign-in screen: with no Facebook server, it signs in at once and
// answers OK with a new token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {
	public static final String EXTRA_TOKEN = "access_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login_behavior and permissions extras are ignored, and every request is answered OK.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
		finish();
	}
}
