/*
 * Robolectric tests of the activity's other requests: each sends a JSON object with functionName
 * and params through Start.request and checks the replies, recorded as "code value", the started
 * intents, system services or logs. Reply codes need not equal the function number: function 9
 * answers as 5 and 11 as 15. setUp binds the gold-pack store and launches a fresh activity, so
 * each test starts with billing available and no replies.
 */
package com.velletor.sig;

import static com.velletor.sig.ShadowSIGRaMatSlot.replies;
import static com.velletor.sig.Start.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.catchingnow.tinyclipboardmanager.ActivityBackup;
import com.catchingnow.tinyclipboardmanager.ActivityBackupNew;
import com.catchingnow.tinyclipboardmanager.ActivityEditor;
import com.catchingnow.tinyclipboardmanager.ActivityMainDialog;
import com.catchingnow.tinyclipboardmanager.ActivitySetting;
import com.facebook.AccessToken;
import com.facebook.applinks.AppLinkData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SIGRaMatSlotTest {
	private SIGRaMatSlot activity;

	@Before
	public void setUp() throws Exception {
		replies.clear();
		Start.install(Start.goldPacks());
		activity = Start.launch();
	}

	@After
	public void tearDown() {
		// deferred is static, so it is reset to keep one test's deferred link from reaching a
		// later launch.
		AppLinkData.deferred = null;
	}

	private static String logs() {
		return ShadowLog.getLogs().toString();
	}

	@Test
	public void startShowsEngineViewKeepsScreenOnAndStartsFacebook() {
		// The config chooser's fields are read by reflection: 5-6-5 color bits without alpha, a
		// 16-bit depth and an 8-bit stencil buffer.
		Object chooser = ReflectionHelpers.getField(shadowOf(activity).getContentView(), "mEGLConfigChooser");
		String[] sizes = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
		int[] expected = {5, 6, 5, 0, 16, 8};
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(sizes[i], expected[i], (int) ReflectionHelpers.getField(chooser, sizes[i]));
		}
		assertTrue(shadowOf(activity).getContentView() instanceof Cocos2dxGLSurfaceView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(logs().contains("sdkInitialize com.velletor.sig"));
		assertTrue(logs().contains("activateApp com.velletor.sig"));
		// Start-up alone sends no reply while no deferred app link exists.
		assertEquals(List.of(), replies);
	}

	@Test
	public void deferredAppLinkReplies13() throws Exception {
		AppLinkData.deferred = new AppLinkData();
		// A second launch is needed because setUp's launch ran before deferred was set.
		Start.launch();
		assertEquals(List.of("13 0"), replies);
	}

	@Test
	public void clipboardManagerScreensOpen() throws Exception {
		Class<?>[] screens = {ActivityBackup.class, ActivityMainDialog.class, ActivitySetting.class,
				ActivityEditor.class, ActivityBackupNew.class};
		for (int i = 0; i < screens.length; i++) {
			// Functions 60000 to 60004 open the five screens in the order of the array.
			List<Intent> started = request("{\"functionName\":" + (60000 + i) + ",\"params\":[]}");
			assertEquals(screens[i].getName(), started.get(0).getComponent().getClassName());
		}
	}

	@Test
	public void deviceIdIsIdThenSerial() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		request("{\"functionName\":1,\"params\":[]}");
		telephony.setDeviceId("356938035643809");
		request("{\"functionName\":1,\"params\":[]}");
		// The reply joins the device ID and Build.SERIAL; before an ID is set, the null ID is
		// written as the text "null".
		assertEquals(List.of("1 null" + Build.SERIAL, "1 356938035643809" + Build.SERIAL), replies);
	}

	@Test
	public void carrierIsVietnamOrUnknown() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		// Traced against the expected replies: SIM VN gives 1 and SIM us gives 0 whatever the
		// network; an empty SIM falls back to the network, vn giving 1 and fr 0; with neither
		// known the reply is 1, so 0 means a known other country.
		String[][] cases = {{"VN", "fr"}, {"us", "vn"}, {"", "vn"}, {"", "fr"}, {"", ""}};
		for (String[] sim : cases) {
			telephony.setSimCountryIso(sim[0]);
			telephony.setNetworkCountryIso(sim[1]);
			request("{\"functionName\":2,\"params\":[]}");
		}
		// A CDMA phone without a SIM country is not asked for the network's.
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		telephony.setSimCountryIso(null);
		telephony.setNetworkCountryIso("fr");
		request("{\"functionName\":2,\"params\":[]}");
		assertEquals(List.of("2 1", "2 0", "2 1", "2 0", "2 1", "2 1"), replies);
	}

	@Test
	public void copyPutsTextOnClipboard() throws Exception {
		request("{\"functionName\":3,\"params\":[\"GIFT-2024\"]}");
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void linkDialAndSmsOpenTheirApps() throws Exception {
		// These are implicit intents, so request records each one but, lacking a component, opens
		// no screen.
		Intent view = request("{\"functionName\":5,\"params\":[\"https://example.com/news\"]}").get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());
		Intent dial = request("{\"functionName\":17,\"params\":[\"0901234567\"]}").get(0);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0901234567", dial.getDataString());
		// For function 13, params[0] is the message body and params[1] the number.
		Intent sms = request("{\"functionName\":13,\"params\":[\"Join me\",\"0909\"]}").get(0);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0909", sms.getStringExtra("address"));
		assertEquals("Join me", sms.getStringExtra("sms_body"));
	}

	@Test
	public void networkRamAndOsVersionReplies() throws Exception {
		request("{\"functionName\":9,\"params\":[]}");
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).clearAllNetworks();
		// With no active network the reply turns from 1 to 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		request("{\"functionName\":9,\"params\":[]}");
		request("{\"functionName\":10,\"params\":[]}");
		request("{\"functionName\":11,\"params\":[]}");
		// Every machine that runs this has far more than 700 MB.
		assertEquals(List.of("5 1", "5 0", "10 1", "15 " + Build.VERSION.RELEASE), replies);
	}

	@Test
	public void vibrates800ms() throws Exception {
		request("{\"functionName\":12,\"params\":[]}");
		// The shadow records the duration of the last vibrate call.
		assertEquals(800, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void packageAndVersionWithoutAdvertisingIdOffPlayServices() throws Exception {
		request("{\"functionName\":16,\"params\":[]}");
		// Exactly two replies arrive, package then version, and none for an advertising ID.
		assertEquals(List.of("16 com.velletor.sig", "17 1.0"), replies);
	}

	@Test
	public void screenshotGoesToGalleryOnlyWhenPresent() throws Exception {
		// Function 18 checks this file in the app's files directory; it is deleted first and last
		// so its presence depends only on this test.
		File screenshot = new File("/data/data/com.velletor.sig/files/screenshot.png");
		screenshot.delete();
		request("{\"functionName\":18,\"params\":[]}");
		screenshot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(screenshot)) {
			// A small valid PNG is written so the file exists with image content.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		request("{\"functionName\":18,\"params\":[]}");
		screenshot.delete();
		assertEquals(List.of("18 0", "18 1"), replies);
	}

	@Test
	public void signInRepliesTokenAndSignOutClearsIt() throws Exception {
		List<Intent> started = request("{\"functionName\":19,\"params\":[]}");
		assertEquals("com.facebook.FacebookActivity", started.get(0).getComponent().getClassName());
		// The reply carries the current access token's text; function 22 then clears that token.
		assertEquals(List.of("19 " + AccessToken.getCurrentAccessToken().getToken()), replies);
		request("{\"functionName\":22,\"params\":[]}");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void eventAndTagsAreLogged() throws Exception {
		request("{\"functionName\":20,\"params\":[{\"ev\":\"level_up\",\"sum\":5},{\"lvl\":3}]}");
		request("{\"functionName\":21,\"params\":[{\"vip\":\"1\"}]}");
		// The sum is logged as a double, 5 becoming 5.0, and the second param becomes the event's
		// bundle.
		assertTrue(logs().contains("logEvent level_up 5.0 Bundle[{lvl=3}]"));
		assertTrue(logs().contains("Send OneSignal Tags: {\"vip\":\"1\"}"));
	}

	@Test
	public void bundleHoldsEveryValueAsString() throws Exception {
		// Every value is stored as text: 3 as "3" and a nested object as its JSON.
		android.os.Bundle bundle = SIGRaMatSlot.jsonToBundle60(new JSONObject("{\"lvl\":3,\"gift\":{\"gold\":5}}"));
		assertEquals("3", bundle.getString("lvl"));
		assertEquals("{\"gold\":5}", bundle.getString("gift"));
		// Input that is not a JSON object gives null rather than an exception.
		assertNull(SIGRaMatSlot.jsonStringToBundleParser60("[1]"));
	}

	@Test
	public void noActionAndMalformedRequestsSendNothing() throws Exception {
		// Functions 7 and 15 start and reply nothing; a request without functionName is logged
		// with org.json's missing-key message and dropped.
		assertEquals(List.of(), request("{\"functionName\":7,\"params\":[]}"));
		assertEquals(List.of(), request("{\"functionName\":15,\"params\":[\"x\"]}"));
		assertEquals(List.of(), request("{\"params\":[]}"));
		assertEquals(List.of(), replies);
		assertTrue(logs().contains("No value for functionName"));
	}
}
