/*
 * Parses the store's purchase JSON for its SKU and consumption token, throwing JSONException when
 * either is missing.
 */
package com.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reported it: its JSON and the store's signature of that JSON. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		// The raw text is kept because the signature covers these exact bytes, which
		// re-serializing the JSONObject need not reproduce.
		mOriginalJson = json;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
