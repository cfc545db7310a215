/*
 * Fixed permission-name lists; Arrays.asList makes them fixed-size, so add or remove throws,
 * though set still changes an element.
 */
package com.jalrotra.fblib;

import java.util.Arrays;
import java.util.Collection;

public class FBPermission {
	public final static Collection<String> PERMISSIONS_FRIENDS = Arrays.asList("user_friends");
	public final static Collection<String> PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");
	public final static Collection<String> PERMISSIONS_BASIC = Arrays.asList("email",
			                                          "public_profile", "user_friends");
	public final static Collection<String> PERMISSIONS_TOTAL = Arrays.asList("email",
					                                          "public_profile", "publish_actions");
}
