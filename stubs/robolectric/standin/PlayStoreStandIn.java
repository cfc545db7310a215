/*
 * Stand-in for the Play Store's in-app billing service (v3) under Robolectric: a service that
 * resolves and binds for the billing intent, owning nothing, whose buy screen comes back canceled.
 * Only a test's own call makes it report an owned item or a paid purchase, and it cannot sign
 * either, so the app's signature check refuses them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String NO_SIGNATURE = "";

	private final Application app;
	/** Owned purchases by SKU, as purchase JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	public final List<String> consumed = new ArrayList<String>();
	private boolean payNext;
	private String buyingSku;
	private String buyingPayload;
	private int nextOrder = 1;

	private PlayStoreStandIn(Application app) {
		this.app = app;
	}

	public static PlayStoreStandIn wire(Application app) {
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), name, store);
		return store;
	}

	/** A test's call: the player owns sku, bought earlier with this payload. */
	public void own(String sku, String payload) throws JSONException {
		owned.put(sku, purchase(sku, payload));
	}

	/** A test's call: the next buy screen is paid for instead of canceled. */
	public void payNextPurchase() {
		payNext = true;
	}

	private String purchase(String sku, String payload) throws JSONException {
		int order = nextOrder++;
		return new JSONObject().put("orderId", "GPA.0000-" + order).put("packageName", app.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", "token-" + order).toString();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		buyingSku = sku;
		buyingPayload = developerPayload;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// Type and continuationToken are ignored: every owned item comes in one page, with no
		// continuation token.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < owned.size(); i++) {
			signatures.add(NO_SIGNATURE);
		}
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> item : owned.entrySet()) {
			if (item.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				consumed.add(item.getKey());
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The buy screen that activity started answers it: canceled, or paid if a test asked for it. */
	public void answerBuyScreen(Activity activity) throws JSONException {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Intent data = new Intent();
		if (!payNext) {
			shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
			return;
		}
		payNext = false;
		String purchase = purchase(buyingSku, buyingPayload);
		owned.put(buyingSku, purchase);
		data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", NO_SIGNATURE);
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
	}
}
