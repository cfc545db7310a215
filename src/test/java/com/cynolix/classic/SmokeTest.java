package com.cynolix.classic;

import static org.junit.Assert.assertEquals;

import com.facebook.login.LoginScreenStandIn;

import org.junit.Test;

public class SmokeTest extends Stage {
	@Test
	public void login() {
		start(null);
		activity.fbManager.login(mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete]", events.toString());
		assertEquals("1", activity.fbManager.getUserId());
		System.out.println("FRIENDS " + activity.fbManager.getFriends().keySet() + " " + activity.fbManager.getFriendsUid());
	}
}
