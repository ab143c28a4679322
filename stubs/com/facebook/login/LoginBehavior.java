// Stand-in for the Facebook SDK's sign-in behaviours.
package com.facebook.login;

public enum LoginBehavior {
	NATIVE_WITH_FALLBACK
}
