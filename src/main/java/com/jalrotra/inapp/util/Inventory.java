package com.jalrotra.inapp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the billing service reports as owned, by SKU.
 */
public class Inventory {
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// One purchase is kept per SKU. A later one with the same SKU replaces it.
		purchases.put(purchase.getSku(), purchase);
	}
}
