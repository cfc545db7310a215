/*
 * Wraps in-app billing for consumable coin packs. The constructor starts helper setup; on success
 * it queries owned items and consumes the known ones, running the Runnable at the matching index
 * of listRunnableSuccess. onBuyCoin records the SKU and callbacks and launches a purchase, and the
 * activity feeds the result back through onActivityResultForInApp. The purchase and consume
 * listeners then check the payload and SKU before posting onSuccess or onError to the UI thread.
 */
package com.jalrotra.inapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.jalrotra.inapp.util.IabHelper;
import com.jalrotra.inapp.util.IabResult;
import com.jalrotra.inapp.util.Inventory;
import com.jalrotra.inapp.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class InAppMain {
	
	/**
	 * Request code passed to launchPurchaseFlow with each purchase.
	 */
	private static int RC_REQUEST = 1991;
	private Activity act;
	private IabHelper mHelper;
	/**
	 * SKU of the purchase in progress; the listeners treat an empty value as an error because
	 * there is no SKU to match.
	 */
	private String nameCoin = "";
	
	private Runnable onSuccess;
	private Runnable onCancel;
	private Runnable onError;
	private Runnable onStart;
	private String keyPayload = "";
	private String base64 = "";
	
	/**
	 * Parallel lists: the SKU at index i pairs with the Runnable at index i, so both lists must
	 * have the same length and order.
	 */
	private ArrayList<String> listNameCoin = new ArrayList<String>();
	private ArrayList<Runnable> listRunnableSuccess = new ArrayList<Runnable>();
	
	/**
	 * Runs after a successful setup to consume owned items; a failed query only shows a toast.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				Toast.makeText(act, "" + result.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}

			ArrayList<Purchase> listPurchase = new ArrayList<Purchase>();

			for (int i = 0; i < listNameCoin.size(); i++) {
				String skuItem = listNameCoin.get(i);
				Purchase coinPurchase = inventory.getPurchase(skuItem);
				// Only listed SKUs whose payload matches are consumed; any other owned purchase is
				// left as it is.
				if (coinPurchase != null && verifyDeveloperPayload(coinPurchase)) {
					listPurchase.add(coinPurchase);
				}
			}
			if (listPurchase.size() > 0) {
				mHelper.consumeAsync(listPurchase, mConsumeMultiFinishedListener);
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) {
				runError();
				return;
			}

			if (nameCoin.equals("")) {
				runError();
				return;
			}

			if (result.isFailure()) {
				runError();
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				runError();
				return;
			}
			// A purchase for a different SKU is neither consumed nor reported, so no callback runs
			// for it.
			if (purchase.getSku().equals(nameCoin)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			if (mHelper == null) {
				runError();
				return;
			}
			// results and purchases are read at the same index, pairing each result with its
			// purchase; a failed consume runs no callback.
			for (int i = 0; i < results.size(); i++) {
				IabResult result = results.get(i);
				Purchase purchase = purchases.get(i);
				// only owned items were consumed, so look up the product by its SKU
				int index = listNameCoin.indexOf(purchase.getSku());

				if (result.isSuccess()) {
					if (index >= 0) {
						runSuccess(listRunnableSuccess.get(index));
					}
				}
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper == null) {
				runError();
				return;
			}

			if (nameCoin.equals("")) {
				runError();
				return;
			}

			// Example: buying "coin_100" reaches onSuccess only when the consumed purchase's SKU
			// is also "coin_100"; anything else runs onError.
			if (result.isSuccess() && purchase.getSku().equals(nameCoin)) {
				runSuccess();
			} else {
				runError();
				return;
			}
		}
	};
	
	public InAppMain(Activity act, ArrayList<String> listCoinBundle, ArrayList<Runnable> listRunnableSuccess, String base64, String keyPayload) {
		this.act = act;
		this.base64 = base64;
		listNameCoin = listCoinBundle;
		this.listRunnableSuccess = listRunnableSuccess;
		this.keyPayload = keyPayload;
		// Setup finishes asynchronously, and the inventory query follows only when it succeeds.
		initInApp();
	}
	
	private void initNameCoin(String nameCoin) {
		this.nameCoin = nameCoin;
	}
	
	private void initRunnable(Runnable onSuccess, Runnable onStarted, Runnable onError, Runnable onCancel) {
		this.onSuccess = onSuccess;
		this.onCancel = onCancel;
		this.onError = onError;
		this.onStart = onStarted;
	}
	
	/**
	 * Each callback is posted with runOnUiThread so it runs on the activity's main thread; a null
	 * Runnable is skipped.
	 */
	private void runSuccess() {
		if (onSuccess != null) {
			act.runOnUiThread(onSuccess);
		}
	}

	private void runSuccess(Runnable onSuccess) {
		if (onSuccess != null) {
			act.runOnUiThread(onSuccess);
		}
	}

	private void runStart() {
		if (onStart != null) {
			act.runOnUiThread(onStart);
		}
	}

	private void runCancel() {
		if (onCancel != null) {
			act.runOnUiThread(onCancel);
		}
	}

	private void runError() {
		if (onError != null) {
			act.runOnUiThread(onError);
		}
	}
	
	private void initInApp() {
		mHelper = new IabHelper(act, base64);
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		Log.d("In-App", "init in-app");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("In-App", "In-app Billing setup failed: " + result);
				} else {
					// Hooray, IAB is fully set up!
					Log.d("In-App", "In-app Billing is set up OK");
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (!(result.isSuccess() && mHelper != null)) {
					return;
				}
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	public void onBuyCoin(String coinName, Runnable onStarted, Runnable onError, Runnable onSuccess) {
		initNameCoin(coinName);
		// The cancel slot is set to null on each purchase.
		initRunnable(onSuccess, onStarted, onError, null);
		// Each call overwrites the previous SKU and callbacks, so the listeners serve only the
		// latest purchase.
		runStart();
		if (mHelper == null)
			runError();
		mHelper.launchPurchaseFlow(act, nameCoin, RC_REQUEST, mPurchaseFinishedListener, keyPayload);
	}
	
	/**
	 * Accepts a purchase only when its developer payload equals the keyPayload given to the
	 * constructor, which onBuyCoin also sends with every purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload.equals(keyPayload);
	}
	
	/**
	 * The owning activity forwards its onActivityResult here so the helper can process the
	 * purchase result; the return value tells whether the helper handled it.
	 */
	public boolean onActivityResultForInApp(int requestCode, int resultCode, Intent data) {
		 return  mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
