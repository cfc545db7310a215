/*
 * With no billing service bound for the app, MainActivity must still start and stay open after
 * billing setup fails. Buying a coin afterwards must report only start and then error.
 */
package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class NoBillingServiceTest extends Stage {
	@Test
	public void setupFailsCleanlyAndBuyingReportsError() {
		start(null);
		assertTrue(ShadowLog.getLogsForTag("In-App").get(1).msg.startsWith("In-app Billing setup failed"));
		assertFalse(activity.isFinishing());
		activity.inAppMain.onBuyCoin("coin_100", mark("start"), mark("error"), mark("success"));
		settle();
		assertEquals("[start, error]", events.toString());
	}
}
