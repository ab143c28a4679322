/*
 * Keeps SKU details in a HashMap by SKU: a repeated SKU replaces the earlier entry, and an SKU the
 * store never returned gives null.
 */
package com.iap.util;

import java.util.HashMap;
import java.util.Map;

/** The catalog items that a query found, by SKU. */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
