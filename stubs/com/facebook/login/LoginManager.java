// Stand-in for the Facebook SDK's LoginManager: sign-in opens the stand-in FacebookActivity for a
// result, and the result reaches the callback through the CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final int REQUEST_CODE = 64206;
	private static final LoginManager instance = new LoginManager();
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			// Any result other than OK counts as a cancel, and onError is never called, unlike the
			// SDK.
			if (resultCode == Activity.RESULT_OK) {
				AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN)));
				callback.onSuccess(new LoginResult());
			} else {
				callback.onCancel();
			}
		});
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(activity, FacebookActivity.class)
				.putExtra("login_behavior", loginBehavior.name())
				.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		// Clears only the token, while the SDK's logOut also clears the current profile.
		AccessToken.setCurrentAccessToken(null);
	}
}
