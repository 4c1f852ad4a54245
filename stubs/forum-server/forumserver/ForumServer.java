/*
 * Stand-in for the forum's server, which can't be had here: a small HTTP server on loopback, written
 * from the calls of the app's AccountRepository. It answers .../config, .../signin, .../signout and
 * .../statistics with the JSON envelope {"success": ..., "message": ..., "data": {...}}, from its data
 * file (a properties file: the forum's settings, members and threads), read anew on every request.
 * A cookie keeps each client's session. Start it with:
 *   java stubs/forum-server/forumserver/ForumServer.java 8642 stubs/forum-server/forum.properties
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {

	private final HttpServer server;
	private final Path dataFile;
	/** Open sessions: cookie token to the signed-in member's name, "" for a guest. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	public ForumServer(int port, Path dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new ForumServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Forum server stand-in on http://localhost:" + args[0] + "/ with " + args[1]);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			data.load(in);
		}
		String token = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : cookie == null ? new String[0] : cookie.split(";\\s*"))
			if (part.startsWith("session="))
				token = part.substring("session=".length());
		if (token == null || !sessions.containsKey(token)) {
			token = UUID.randomUUID().toString();
			sessions.put(token, "");
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
		}

		String path = exchange.getRequestURI().getPath();
		String answer;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "config":
				Map<String, Object> settings = new LinkedHashMap<>();
				for (String key : data.stringPropertyNames())
					if (!key.contains("."))
						settings.put(key, data.getProperty(key));
				answer = success(settings);
				break;
			case "signin":
				Map<String, String> form = new HashMap<>();
				try (InputStream in = exchange.getRequestBody()) {
					for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
						String[] nameValue = pair.split("=", 2);
						if (nameValue.length == 2)
							form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
					}
				}
				answer = failure("Wrong user name or password.");
				for (String key : data.stringPropertyNames()) {
					String[] member = data.getProperty(key).split(",", -1);
					if (key.startsWith("member.") && member[0].equals(form.get("userName"))
							&& member[1].equals(form.get("password"))) {
						sessions.put(token, member[0]);
						Map<String, Object> user = new LinkedHashMap<>();
						user.put("userId", Long.parseLong(key.substring("member.".length())));
						user.put("userName", member[0]);
						user.put("avatarUrl", member[2]);
						answer = success(user);
					}
				}
				break;
			case "signout":
				sessions.remove(token);
				answer = success(null);
				break;
			case "statistics":
				answer = "1".equals(data.getProperty("closed")) ? failure("The forum is closed.") : success(statistics(data));
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Counted from the data file and the open sessions. */
	private Map<String, Object> statistics(Properties data) {
		long threads = 0, posts = 0, members = 0;
		Set<String> memberNames = new HashSet<>(), authors = new HashSet<>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("member.")) {
				members++;
				memberNames.add(data.getProperty(key).split(",", -1)[0]);
			} else if (key.startsWith("thread.")) {
				threads++;
				for (String author : data.getProperty(key).split(",")) {
					posts++;
					authors.add(author.trim());
				}
			}
		}
		authors.retainAll(memberNames);
		Map<String, Object> statistics = new LinkedHashMap<>();
		statistics.put("totalThreads", threads);
		statistics.put("totalPosts", posts);
		statistics.put("totalMembers", members);
		statistics.put("activeMembers", (long) authors.size());
		statistics.put("totalOnline", (long) sessions.size());
		statistics.put("guestOnline", sessions.values().stream().filter(String::isEmpty).count());
		return statistics;
	}

	private static String success(Map<String, Object> data) {
		return "{\"success\":true" + (data == null ? "" : ",\"data\":" + json(data)) + "}";
	}

	private static String failure(String message) {
		return "{\"success\":false,\"message\":" + quote(message) + "}";
	}

	private static String json(Map<String, Object> object) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			Object value = entry.getValue();
			json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':')
					.append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
