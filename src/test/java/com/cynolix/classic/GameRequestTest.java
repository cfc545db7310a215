/*
 * Tests game requests: invites, the action list, the sender's pending entries, and a receiver
 * handling requests opened from a link. Pending entries are read from the "pendingRequests" shared
 * preference as JSON objects joined by "|". Each handler list has one Runnable per request type, 0
 * to 3. Its label is side plus type, so "receiver2" means the receiver handler for type 2 ran.
 */
package com.cynolix.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.login.LoginScreenStandIn;
import com.jalrotra.fblib.FBManager;
import com.jalrotra.fblib.FBPreferences;
import com.jalrotra.fblib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import standin.FacebookStandIn;

public class GameRequestTest extends Stage {
	private ArrayList<Runnable> handlers(String side) {
		ArrayList<Runnable> handlers = new ArrayList<Runnable>();
		for (int type = 0; type < 4; type++) {
			handlers.add(mark(side + type));
		}
		return handlers;
	}

	/** The pending entries saved for the sender, as request id, recipient, type and object id. */
	private String pending() throws Exception {
		// A missing key reads as "". The empty check avoids splitting "" into a single empty entry
		// that would not parse, and the pipe is escaped because split takes a regex.
		String saved = FBPreferences.getSharepreferences(activity).getString("pendingRequests", "");
		StringBuilder entries = new StringBuilder();
		for (String entry : saved.isEmpty() ? new String[0] : saved.split("\\|")) {
			JSONObject item = new JSONObject(entry);
			// Each entry becomes "request>recipient:type" followed by its object id, if any. For
			// example, "55>2:0" is an invite to "2" with no object id.
			entries.append(item.getString("request_id")).append('>').append(item.getString("id")).append(':')
					.append(item.getInt("type")).append(item.optString("object_id")).append(' ');
		}
		return entries.toString().trim();
	}

	@Test
	public void inviteSavesOneEntryPerFriend() throws Exception {
		FBManager fb = loggedIn();
		fb.inviteFriends("slogan", "icon", "link", null, null, null, null);
		// Answering the dialog with no recipients must save nothing.
		FacebookStandIn.answerRequestDialog(activity, graph);
		settle();
		assertEquals("", pending());
		fb.inviteFriends("slogan", "icon", "link", null, null, null, null);
		FacebookStandIn.answerRequestDialog(activity, graph, "2", "3");
		settle();
		// Graph keys look like "requestId_recipient"; the part before "_" is the request id shared
		// by all recipients.
		String id = graph.requests.values().iterator().next().getString("id").split("_")[0];
		// One entry per friend, both of type 0 and with the same request id.
		assertEquals(id + ">2:0 " + id + ">3:0", pending());
		assertEquals("Please come play with me!", graph.requests.get(id + "_3").getString("message"));
	}

	@Test
	public void inviteLoggedOutLogsInFirst() throws Exception {
		FBManager fb = start(null);
		fb.inviteFriends("slogan", "icon", "link", null, null, null, null);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		FacebookStandIn.answerRequestDialog(activity, graph, "2");
		settle();
		assertTrue(pending().endsWith(">2:0"));
	}

	@Test
	public void actionListSendsEachKind() throws Exception {
		FBManager fb = loggedIn();
		FrameLayout container = container();
		fb.showActionList(container);
		ViewGroup rows = container.findViewById(R.id.actionListContainer);
		assertEquals(Arrays.asList("sendInvite", "ask for a gift", "send a gift", "sendTurn"), FacebookTest.texts(rows));
		for (int i = 0; i < 4; i++) {
			((ViewGroup) rows.getChildAt(i)).getChildAt(0).performClick();
			FacebookStandIn.answerRequestDialog(activity, graph, "2");
			settle();
		}
		// Types 0 and 3 carry no object id. Types 1 and 2 have one written after the type digit.
		assertTrue(pending().matches("\\d+>2:0 \\d+>2:1661814713923100 \\d+>2:2661814713923100 \\d+>2:3"));
		assertEquals("askfor", graph.requests.values().toArray(new JSONObject[0])[1].getString("action_type"));
		container.findViewById(R.id.close_button3).performClick();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void senderLearnsWhichRequestsWereActedOn() throws Exception {
		FBManager fb = loggedIn();
		fb.inviteFriends("slogan", "icon", "link", null, null, null, null);
		FacebookStandIn.answerRequestDialog(activity, graph, "2", "3");
		settle();
		String id = graph.requests.values().iterator().next().getString("id").split("_")[0];
		// Deleting the request to "2" from the graph makes it look acted on when the sender next
		// resumes.
		graph.requests.remove(id + "_2");

		// A fresh manager with no link. On resume it checks the sender's pending entries against
		// the graph.
		fb = create(null);
		fb.setHandleonSender(handlers("sender"));
		resume();
		assertEquals("[sender0]", events.toString());
		assertEquals(Arrays.asList("from Bob Friend"), fb.getAcceptedInvitations());
		// Only the entry whose request still exists stays pending.
		assertEquals(id + ">3:0", pending());
	}

	/** Player "1" was sent a gift by "2" and opens the game from its link: the request is fetched. */
	private FBManager openedFromGiftLink() throws Exception {
		loggedIn();
		// Sends a request from "2" to "1". Its id goes into the request_ids parameter of the
		// launch link.
		String id = graph.sendRequest("2", Arrays.asList("1"), "Take this", "2", "SEND", "661814713923100");
		FBManager fb = create(Uri.parse("https://apps.example.com/game?request_ids=" + id));
		fb.setHandleonReceiver(handlers("receiver"));
		resume();
		return fb;
	}

	@Test
	public void receiverProcessesRequestFromLink() throws Exception {
		FBManager fb = openedFromGiftLink();
		String id = graph.requests.keySet().iterator().next();
		// Each message is the request id, sender name, two data fields and the message, joined by
		// newlines.
		assertEquals(Arrays.asList(id + "\nBob Friend\n2\nTake this\n2"), fb.getMessagesFromRequests());
		// Handling the request needs the login that is answered here. Afterwards the type 2
		// receiver handler runs, the request is deleted and the message list is empty.
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[receiver2]", events.toString());
		assertTrue(graph.requests.isEmpty());
		assertTrue(fb.getMessagesFromRequests().isEmpty());
	}

	@Test
	public void infoConnectFetchesRequestFromLink() throws Exception {
		String id = graph.sendRequest("2", Arrays.asList("1"), "Take this", "2", "SEND", "661814713923100");
		FBManager fb = create(Uri.parse("https://apps.example.com/game?request_ids=" + id));
		fb.setHandleonReceiver(handlers("receiver"));
		resume();
		// The login shown on resume is cancelled. A normal login and connectToFace with
		// GET_INFO_TYPE follow, and the request is handled only once, after the last login.
		LoginScreenStandIn.cancel(activity);
		fb.login(null, null, null, null);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		fb.connectToFace(null, null, null, null, FBManager.GET_INFO_TYPE);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[receiver2]", events.toString());
		assertTrue(graph.requests.isEmpty());
	}

	@Test
	public void processingScreenAcceptsRequest() throws Exception {
		FBManager fb = openedFromGiftLink();
		// Cancelling the login keeps the request waiting for the processing screen.
		LoginScreenStandIn.cancel(activity);
		FrameLayout container = container();
		fb.showProcessingRequests(container);
		ViewGroup rows = container.findViewById(R.id.requestListContainer);
		assertEquals(Arrays.asList("Take this", "From: Bob Friend", "Accept"), FacebookTest.texts(rows));
		accept(rows);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[receiver2]", events.toString());
		assertTrue(graph.requests.isEmpty());
		assertEquals(0, rows.getChildCount());
	}

	@Test
	public void failedDeleteKeepsTheRow() throws Exception {
		FBManager fb = openedFromGiftLink();
		LoginScreenStandIn.cancel(activity);
		// With the graph empty, deleting the request fails, so no handler runs and the row stays.
		graph.requests.clear();
		FrameLayout container = container();
		fb.showProcessingRequests(container);
		ViewGroup rows = container.findViewById(R.id.requestListContainer);
		accept(rows);
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[]", events.toString());
		assertEquals(1, rows.getChildCount());
	}

	private static void accept(ViewGroup rows) {
		// A row's second child holds its texts; the third of those is the Accept button.
		ViewGroup texts = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
		texts.getChildAt(2).performClick();
	}

	@Test
	public void processRequestsRunsEachDone() throws Exception {
		FBManager fb = openedFromGiftLink();
		LoginScreenStandIn.cancel(activity);
		String id = graph.requests.keySet().iterator().next();
		// The done Runnable must run after the type 2 receiver handler.
		fb.processRequests(new ArrayList<Runnable>(Arrays.asList(mark("done"))), new ArrayList<String>(Arrays.asList(id)));
		LoginScreenStandIn.logIn(activity, graph, "1");
		settle();
		assertEquals("[receiver2, done]", events.toString());
		assertTrue(graph.requests.isEmpty());
	}
}
