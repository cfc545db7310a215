/*
 * Stand-in for Facebook's login screen: answers the login that LoginManager started as the user
 * would, logging in a user of the Graph stand-in, or canceling. It sits in the SDK's package to
 * read the login request and build the login result.
 */
package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.shadows.ShadowActivity;

import standin.GraphStandIn;

public class LoginScreenStandIn {
	/** userId logs in and grants what was asked for, less the permissions declined. */
	public static void logIn(Activity activity, GraphStandIn graph, String userId, String... declined) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		LoginClient.Request request = started.intent.getParcelableExtra("request");
		Set<String> permissions = new HashSet<String>(request.getPermissions());
		permissions.removeAll(Arrays.asList(declined));
		String token = graph.logIn(userId, permissions);
		AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId,
				graph.permissionsOf(token), Arrays.asList(declined), AccessTokenSource.WEB_VIEW,
				new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date());
		Intent data = new Intent();
		data.putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	public static void cancel(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
	}
}
