// STAND-IN for an outside server or service the app cannot reach here (README, "Stand-in server").
package kr.ac.zenbebex.kulhouse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * STAND-IN push server (the app's pushServerURL, context /push/), which can't be had here. Every
 * request is a POST of a JSON object naming the device by appId and did. It keeps the
 * registrations, the feedback, the push agreements and the topic subscriptions, and answers from
 * them:
 * registration (needs deviceToken, did and appId; answers the registration kept),
 * customData (the device's registration), feedback (answers {feedbackCount}), agree (answers the
 * agreement kept), topics, subscribe and unsubscribe (need topic; answer {topics:[...]}).
 * A device that is not registered gets 404; a missing field 400. Each request is printed.
 */
public final class PushHandler implements HttpHandler {

	private final Map<String, String> registrations = new HashMap<>();
	private final Map<String, List<String>> feedback = new HashMap<>();
	private final Map<String, String> agreements = new HashMap<>();
	private final Map<String, TreeSet<String>> topics = new HashMap<>();

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		System.out.println("RECEIVED " + exchange.getRequestMethod() + " " + path + " " + body);
		String action = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> fields = members(body);
		if (fields == null || !"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 400, "{\"error\":\"a POST of a JSON object is expected\"}");
			return;
		}
		String device = text(fields.get("appId")) + "/" + text(fields.get("did"));
		if (action.equals("registration")) {
			if (text(fields.get("deviceToken")).isEmpty() || text(fields.get("did")).isEmpty() || text(fields.get("appId")).isEmpty()) {
				send(exchange, 400, "{\"error\":\"deviceToken, did and appId are required\"}");
				return;
			}
			registrations.put(device, body);
			send(exchange, 200, body);
			return;
		}
		if (!registrations.containsKey(device)) {
			send(exchange, 404, "{\"error\":\"device not registered: " + device.replace("\"", "") + "\"}");
			return;
		}
		String topic = text(fields.get("topic"));
		switch (action) {
		case "customData":
			send(exchange, 200, registrations.get(device));
			break;
		case "feedback":
			feedback.computeIfAbsent(device, key -> new ArrayList<>()).add(body);
			send(exchange, 200, "{\"feedbackCount\":" + feedback.get(device).size() + "}");
			break;
		case "agree":
			agreements.put(device, body);
			send(exchange, 200, body);
			break;
		case "subscribe":
		case "unsubscribe":
			if (topic.isEmpty()) {
				send(exchange, 400, "{\"error\":\"topic is required\"}");
				return;
			}
			if (action.equals("subscribe")) {
				topics.computeIfAbsent(device, key -> new TreeSet<>()).add(topic);
			} else {
				topics.computeIfAbsent(device, key -> new TreeSet<>()).remove(topic);
			}
			// fall through: answers the device's topics
		case "topics":
			StringBuilder list = new StringBuilder("{\"topics\":[");
			for (String name : topics.getOrDefault(device, new TreeSet<>())) {
				list.append(list.charAt(list.length() - 1) == '[' ? "" : ",").append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			send(exchange, 200, list.append("]}").toString());
			break;
		default:
			send(exchange, 404, "{\"error\":\"unknown: " + action + "\"}");
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The top-level members of a JSON object, each value as its JSON text; null if not an object. */
	static Map<String, String> members(String json) {
		String s = json.trim();
		if (!s.startsWith("{") || !s.endsWith("}")) return null;
		Map<String, String> members = new LinkedHashMap<>();
		int depth = 0, start = 1;
		boolean quoted = false;
		String key = null;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if ((c == '}' || c == ']') && depth > 0) {
				depth--;
			} else if (depth == 0 && c == ':' && key == null) {
				key = text(s.substring(start, i).trim());
				start = i + 1;
			} else if (depth == 0 && (c == ',' || i == s.length() - 1)) {
				if (key != null) members.put(key, s.substring(start, i).trim());
				key = null;
				start = i + 1;
			}
		}
		return members;
	}

	/** A JSON string's text (or another value's JSON text); "" for none. */
	static String text(String value) {
		if (value == null) return "";
		if (!value.startsWith("\"")) return value;
		StringBuilder out = new StringBuilder();
		for (int i = 1; i < value.length() - 1; i++) {
			char c = value.charAt(i);
			out.append(c == '\\' ? value.charAt(++i) : c);
		}
		return out.toString();
	}
}
