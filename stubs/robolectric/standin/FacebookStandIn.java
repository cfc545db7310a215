/*
 * Stand-in for the Facebook platform under Robolectric: wires the SDK into the host (the ads-id
 * service made unbindable, INTERNET granted, the SDK's singletons of an earlier run dropped, its
 * background work run on the main looper) with the Graph stand-in behind it, and answers the
 * game request dialog as the player would, with the recipients picked.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynolix.classic.R;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.AppCall;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity;

public class FacebookStandIn {
	public static GraphStandIn wire(Application app) throws ReflectiveOperationException {
		setStatic(FacebookSdk.class, "sdkInitialized", Boolean.FALSE);
		for (String singleton : new String[] {"com.facebook.AccessTokenManager", "com.facebook.ProfileManager",
				LoginManager.class.getName()}) {
			setStatic(Class.forName(singleton), "instance", null);
		}
		setStatic(AppCall.class, "currentPendingCall", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// SDK work then runs only while something idles the main looper, as settle does, never on
		// a thread of the SDK's own.
		FacebookSdk.setExecutor(new Handler(Looper.getMainLooper())::post);
		return GraphStandIn.install(app.getString(R.string.facebook_app_id));
	}

	/**
	 * Runs what the main looper holds until background work has reported back: at least 20 rounds,
	 * and more while a thread is still inside the app's code (the billing helper's work).
	 */
	public static void settle() throws InterruptedException {
		boolean busy;
		int round = 0;
		do {
			busy = appCodeRunningElsewhere();
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		} while (++round < 20 || busy && round < 2000);
	}

	private static boolean appCodeRunningElsewhere() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.jalrotra.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * The request dialog that activity started: the player picks recipients and sends, which
	 * creates the requests on the Graph; with no recipients the dialog is canceled.
	 */
	public static void answerRequestDialog(Activity activity, GraphStandIn graph, String... to) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (to.length == 0) {
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		Bundle asked = NativeProtocol.getMethodArgumentsFromIntent(started.intent).getBundle("params");
		Bundle sent = new Bundle();
		sent.putString("request", graph.sendRequest(AccessToken.getCurrentAccessToken().getUserId(), Arrays.asList(to),
				asked.getString("message"), asked.getString("data"), asked.getString("action_type"),
				asked.getString("object_id")));
		for (int i = 0; i < to.length; i++) {
			sent.putString("to[" + i + "]", to[i]);
		}
		Intent result = NativeProtocol.createProtocolResultIntent(started.intent, sent, null);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
	}
}
