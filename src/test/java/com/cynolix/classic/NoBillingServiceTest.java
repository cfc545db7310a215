package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NoBillingServiceTest extends Stage {
	@Test
	public void setupFailsCleanlyAndBuyingReportsError() {
		start(null);
		assertFalse(activity.isFinishing());
		activity.inAppMain.onBuyCoin("coin_100", mark("start"), mark("error"), mark("success"));
		settle();
		assertEquals("[start, error]", events.toString());
	}
}
