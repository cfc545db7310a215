/*
 * Starts MainActivity from the launcher, checks it is the app's launch activity and holds both
 * managers, then cancels a Facebook login and expects exactly the start and cancel callbacks, in
 * that order.
 */
package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.login.LoginScreenStandIn;

import org.junit.Test;

public class MainActivityTest extends Stage {
	@Test
	public void startsAndHandsResultsToFacebook() {
		start(null);
		assertEquals(MainActivity.class.getName(), activity.getPackageManager()
				.getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
		assertNotNull(activity.fbManager);
		assertNotNull(activity.inAppMain);
		activity.fbManager.login(mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.cancel(activity);
		// The cancel result only reaches the callbacks once the main looper has run.
		settle();
		assertEquals("[start, cancel]", events.toString());
	}
}
