/*
 * Base for the MainActivity tests. Before each test it resets the Facebook SDK and seeds an
 * in-memory Graph with player 1 and friends 2 and 3. Tests then drive the activity lifecycle
 * through create, resume or start. They call settle so that queued SDK and billing work reports
 * back before any assertion.
 */
package com.cynolix.classic;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.facebook.login.LoginScreenStandIn;
import com.jalrotra.fblib.FBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FacebookStandIn;
import standin.GraphStandIn;

/** Wires the stand-ins and starts MainActivity the way Android does; callbacks record their names. */
@RunWith(RobolectricTestRunner.class)
public abstract class Stage {
	protected GraphStandIn graph;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	/**
	 * Callback names from mark, in the order they ran, so a test can compare toString with a value
	 * such as "[start, cancel]".
	 */
	protected final List<String> events = new ArrayList<String>();

	@Before
	public void wire() throws Exception {
		graph = FacebookStandIn.wire(RuntimeEnvironment.getApplication());
		// addUser links friends both ways, so users 2 and 3 need not list 1.
		graph.addUser("1", "Ann Player", "2", "3");
		graph.addUser("2", "Bob Friend");
		graph.addUser("3", "Cy Friend");
	}

	/** A new MainActivity, opened from link (null for the launcher), created but not yet shown. */
	protected FBManager create(Uri link) {
		// A second create in one test tears the earlier activity down first, so only one
		// MainActivity is live.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// A null link gives an intent with no data, as a start from the launcher would.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).create();
		activity = controller.get();
		return activity.fbManager;
	}

	protected FBManager resume() {
		controller.start().resume();
		// Resuming can queue SDK or billing work; settling first means fbManager is read after
		// that work has reported back.
		settle();
		return activity.fbManager;
	}

	protected FBManager start(Uri link) {
		create(link);
		return resume();
	}

	/** MainActivity started, with the seeded player "1" logged in through the login screen. */
	protected FBManager loggedIn() {
		FBManager fb = start(null);
		// The callbacks are not needed here; the login is started only so that LoginScreenStandIn
		// finds a login request to answer.
		fb.login(null, null, null, null);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		return fb;
	}

	protected Runnable mark(final String name) {
		return new Runnable() {
			public void run() {
				events.add(name);
			}
		};
	}

	protected static void settle() {
		try {
			// The InterruptedException is rethrown as an AssertionError, so tests need not declare
			// it.
			FacebookStandIn.settle();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected FrameLayout container() {
		// Gives a test a fresh, empty content view of the activity to attach views to.
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		return container;
	}
}
