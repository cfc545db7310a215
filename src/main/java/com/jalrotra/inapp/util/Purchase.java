/*
 * Reads the product id, developer payload and token from a purchase's JSON. optString turns any
 * missing field into an empty string, and JSON that cannot be parsed throws JSONException.
 */
package com.jalrotra.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON that the billing service signed.
 */
public class Purchase {
	private String sku;
	private String developerPayload;
	private String token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		// "token" is used when present, otherwise "purchaseToken". If both are missing, the token
		// is an empty string.
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	String getToken() {
		return token;
	}
}
