/*
 * Hosts a Cocos2d-x game screen and acts as the Java side of a bridge to the native "sig" library.
 * The native code sends JSON commands through callOut60, and answers go back through nativeCall60
 * with numeric codes. The static mainActivity60 reference, set in onCreate, is shared state that
 * every static helper relies on, so the activity must be created before any command runs. In-app
 * purchases, Facebook login, event logging and app links are wired up in onCreate, and their
 * activity results are forwarded in onActivityResult.
 */
package com.velletor.sig;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;

import com.catchingnow.tinyclipboardmanager.ActivityBackup;
import com.catchingnow.tinyclipboardmanager.ActivityBackupNew;
import com.catchingnow.tinyclipboardmanager.ActivityEditor;
import com.catchingnow.tinyclipboardmanager.ActivityMainDialog;
import com.catchingnow.tinyclipboardmanager.ActivitySetting;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.iap.IAPManager60;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native library is loaded in the static initializer, so nativeCall60 can be linked as soon as
 * the class is loaded, before any instance exists.
 */
public class SIGRaMatSlot extends Cocos2dxActivity {
	private static final String TAG = "SIGRaMatSlot";
	/**
	 * Set on each onCreate; the static helpers below dereference it without a null check, so they
	 * fail if called before the activity is created.
	 */
	public static SIGRaMatSlot mainActivity60;
	 private static CallbackManager callbackManager;
	private static IAPManager60 iapManager60;
	static {
		System.loadLibrary("sig");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the purchase manager and the deferred-link handler below are created,
		// because both use this static reference.
		mainActivity60 = this;
		setScreenOn60(true);
		// init Inner purchase
		iapManager60 = new IAPManager60(mainActivity60);
		iapManager60.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		callbackManager = CallbackManager.Factory.create();
		// The completion handler only signals native code (code 13, value "0") when deferred link
		// data exists; a null result sends nothing.
		AppLinkData.fetchDeferredAppLinkData( 
                this, 
                new AppLinkData.CompletionHandler() { 
                    @Override 
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)   { 
                        if (appLinkData!=null) { 
                        	mainActivity60.nativeCall60(13, "0");
                        } 
                        
                    } 
                } ); 
	}

	// Always keeps the screen on; the flag argument is not consulted
	protected void setScreenOn60(boolean enabled) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * Expects JSON such as {"functionName":8,"params":["2"]}. Only JSONException is caught here,
	 * so missing keys are just logged, but other exceptions (for example a non-numeric purchase
	 * index or no activity for an intent) reach the caller.
	 */
	public static void callOut60(String parameters) {
		Log.e(TAG,"CALL OUT 60 ***********: ");
		try {
			final JSONObject jsonData = new JSONObject(parameters);
			final int actType60 = jsonData.getInt("functionName");
			final JSONArray jsonParamArr = jsonData.getJSONArray("params");
			// The codes from 60000 to 60004 only open other screens. This chain is separate from
			// the one below, so a code is checked against both chains, and none of these codes
			// matches the second one.
			if (actType60 == 60000) {
				Intent mainIntent = new Intent().setClass(
						mainActivity60, ActivityBackup.class);
				mainActivity60.startActivity(mainIntent);
			} else if (actType60 == 60001) {
				Intent mainIntent = new Intent().setClass(
						mainActivity60, ActivityMainDialog.class);
				mainActivity60.startActivity(mainIntent);
			} else if (actType60 == 60002) {
				Intent mainIntent = new Intent().setClass(
						mainActivity60, ActivitySetting.class);
				mainActivity60.startActivity(mainIntent);
			}else if (actType60 == 60003) {
				Intent mainIntent = new Intent().setClass(
						mainActivity60, ActivityEditor.class);
				mainActivity60.startActivity(mainIntent);
			}else if (actType60 == 60004) {
				Intent mainIntent = new Intent().setClass(
						mainActivity60, ActivityBackupNew.class);
				mainActivity60.startActivity(mainIntent);
			}
			
			if (actType60 == 1) { // Device Id
				mainActivity60.nativeCall60(1, getUniqueDeviceId60());
			} else if (actType60 == 2) { // Carrier check
				mainActivity60.nativeCall60(2, getCarrier60());
			} else if (actType60 == 3) { // Copy
				// The clipboard write is posted to the UI thread, so a bad params[0] is logged
				// inside the Runnable instead of reaching the outer catch.
				mainActivity60.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String text = jsonParamArr.getString(0);
							ClipboardManager clipboard = (ClipboardManager) mainActivity60
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Đã copy",
									text);
							clipboard.setPrimaryClip(clip);
						} catch (Exception e) {
							Log.e(TAG, "exception", e);
						}
					}
				});
			} else if (actType60 == 4) { // Get Price List
				// The price list is requested on the UI thread; any reply to native code is up to
				// the purchase manager.
				mainActivity60.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iapManager60.getListItem60();
					}
				});
			} else if (actType60 == 5) { // Open link
				String link = jsonParamArr.getString(0);
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				mainActivity60.startActivity(myIntent);
			} else if (actType60 == 7) { // no action
				
			} else if (actType60 == 8) { // Purchase item
				// The index is parsed before posting so that the final idx can be captured by the
				// Runnable. For "2" the purchase manager receives 2.
				int idx = Integer.parseInt(jsonParamArr.getString(0));
				mainActivity60.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iapManager60.purchaseItem60(idx);
					}
				});
			} else if (actType60 == 9) {
				// The answer goes back under code 5, not 9: "1" if any network is connected,
				// otherwise "0".
				if (checkConnection60(mainActivity60)) {
					mainActivity60.nativeCall60(5, "1");
				} else {
					mainActivity60.nativeCall60(5, "0");
				}
			}else if (actType60 == 10) {
				// Answers under code 10 with "1" only when total RAM exceeds 700 MB, as computed
				// by getMemoryInfomation60.
				if (getMemoryInfomation60(mainActivity60)) {
					mainActivity60.nativeCall60(10, "1");
				} else {
					mainActivity60.nativeCall60(10, "0");
				}
			}else if (actType60 == 11) { // Get Version OS
				String version = Build.VERSION.RELEASE;
				System.out.println("ANDROID version : " + version);
				// The OS release string is sent under reply code 15, although the request code is
				// 11.
				mainActivity60.nativeCall60(15, version);
			}else if (actType60 == 12) { // Vibrate
				Vibrator v = (Vibrator) mainActivity60.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(800);
			}else if (actType60 == 13) { // send Message	
				// Delegates to sendSMS60, which expects params[0] to be the message body and
				// params[1] the recipient.
				mainActivity60.sendSMS60(jsonParamArr);
			}else if (actType60 == 15) {
				jsonParamArr.getString(0);
				
			}else if (actType60 == 16) { // get the package name & version
				String packageName = mainActivity60.getPackageName();
				try
				{
				PackageInfo pInfo = mainActivity60.getPackageManager().getPackageInfo(packageName, 0);
				String version = pInfo.versionName;
				System.out.println("Package Name : " + packageName);
				System.out.println("Version : " + version);

				// Package name and version name go out as two separate replies, 16 then 17. If the
				// lookup throws, neither is sent, but the advertising ID lookup below still runs.
				mainActivity60.nativeCall60(16, packageName);
				mainActivity60.nativeCall60(17, version);
				}
				catch(Exception e)
				{
				e.printStackTrace();
				}
				
				// The advertising ID lookup must not run on the main thread, so it runs on the
				// AsyncTask pool. Code 14 is sent from that background thread, and only for a
				// non-null ID; lookup failures are swallowed silently.
				AsyncTask.execute(new Runnable() {
			        @Override
			        public void run() {
			            try {
			                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity60.getApplicationContext());
   
			                final String id = adInfo != null ? adInfo.getId() : null;
			                if (id!=null) {
			                	mainActivity60.nativeCall60(14, id);
			                	Log.e(TAG, "Advertiser ID: "+id);
			                }
			            } catch (IOException e) {

			            } catch (GooglePlayServicesNotAvailableException e) {

			            } catch (GooglePlayServicesRepairableException e) {

			            }
			        }
			    });
			}else if (actType60 == 17) { //Call phone
				String phoneNumber = jsonParamArr.getString(0);
				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is needed.
				Intent myIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phoneNumber));
				mainActivity60.startActivity(myIntent);
			}else if (actType60 == 18) { // Save screenshot to gallery
				Date now = new Date();
				DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
				try {
					Log.e(TAG, "/data/data/" + mainActivity60.getPackageName() + "/files/screenshot.png");
				    // Reads screenshot.png from the app's private files directory and inserts it
				    // into the media store. Any failure along the way, such as a missing file or a
				    // null insert result passed to Uri.parse, is caught and reported as "0" under
				    // code 18.
				    Bitmap imageBitmap = BitmapFactory.decodeFile("/data/data/" + mainActivity60.getPackageName() + "/files/screenshot.png");
				    Uri.parse(MediaStore.Images.Media.insertImage(mainActivity60.getContentResolver(), imageBitmap, "Title", "Description"));
				    mainActivity60.nativeCall60(18, "1");
				} catch (Exception ex) {
					mainActivity60.nativeCall60(18, "0");
				}
			}else if (actType60 == 19) { // Login
				// Callback registration
			    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			        @Override
			        public void onSuccess(LoginResult loginResult) {
			        	String userToken = AccessToken.getCurrentAccessToken().getToken();
			        	Log.d(TAG, "Login FB success!");
			            mainActivity60.nativeCall60(19, userToken);
			        }

			        @Override
			        public void onCancel() {
			            Log.d(TAG, "Login FB cancel!");
			        }

			        @Override
			        public void onError(FacebookException exception) {
			        	Log.d(TAG, "Login FB error!");
			        	Log.e(TAG, "exception", exception);
			        }
			    });   
			    LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			    LoginManager.getInstance().logInWithReadPermissions(mainActivity60, Arrays.asList("public_profile", "email", "user_friends"));
			}else if (actType60 == 20) { // Log event
				
				// params[0] must be an object with a string "ev" and an integer "sum", and
				// params[1] an object of extra parameters. For example, ev "level_up", sum 3,
				// extras {"lv":5} logs "level_up" with value 3 and bundle lv="5".
				String event = jsonParamArr.getJSONObject(0).toString();
				 JSONObject jsonObject = new JSONObject(event);
				 
				 String eventName = jsonObject.getString("ev");
				 int sumValue = jsonObject.getInt("sum");
				 
				 String extra = jsonParamArr.getJSONObject(1).toString();
				 
				 AppEventsLogger logger = AppEventsLogger.newLogger(mainActivity60);
				 // If the extras fail to parse, the bundle is null and the event is logged without
				 // parameters.
				 Bundle paramsBundle = jsonStringToBundleParser60(extra);
				 logger.logEvent(eventName, sumValue, paramsBundle);
				 Log.d("LogEvent", "Log Event: "+event+" With Params: "+extra);
				 
			}else if (actType60 == 21) { //SendOneSignalTags
				String tagsStr = jsonParamArr.getJSONObject(0).toString();
				new JSONObject(tagsStr);
				Log.d("ONESIGNAL", "Send OneSignal Tags: " + tagsStr);
			}else if (actType60 == 22) { // Facebook logout
				LoginManager.getInstance().logOut();
			}
		} catch (JSONException e) {
			Log.e(TAG, "exception", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The purchase manager is released before super.onDestroy, while the activity is still
		// valid.
		if (iapManager60 != null) {
			iapManager60.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook callback manager gets the result first, then the purchase manager, each
		// only if it exists.
		if (callbackManager!=null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (iapManager60 != null) {
			iapManager60.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public void sendSMS60(JSONArray jsonParamArr) {
		try {
			// The recipient is taken from index 1 and the body from index 0. A missing index is
			// caught by the outer handler, and a failure to start the SMS screen by the inner one;
			// both only print a stack trace.
			String address = jsonParamArr.getString(1);
			String content = jsonParamArr.getString(0);
			
			
			
			try {
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", address);
				smsIntent.putExtra("sms_body",content);
				startActivity(smsIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Implemented in the loaded "sig" library. It is also called from background threads (the
	 * advertising ID task), so the native side receives calls on threads other than the UI thread.
	 */
	public native void nativeCall60(int functionName, String value);
	
	/**
	 * Returns true as soon as Wi-Fi, then mobile data, then the active network reports a
	 * connection, so a device connected only through another transport is still detected by the
	 * final check.
	 */
	public static boolean checkConnection60(Context context) {
	    final ConnectivityManager conMgr = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo wifi = conMgr
	            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (wifi != null && wifi.isConnected())
	        return true;
	 
	    final NetworkInfo mobile = conMgr
	            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (mobile != null && mobile.isConnected())
	        return true;
	    
	    final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnected())
	        return true;
	 
	    return false;
	}
	
	public static String getUniqueDeviceId60() {
		// get the phone's unique ID
		TelephonyManager tManager = (TelephonyManager) mainActivity60.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		 Log.v(TAG,"************* DEVIDE ID ***********" +tManager.getDeviceId());
		// Joins the telephony device ID with the hardware serial; a null device ID shows up as the
		// text "null" at the front of the result.
		return tManager.getDeviceId() + Build.SERIAL;
	}
	private static String getCarrier60() {
        // Starts as "1", so any exception below, which is swallowed, also yields "1".
        String carrier = "1";
        try {
            TelephonyManager manager = (TelephonyManager) mainActivity60.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = manager.getSimCountryIso();
            // The SIM country takes priority: a two-letter code gives "1" when it is "vn"
            // (case-insensitive) and "0" otherwise.
            if (simCountry != null && simCountry.length() == 2) {
                // SIM country code is available
                if (simCountry.toLowerCase(Locale.US).equals("vn")) {
                    carrier = "1";
                    Log.e(TAG,"Carrier VN");
                }else
                {
                    carrier = "0";
                }
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // device is not CDMA (would be unreliable)
                // find NetworkCountryIso
                final String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    // network country code is available
                    if (networkCountry.toLowerCase(Locale.US).equals("vn")) {
                        carrier = "1";
                        Log.e(TAG,"Carrier VN");
                    }else
                    {
                        carrier = "0";
                    }
                } else {
                    carrier = "1";
                }
            } else {
                // On CDMA phones the SIM country is used even though it failed the check above; a
                // null value throws here and the default "1" is returned.
                if (simCountry.toLowerCase(Locale.US).equals("vn")) {
                    carrier = "1";
                    Log.e(TAG,"Carrier VN");
                }else
                {
                    carrier = "0";
                }
            }
        } catch (Exception e) {
            
        }
        
        return carrier;
    }
	
	public static boolean getMemoryInfomation60(Context context) {
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			// Only the first line of /proc/meminfo is read. The loop keeps the last run of digits
			// on that line, which is the total memory in kB.
			String load = reader.readLine();
			Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value ="";
            while(m.find()) {
                value = m.group(1);
            }
            reader.close();
            // Converts kB to MB. For example, 2048000 kB / 1024 = 2000 MB, which is above 700, so
            // the method returns true. A line with no digits leaves value empty, and parseLong
            // then throws a NumberFormatException that this catch does not handle.
            long totalRam = Long.parseLong(value)/(1024);
            Log.d(TAG, "Ram : "+ Long.toString(totalRam));
            return totalRam > 700;
		} catch (IOException ex)
		{
			Log.e(TAG, "exception", ex);
		}
		return false;
		
	}
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object, so callers must accept
	 * a null bundle.
	 */
	public static Bundle jsonStringToBundleParser60(String jsonString) {
	    
		try {
			return jsonToBundle60(toJsonObject60(jsonString));
		} catch (JSONException e) {
			Log.e(TAG, "exception", e);
		}
		return null;
		
	}
	
	public static JSONObject toJsonObject60(String data) throws JSONException {
	    return new JSONObject(data);
	}
	
	/**
	 * Every value is stored as a string through getString, so {"lv":5} becomes lv="5" and nested
	 * objects become their JSON text. An empty object gives an empty bundle, and the key order
	 * follows the JSONObject iterator.
	 */
	public static Bundle jsonToBundle60(JSONObject jsonObject) throws JSONException {

	    Bundle bundle = new Bundle();
	    Iterator<String> iter = jsonObject.keys();
	    while(iter.hasNext()){
	        String key = iter.next();
	        String value = jsonObject.getString(key);
	        bundle.putString(key, value);
	    }

	    return bundle;
	}
}
