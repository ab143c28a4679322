/*
 * Parses one catalog entry from the store's JSON: productId is required (JSONException otherwise),
 * while title and price default to an empty string when absent. Inventory keys entries by the
 * package-private SKU getter.
 */
package com.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One item of the store's catalog, as getSkuDetails describes it in JSON. */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mJson = json;
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails " + mJson;
	}
}
