/*
 * Binds the store's in-app billing service with startSetup, which must succeed before
 * queryInventoryAsync, launchPurchaseFlow or consumeAsync will start. Each of those opens one
 * operation through startAsync and closes it with endAsync. Queries and consumption call the store
 * on AsyncTask's executor and post their result back through mMainHandler, while a purchase stays
 * open until handleActivityResult receives its activity result. Purchases are checked by verify
 * against the app's RSA public key, and dispose unbinds only when no operation is open.
 */
package com.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3, "inapp" items). Every listener is
 * called on the main thread, and only one operation runs at a time.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// The helper's own failures, outside the store's response codes.
	public static final int IABHELPER_SERVICE_UNAVAILABLE = -1;
	public static final int IABHELPER_REMOTE_EXCEPTION = -2;
	public static final int IABHELPER_BAD_RESPONSE = -3;
	public static final int IABHELPER_VERIFICATION_FAILED = -4;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mBase64PublicKey;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null before connecting and after a disconnect or dispose; a call on it then throws inside
	 * the operation's try block and becomes an error result.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only when isBillingSupported returned 0; until then startAsync throws
	 * IllegalStateException.
	 */
	private boolean mSetupDone;
	private String mAsyncOperation;
	/**
	 * mRequestCode and mPurchaseListener are set only after the store returned a buy intent, and
	 * handleActivityResult matches on both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mBase64PublicKey = base64PublicKey;
	}

	/**
	 * The listener is called synchronously when bindService fails, otherwise from
	 * onServiceConnected each time the service connects.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (mService == null) {
					result = new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service did not connect");
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Any nonzero code, e.g. 3, is kept as the result code, so the result
						// fails and mSetupDone stays false.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Billing is set up" : "In-app items are not supported");
					} catch (Exception e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed: " + e);
					}
				}
				// Set before the listener runs, so the listener can start the first operation.
				mSetupDone = result.isSuccess();
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mSetupDone is left unchanged, so later operations pass startAsync and end with
				// an error result from the null service.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService rejects implicit service intents from Android 5.0 on, so the store's package
		// is named.
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "No billing service on this device"));
		}
	}

	/**
	 * With querySkuDetails false the store isn't asked, and the listener gets an empty Inventory
	 * with a success result.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> skus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("queryInventory");
		// Copied on the caller's thread into the ArrayList that Bundle.putStringArrayList needs,
		// so later changes to skus don't reach the worker.
		final ArrayList<String> skuList = new ArrayList<String>(skus);
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = querySkuDetails ? querySkuDetails(skuList, inventory)
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory queried");
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Closed before the listener runs, so the listener can start the next
						// operation, such as a consume, without IabAsyncInProgressException.
						endAsync();
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		});
	}

	/**
	 * Runs on the worker thread and fills inventory in place. A nonzero RESPONSE_CODE, e.g. 6,
	 * becomes the result code with no items added; a missing DETAILS_LIST or an entry without
	 * productId gives IABHELPER_BAD_RESPONSE, keeping items parsed before it.
	 */
	private IabResult querySkuDetails(ArrayList<String> skus, Inventory inventory) {
		try {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Store refused the item details");
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory queried");
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
			return new IabResult(IABHELPER_BAD_RESPONSE, "Item details failed: " + e);
		}
	}

	/**
	 * Returns once the store screen is started; the outcome arrives only when the activity's
	 * result is passed to handleActivityResult. extraData goes to the store as the developer
	 * payload.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		startAsync("launchPurchaseFlow");
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				endAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Store refused to sell " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// From here the operation stays open until a matching result arrives; until then other
			// operations and dispose throw IabAsyncInProgressException.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
			endAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase failed to start: " + e), null);
		}
	}

	/** Ends a purchase flow with its activity result; false when the result is not for it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false and leave the operation open, so every activity result
		// may be passed here.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		endAsync();
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Example: RESULT_CANCELED with response 0 reports 1 (USER_CANCELED); RESULT_OK with
			// response 7 reports 7. A missing RESPONSE_CODE reads as 0.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}
		try {
			// With RESULT_OK but null data, or JSON lacking productId or purchaseToken, this block
			// throws and IABHELPER_BAD_RESPONSE is reported with no purchase.
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = new Purchase(json, signature);
			// A purchase that fails verification is still handed to the listener, so only the
			// result's code tells the two cases apart.
			if (verify(json, signature)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase verified"), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature does not verify"), purchase);
			}
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data unreadable"), null);
		}
		return true;
	}

	// The store signs the purchase JSON with SHA1withRSA; the app holds its X.509 public key.
	private boolean verify(String json, String signature) {
		// Gives false rather than throwing for any failure, such as text that isn't Base64 or a
		// key that isn't an X.509 RSA key. The signature covers the exact UTF-8 bytes of the JSON
		// as received.
		try {
			byte[] key = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed", e);
			return false;
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		startAsync("consume");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumed " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						endAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		});
	}

	/**
	 * After dispose, startSetup must run again, since mSetupDone is false and every operation
	 * throws IllegalStateException.
	 */
	public void dispose() throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " runs");
		}
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
		mSetupDone = false;
	}

	private void startAsync(String operation) throws IabAsyncInProgressException {
		if (!mSetupDone) {
			throw new IllegalStateException("Billing is not set up; can't " + operation);
		}
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't " + operation + " while " + mAsyncOperation + " runs");
		}
		Log.d(TAG, "Starting " + operation);
		mAsyncOperation = operation;
	}

	private void endAsync() {
		mAsyncOperation = null;
	}
}
