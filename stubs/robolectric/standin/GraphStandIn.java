/*
 * Stand-in for Facebook's Graph API servers (https://graph.facebook.com), answering in this process
 * through a URL handler, since the real servers can't be had here. Its state lives in memory and a
 * test or run seeds it: users and friendships, scores per app, app requests, feed posts and photos.
 * The access token tells who "me" is; a token without publish_actions cannot publish.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStandIn {
	private static final String CURRENT = "standin.graph";
	private static final String PUBLISH = "publish_actions";

	private final String appId;
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, Set<String>> friendsOf = new HashMap<>();
	private final Map<String, String> tokenUser = new HashMap<>();
	private final Map<String, Set<String>> tokenPermissions = new HashMap<>();
	private final Map<String, Set<String>> granted = new HashMap<>();
	/** Scores of this app's players, by user id. */
	public final Map<String, Integer> scores = new LinkedHashMap<>();
	/** App requests by "{request id}_{recipient id}"; removing one is the recipient acting on it. */
	public final Map<String, JSONObject> requests = new LinkedHashMap<>();
	public final List<JSONObject> feed = new ArrayList<>();
	public final List<JSONObject> photos = new ArrayList<>();
	private int nextId = 1000;

	private GraphStandIn(String appId) {
		this.appId = appId;
	}

	/**
	 * Makes a new, empty Graph for the app answer every https request of this JVM. The URL handler is
	 * set once and always asks the newest Graph.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized GraphStandIn install(String appId) {
		GraphStandIn graph = new GraphStandIn(appId);
		Function<URL, URLConnection> open = url -> graph.new Connection(url);
		boolean first = System.getProperties().put(CURRENT, open) == null;
		if (first) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) {
					return ((Function<URL, URLConnection>) System.getProperties().get(CURRENT)).apply(url);
				}
			});
		}
		return graph;
	}

	public synchronized void addUser(String id, String name, String... friendIds) {
		names.put(id, name);
		friendsOf.computeIfAbsent(id, k -> new HashSet<>());
		for (String friend : friendIds) {
			friendsOf.get(id).add(friend);
			friendsOf.computeIfAbsent(friend, k -> new HashSet<>()).add(id);
		}
	}

	/**
	 * Issues a token for a login of userId that granted these permissions; it carries every
	 * permission the user has granted this app so far.
	 */
	public synchronized String logIn(String userId, Collection<String> permissions) {
		if (!names.containsKey(userId)) {
			throw new IllegalArgumentException("no such user: " + userId);
		}
		Set<String> all = granted.computeIfAbsent(userId, k -> new HashSet<>());
		all.addAll(permissions);
		String token = "token" + (nextId++) + "_" + userId;
		tokenUser.put(token, userId);
		tokenPermissions.put(token, new HashSet<>(all));
		return token;
	}

	public synchronized Set<String> permissionsOf(String token) {
		return tokenPermissions.get(token);
	}

	/** Creates one app request per recipient and gives the request id. */
	public synchronized String sendRequest(String fromId, List<String> to, String message, String data,
			String actionType, String objectId) throws JSONException {
		String requestId = String.valueOf(nextId++);
		for (String recipient : to) {
			// Every request gets the same fixed created_time, where the real Graph gives the time
			// the request was made.
			JSONObject request = new JSONObject()
					.put("id", requestId + "_" + recipient)
					.put("application", new JSONObject().put("id", appId))
					.put("from", user(fromId))
					.put("to", user(recipient))
					.put("message", message)
					.put("data", data)
					.put("created_time", "2026-01-01T00:00:00+0000");
			if (actionType != null) {
				request.put("action_type", actionType.toLowerCase());
			}
			if (objectId != null) {
				request.put("object", new JSONObject().put("id", objectId));
			}
			requests.put(requestId + "_" + recipient, request);
		}
		return requestId;
	}

	private JSONObject user(String id) throws JSONException {
		return new JSONObject().put("id", id).put("name", names.get(id));
	}

	private static JSONObject error(int code, String type, String message) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	/** One Graph call; the answer is an HTTP status and a JSON text. */
	private synchronized Object[] call(String method, String path, Map<String, String> params) throws JSONException {
		path = path.replaceFirst("^/*(v\\d+\\.\\d+/)?", "");
		String[] parts = path.split("/");
		if (path.equals(appId) && "GET".equals(method)) {
			return new Object[] {200, new JSONObject().put("id", appId).toString()};
		}
		String me = tokenUser.get(params.get("access_token"));
		if (me == null) {
			return new Object[] {400, error(190, "OAuthException", "Invalid OAuth access token.").toString()};
		}
		boolean canPublish = tokenPermissions.get(params.get("access_token")).contains(PUBLISH);
		String node = "me".equals(parts[0]) ? me : parts[0];
		String edge = parts.length > 1 ? parts[1] : "";
		String key = method + " " + edge;
		if (names.containsKey(node) && !edge.isEmpty() && key.startsWith("POST") && !canPublish) {
			return new Object[] {403, error(200, "OAuthException", "(#200) Requires extended permission: " + PUBLISH).toString()};
		}
		if (names.containsKey(node)) {
			switch (key) {
				case "GET ":
					// A fields parameter is ignored here. The node always answers with id, name
					// and a first_name cut from the name's first word, where the real Graph
					// returns the fields asked for.
					return ok(user(node).put("first_name", names.get(node).split(" ")[0]));
				case "GET friends":
					JSONArray friends = new JSONArray();
					for (String friend : friendsOf.get(node)) {
						friends.put(user(friend));
					}
					return ok(new JSONObject().put("data", friends));
				case "GET permissions":
					JSONArray permissions = new JSONArray();
					// Only the token's own permissions are listed, each as granted; the real edge
					// also lists permissions the user declined, with status declined.
					for (String permission : tokenPermissions.get(params.get("access_token"))) {
						permissions.put(new JSONObject().put("permission", permission).put("status", "granted"));
					}
					return ok(new JSONObject().put("data", permissions));
				case "POST scores":
					if (!params.getOrDefault("score", "").matches("\\d+")) {
						return new Object[] {400, error(100, "OAuthException", "(#100) score must be a non-negative integer").toString()};
					}
					scores.put(node, Integer.parseInt(params.get("score")));
					return ok(new JSONObject().put("success", true));
				case "GET apprequests":
					JSONArray mine = new JSONArray();
					for (JSONObject request : requests.values()) {
						if (node.equals(request.getJSONObject("to").getString("id"))) {
							mine.put(request);
						}
					}
					return ok(new JSONObject().put("data", mine));
				case "POST feed":
				case "POST photos":
					JSONObject post = new JSONObject(params).put("id", node + "_" + (nextId++)).put("from", user(node));
					(edge.equals("feed") ? feed : photos).add(post);
					return ok(new JSONObject().put("id", post.getString("id")));
			}
		}
		if (path.equals(appId + "/scores") && "GET".equals(method)) {
			JSONArray data = new JSONArray();
			for (Map.Entry<String, Integer> score : scores.entrySet()) {
				if (score.getKey().equals(me) || friendsOf.get(me).contains(score.getKey())) {
					data.put(new JSONObject().put("score", score.getValue()).put("user", user(score.getKey()))
							.put("application", new JSONObject().put("id", appId)));
				}
			}
			return ok(new JSONObject().put("data", data));
		}
		if (requests.containsKey(path) && "GET".equals(method)) {
			return ok(requests.get(path));
		}
		if (requests.containsKey(path) && "DELETE".equals(method)) {
			requests.remove(path);
			return ok(new JSONObject().put("success", true));
		}
		return new Object[] {400, error(100, "GraphMethodException", "Unsupported " + method.toLowerCase()
				+ " request. Object with ID '" + path + "' does not exist").toString()};
	}

	private static Object[] ok(JSONObject body) {
		return new Object[] {200, body.toString()};
	}

	/** A batch: each entry a call of its own, answered in order. */
	private Object[] batch(String batch, String token) throws JSONException {
		JSONArray calls = new JSONArray(batch);
		JSONArray answers = new JSONArray();
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			String[] url = call.getString("relative_url").split("\\?", 2);
			Map<String, String> params = parseForm(url.length > 1 ? url[1] : "");
			params.putAll(parseForm(call.optString("body")));
			params.putIfAbsent("access_token", token);
			Object[] answer = call(call.getString("method"), url[0], params);
			answers.put(new JSONObject().put("code", answer[0]).put("body", answer[1]));
		}
		return new Object[] {200, answers.toString()};
	}

	/** A plain PNG of the asked size, in a colour of the user's own. */
	private static byte[] picture(String id, Map<String, String> params) throws IOException {
		// The picture edge answers with the image bytes themselves, a plain square in one colour
		// per id, where the real Graph serves the user's profile photo.
		int width = Integer.parseInt(params.getOrDefault("width", "50"));
		int height = Integer.parseInt(params.getOrDefault("height", "50"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	/** Form fields of a multipart body; a file part is kept as its size in bytes. */
	private static Map<String, String> parseMultipart(byte[] body, String boundary) {
		Map<String, String> params = new LinkedHashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find()) {
				continue;
			}
			String value = part.substring(split + 4).replaceFirst("\r\n$", "");
			boolean file = part.substring(0, split).contains("filename=");
			params.put(name.group(1), file ? value.length() + " bytes"
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/** An HTTP connection answered from memory when its answer is first read. */
	private class Connection extends HttpURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private int status;
		private byte[] answer;
		private String type = "application/json";

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() {
			connected = true;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public OutputStream getOutputStream() {
			return body;
		}

		private void answer() throws IOException {
			if (answer != null) {
				return;
			}
			// Any other host fails, since every https URL of the JVM opens through this handler.
			if (!"graph.facebook.com".equals(url.getHost())) {
				throw new IOException("no network here: " + url);
			}
			byte[] sent = body.toByteArray();
			if (sent.length > 0 && "gzip".equals(getRequestProperty("Content-Encoding"))) {
				sent = new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes();
			}
			Map<String, String> params = parseForm(url.getQuery() == null ? "" : url.getQuery());
			String contentType = String.valueOf(getRequestProperty("Content-Type"));
			params.putAll(contentType.contains("boundary=")
					? parseMultipart(sent, contentType.substring(contentType.indexOf("boundary=") + 9))
					: parseForm(new String(sent, StandardCharsets.UTF_8)));
			String path = url.getPath();
			try {
				Object[] result;
				if (path.endsWith("/picture")) {
					result = new Object[] {200, null};
					answer = picture(path.split("/")[path.split("/").length - 2], params);
					type = "image/png";
				} else if (params.containsKey("batch")) {
					result = batch(params.get("batch"), params.get("access_token"));
				} else {
					result = call(method, path, params);
				}
				status = (Integer) result[0];
				if (answer == null) {
					answer = ((String) result[1]).getBytes(StandardCharsets.UTF_8);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		@Override
		public int getResponseCode() throws IOException {
			answer();
			return status;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			answer();
			if (status >= 400) {
				throw new IOException("HTTP " + status);
			}
			return new ByteArrayInputStream(answer);
		}

		@Override
		public InputStream getErrorStream() {
			return status >= 400 ? new ByteArrayInputStream(answer) : null;
		}

		@Override
		public String getContentType() {
			return type;
		}

		@Override
		public String getHeaderField(String name) {
			return "Content-Type".equalsIgnoreCase(name) ? type : null;
		}
	}
}
