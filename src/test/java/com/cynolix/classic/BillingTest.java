/*
 * Tests in-app billing through the activity's InAppMain, with a PlayStoreStandIn wired to the
 * application. The cases are setup with an empty inventory, a buy screen answered without payment,
 * and purchases whose signatures fail verification. Results are checked through the ordered events
 * list, the captured log messages and the latest toast.
 */
package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.PlayStoreStandIn;

public class BillingTest extends Stage {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own wired
	 * store.
	 */
	private final PlayStoreStandIn store = PlayStoreStandIn.wire(RuntimeEnvironment.getApplication());

	/**
	 * Joins every captured log message, one per line, so a test can search them with contains.
	 */
	private String log() {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	@Test
	public void setsUpAndQueriesInventoryWithNothingOwned() {
		start(null);
		assertTrue(log().contains("In-app Billing is set up OK"));
		assertTrue(log().contains("Inventory refresh successful"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidBuyReportsError() throws Exception {
		start(null);
		activity.inAppMain.onBuyCoin("coin_100", mark("start"), mark("error"), mark("success"));
		store.answerBuyScreen(activity);
		settle();
		assertEquals("[start, error]", events.toString());
		assertTrue(log().contains("User canceled"));
	}

	@Test
	public void unsignedPurchasesAreRefused() throws Exception {
		// A coin is owned before start. The startup inventory query must then fail verification
		// and say so in a toast.
		store.own("coin_100", payload());
		start(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("verification failed"));
		store.payNextPurchase();
		activity.inAppMain.onBuyCoin("coin_500", mark("start"), mark("error"), mark("success"));
		store.answerBuyScreen(activity);
		settle();
		assertEquals("[start, error]", events.toString());
		assertTrue(log().contains("Signature verification failed"));
		// A refused purchase is never consumed and no reward toast is shown, so the player gains
		// nothing.
		assertTrue(store.consumed.isEmpty());
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Reward"));
	}

	private static String payload() {
		return RuntimeEnvironment.getApplication().getString(R.string.developer_payload);
	}
}
