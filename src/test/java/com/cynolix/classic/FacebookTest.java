/*
 * Tests FBManager in a running activity against a graph object. The tests cover login, logout with
 * token tracking, posting scores, the ordered scoreboard and its view, link and photo posts,
 * avatar loading and the key hash. Login screens are answered through LoginScreenStandIn. Each
 * callback label from mark appears in events in the order the assertions expect.
 */
package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginScreenStandIn;
import com.jalrotra.fblib.FBCommon;
import com.jalrotra.fblib.FBManager;
import com.jalrotra.fblib.FBPreferences;
import com.jalrotra.fblib.R;
import com.jalrotra.fblib.interfaces.IAccessTokenTracker;
import com.jalrotra.fblib.interfaces.MyProfileAvatar;
import com.jalrotra.fblib.interfaces.ScoreboardEntry;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookTest extends Stage {
	/** Every text shown under view, in order. */
	static List<String> texts(View view) {
		// Depth-first walk: a view's own text comes before its children's texts, so the order
		// follows the layout.
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof test in the loop condition means a plain view adds only its own text, if
		// any.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void loginFetchesPlayerAndFriends() {
		FBManager fb = start(null);
		// Only start and complete may be recorded: no error and no cancel.
		fb.login(mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete]", events.toString());
		assertTrue(fb.isLoggedin());
		assertEquals("1", fb.getUserId());
		assertEquals("1", FBCommon.getUIDs(activity));
		// Sets make the friend comparison ignore order.
		assertEquals(new HashSet<String>(Arrays.asList("2", "3")), new HashSet<String>(fb.getFriendsUid()));
		assertEquals("Bob Friend", fb.getFriends().get("2").getName());
		assertEquals("Cy Friend", fb.getFriends().get("3").getName());
	}

	@Test
	public void logoutAndTokenTracking() {
		FBManager fb = start(null);
		fb.setAccessTokenTracker(new IAccessTokenTracker() {
			public void onCurrentAccessTokenChanged(AccessToken old, AccessToken now) {
				// Records each token change as "old>new", with "none" for a null token.
				events.add((old == null ? "none" : old.getUserId()) + ">" + (now == null ? "none" : now.getUserId()));
			}
		});
		fb.login(null, null, null, null);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		String token = AccessToken.getCurrentAccessToken().getToken();
		fb.logout(mark("start"), mark("error"), mark("cancel"), mark("complete"));
		settle();
		// The expected order is: the tracker sees the login (none>1), then logout's start and
		// complete, then the tracker sees 1>none.
		assertEquals("[none>1, start, complete, 1>none]", events.toString());
		assertFalse(fb.isLoggedin());
		assertEquals(FBPreferences.logout, FBPreferences.getStatusAcc(activity));
		// No captured log message may contain the access token text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(token));
		}
	}

	@Test
	public void postScoreAsksForPublishThenStoresIt() {
		FBManager fb = loggedIn();
		fb.postScoreToFace(77, mark("start"), mark("error"), mark("cancel"), mark("complete"));
		// Posting a score brings up another login screen, which is answered here before the post
		// completes.
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete]", events.toString());
		assertEquals(77, (int) graph.scores.get("1"));

		// A score of -1 must end in error and leave the stored 77 unchanged.
		fb.postScoreToFace(-1, mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete, start, error]", events.toString());
		assertEquals(77, (int) graph.scores.get("1"));
	}

	@Test
	public void scoreboardHighestFirst() {
		// Scores 50, 90 and 70 must come back as ids 2, 3, 1: highest score first.
		graph.scores.put("1", 50);
		graph.scores.put("2", 90);
		graph.scores.put("3", 70);
		FBManager fb = loggedIn();
		fb.fetchScoreboard(mark("start"), mark("error"), mark("cancel"), mark("complete"));
		settle();
		assertEquals("[start, complete]", events.toString());
		List<String> ids = new ArrayList<String>();
		for (ScoreboardEntry entry : fb.getLeaderboard()) {
			ids.add(entry.getId());
		}
		assertEquals(Arrays.asList("2", "3", "1"), ids);

		FrameLayout container = container();
		fb.showLeaderboard(container);
		// Rows are numbered from 1, and each name is followed by its "Score: n" line.
		assertEquals(Arrays.asList("1. Bob Friend", "Score: 90", "2. Cy Friend", "Score: 70", "3. Ann Player", "Score: 50"),
				texts(container));
		// The close button must leave the container empty.
		container.findViewById(R.id.close_button).performClick();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void wallPostsLogInForPublishAndPostTheLink() throws Exception {
		FBManager fb = loggedIn();
		// The dialog post needs a login screen. The later postToWall completes without another
		// one.
		fb.postWallDialog("Title", "Described", "https://example.com/icon.png", "https://example.com/game",
				mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		fb.postToWall("Play Game", "Again", "More", "https://example.com/icon2.png", "https://example.com/game2",
				mark("start"), mark("error"), mark("cancel"), mark("complete"));
		settle();
		assertEquals("[start, complete, start, complete]", events.toString());
		// Feed entries keep posting order: entry 0 is the dialog post, entry 1 the postToWall
		// post.
		JSONObject post = graph.feed.get(0);
		assertEquals("Title", post.getString("name"));
		assertEquals("Described", post.getString("description"));
		assertEquals("https://example.com/game", post.getString("link"));
		assertEquals("https://example.com/icon.png", post.getString("picture"));
		assertEquals("More", graph.feed.get(1).getString("description"));
	}

	@Test
	public void photoPostEndsOnTheWall() throws Exception {
		FBManager fb = loggedIn();
		fb.postImageToWall(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888),
				mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete]", events.toString());
		assertEquals(1, graph.photos.size());
		// The stored photo must name player "1" as its sender.
		assertEquals("1", graph.photos.get(0).getJSONObject("from").getString("id"));

		// The stored status still says logged in, but the SDK holds no token.
		AccessToken.setCurrentAccessToken(null);
		settle();
		// The status is forced to login while no token exists, so the photo post must still show a
		// login screen and complete.
		FBPreferences.setStatusAcc(activity, FBPreferences.login);
		fb.postImageToWall(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888),
				mark("start"), mark("error"), mark("cancel"), mark("complete"));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[start, complete, start, complete]", events.toString());
		assertEquals(2, graph.photos.size());
	}

	@Test
	public void avatarShowsPlaceholderThenDownload() {
		start(null);
		// Avatar for user "2" at 64 by 32. It starts with a placeholder that is not at the
		// requested size.
		MyProfileAvatar avatar = new MyProfileAvatar(activity, "2", 64, 32);
		Bitmap placeholder = avatar.getBitMap();
		assertFalse(placeholder.getWidth() == 64 && placeholder.getHeight() == 32);
		settle();
		Bitmap downloaded = avatar.getBitMap();
		assertEquals(64, downloaded.getWidth());
		assertEquals(32, downloaded.getHeight());
		// The downloaded bitmap replaces the placeholder, which is recycled. dispose then recycles
		// the download and clears the bitmap.
		assertTrue(placeholder.isRecycled());
		avatar.dispose();
		assertNull(avatar.getBitMap());
		assertTrue(downloaded.isRecycled());
	}

	@Test
	public void keyHashOfSigningCertificate() throws Exception {
		FBManager fb = start(null);
		PackageManager pm = activity.getPackageManager();
		PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
		byte[] certificate = {1, 2, 3, 4};
		info.signatures = new Signature[] {new Signature(certificate)};
		shadowOf(pm).installPackage(info);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate);
		// The expected key hash is the base64 of the SHA-1 of the signature bytes, with a trailing
		// newline.
		assertEquals(Base64.getEncoder().encodeToString(sha1) + "\n", fb.getKeyHash());
		info.signatures = new Signature[0];
		shadowOf(pm).installPackage(info);
		// With no signatures, getKeyHash must return an empty string.
		assertEquals("", fb.getKeyHash());
	}
}
