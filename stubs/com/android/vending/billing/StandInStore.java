// Stand-in for the app store's billing service: "inapp" items only, from the catalog that whoever
// installs it hands in. It answers unpaid unless a test calls setPaid(true), and it holds no key,
// so the signature it gives a purchase verifies with no key of the app.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
	private static StandInStore installed;
	private final Context context;
	private final Map<String, String[]> catalog;
	private final Set<String> sold = Collections.synchronizedSet(new HashSet<>());
	private boolean paid;

	/** catalog maps each SKU to its title and price. */
	public StandInStore(Context context, Map<String, String[]> catalog) {
		this.context = context;
		this.catalog = catalog;
		installed = this;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = catalog.get(sku);
			if (item != null)
				details.add(new JSONObject(Map.of("productId", sku, "title", item[0], "price", item[1])).toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalog.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return sold.remove(purchaseToken) ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The store's purchase screen: it answers at once, cancelled unless the store is paid. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (!installed.paid) {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
			} else {
				String token = UUID.randomUUID().toString();
				installed.sold.add(token);
				String data = new JSONObject(Map.of("productId", getIntent().getStringExtra("sku"), "purchaseToken", token)).toString();
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
						.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", ""));
			}
			finish();
		}
	}
}
