/*
 * Wraps IabHelper in-app billing so five gold packs can be listed and bought, with results passed
 * to native code through SIGRaMatSlot.mainActivity60.nativeCall60. onCreate must run first,
 * because purchaseItem60 and getListItem60 do nothing while mHelper is null. SKU_ITEMS is shared
 * by setup, purchase lookup and the inventory query. A successful purchase is sent to native code
 * and then consumed. onActivityResult must forward results so the helper can finish the purchase
 * flow, and onDestroy disposes of the helper.
 */
package com.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.iap.util.IabHelper;
import com.iap.util.IabResult;
import com.iap.util.Inventory;
import com.iap.util.Purchase;
import com.velletor.sig.SIGRaMatSlot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IAPManager60 {
	public IabHelper mHelper;
	private final String TAG = IAPManager60.class.getSimpleName();
	private Context mContext;
	public String iap_key60 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Order matters: purchaseItem60 picks its SKU by position here, and the inventory callback
	 * reports titles and prices in this order.
	 */
	public List<String> SKU_ITEMS = new ArrayList<String>();
	/**
	 * Records the SKU most recently launched, which the consume callback compares against.
	 */
	private String ITEM_SKU = "";

	public IAPManager60(Context context) {
		mContext = context;
	}

	// set up iap billing
	public void onCreate() {
		mHelper = new IabHelper(mContext, iap_key60);
		// Setup finishes asynchronously and fills SKU_ITEMS only on success, so a purchase
		// requested earlier meets an empty list and is ignored.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				} else {
					Log.d(TAG, "In-app Billing is set up OK");
					SKU_ITEMS.add("sig.and.golditem.pack1");
					SKU_ITEMS.add("sig.and.golditem.pack2");
					SKU_ITEMS.add("sig.and.golditem.pack3");
					SKU_ITEMS.add("sig.and.golditem.pack4");
					SKU_ITEMS.add("sig.and.golditem.pack5");
				}
			}
		});

	}

	// handle buy item
	public void purchaseItem60(int value) {
		Log.d("buyItem", Integer.toString(value));

		// With five SKUs only values 0 to 4 launch a purchase; for example, 5 or -1 is silently
		// dropped.
		if (value < SKU_ITEMS.size() && value >= 0) {
			ITEM_SKU = SKU_ITEMS.get(value);
			if (mHelper != null) {
				try {
					// The constructor's context must be an Activity, or the cast throws and the
					// generic catch logs it; request code 10001 comes back through
					// onActivityResult.
					mHelper.launchPurchaseFlow((Activity) mContext,
							ITEM_SKU, 10001, mPurchaseFinishedListener,
							"");
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e(TAG, "BUY IAP ERROR");
					Log.e(TAG, "exception", e);
				} catch (Exception e) {
					Log.e(TAG, "BUY IAP ERROR");
					Log.e(TAG, "exception", e);
				}
			}
		}

	}

	// handle get list item
	public void getListItem60() {
		if (mHelper != null) {
			try {
				// Fills the list when setup has not, so the query still has SKUs to ask about.
				if(SKU_ITEMS.size() == 0) {
					SKU_ITEMS.add("sig.and.golditem.pack1");
					SKU_ITEMS.add("sig.and.golditem.pack2");
					SKU_ITEMS.add("sig.and.golditem.pack3");
					SKU_ITEMS.add("sig.and.golditem.pack4");
					SKU_ITEMS.add("sig.and.golditem.pack5");
				}

				Log.d(TAG, "QUERY LIST IAP ITEMS");
				// Passing true requests item details, which the callback needs for titles and
				// prices.
				mHelper.queryInventoryAsync(true, SKU_ITEMS,
						mGotInventoryListener);

			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e(TAG, "QUERY LIST IAP ERROR");
				Log.e(TAG, "exception", e);
			} catch (Exception e) {
				Log.e(TAG, "QUERY LIST IAP ERROR");
				Log.e(TAG, "exception", e);
			}
		}
	}

	// handle destroy iap
	public void onDestroy() {
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		// Cleared even if dispose throws, so later calls become no-ops.
		mHelper = null;
	}

	/**
	 * Returns false when there is no helper, telling the caller the result was not handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			return false;
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A null purchase produces no log and no native call.
			if (purchase != null) {
				Log.d(TAG, "onIabPurchaseFinished => " + purchase.getSku());

				if (result.isFailure()) {
					Log.d(TAG, "onIabPurchaseFinished -> isFailure");

				} else {
					Log.d(TAG, "onIabPurchaseFinished -> success");

					String sign = purchase.getSignature();
					String data = purchase.getOriginalJson();
	
					// Signature comes first and the original JSON second, sent together as a
					// two-element JSON array with code 20.
					List<String> reply = new ArrayList<String>();
					reply.add(sign);
					reply.add(data);

					SIGRaMatSlot.mainActivity60.nativeCall60(20, new JSONArray(reply).toString());

					try {
						// Consuming the purchase lets the same pack be bought again.
						mHelper.consumeAsync(purchase,
								mOnConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.d(TAG, "BUY IAP ERROR");
						Log.d(TAG, "exception", e);
					}
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			Log.d(TAG, "mOnConsumeFinishedListener: " + result);
			if (result.isFailure()) {
				Log.d(TAG, "Error consuming");
			} else if (purchase.getSku().equals(ITEM_SKU)) {
				Log.d(TAG, "Successful consuming");
			}

		}
	};

	// Callback for when the inventory query is finished
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isSuccess() && mHelper != null) {
				ArrayList<String> skuTitle = new ArrayList<String>();
				ArrayList<String> skuPrice = new ArrayList<String>();

				Log.d(TAG, "Got iaps!");
				for (int i = 0; i < SKU_ITEMS.size(); i++) {
					String sku = SKU_ITEMS.get(i);
					// A SKU without details is skipped in both lists, so they stay parallel; if
					// pack3 is missing, index 2 in both lists means pack4.
					if (inventory.getSkuDetails(sku) != null) {
						Log.d(TAG, "SKU = " + sku);
						Log.d(TAG,
								"SKU " + sku + "= "
										+ inventory.getSkuDetails(sku));
						
						skuTitle.add(inventory.getSkuDetails(sku).getTitle());
						skuPrice.add(inventory.getSkuDetails(sku).getPrice());
					} else {
						Log.d(TAG, "SKU RETURNED NULL " + sku);
					}
				}
				// Nothing is sent when no SKU had details, while a failed query or a disposed
				// helper sends code 8 with an empty string.
				if (skuTitle.size() > 0) {
					SIGRaMatSlot.mainActivity60.nativeCall60(6,new JSONArray(skuTitle).toString());
					SIGRaMatSlot.mainActivity60.nativeCall60(7, new JSONArray(skuPrice).toString());
				}
			} else {
				// handle failure
				SIGRaMatSlot.mainActivity60.nativeCall60(8,"");
			}
		}
	};
}
