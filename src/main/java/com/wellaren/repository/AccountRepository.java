/*
 * Keeps one AccountSession per module and fills it from the server. loadConfig sets the session's
 * config, signIn sets its user, and getStatistics returns counts without storing them. Every
 * request goes through call, which reuses the module's last cookie, parses the envelope and copies
 * its data into the public fields of the requested class. Credentials are shared by all modules
 * and must be set before signIn can send them.
 */
package com.wellaren.repository;

import com.wellaren.context.ConfigManager;
import com.wellaren.helper.AppLog;
import com.wellaren.model.forum.AccountSession;
import com.wellaren.model.forum.ForumStatistics;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and signs in to the forum module's server: plain HTTP to the URL in the settings, each answer a
 * JSON envelope {"success": ..., "message": ..., "data": {...}}. The server's session cookie carries
 * the sign-in to later calls.
 */
public class AccountRepository {

	public String userName;
	public String password;

	private final ConfigManager config;
	/**
	 * A plain HashMap, so every access goes through the synchronized getSession.
	 */
	private final Map<Long, AccountSession> sessions = new HashMap<Long, AccountSession>();
	/**
	 * Concurrent because calls run on background tasks; one cookie per module, replaced whenever a
	 * response sets a new one.
	 */
	private final Map<Long, String> cookies = new ConcurrentHashMap<Long, String>();

	public static class Result<T> {
		public boolean success;
		public T data;
		public String message;
	}

	public AccountRepository(ConfigManager config) {
		this.config = config;
	}

	public boolean hasCredentials() {
		return userName != null && password != null;
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/** One session per module, kept for the app's life. */
	public synchronized AccountSession getSession(long moduleId) {
		AccountSession session = sessions.get(moduleId);
		if (session == null) {
			session = new AccountSession(moduleId);
			sessions.put(moduleId, session);
		}
		return session;
	}

	public void loadConfig(long moduleId) throws Exception {
		// On failure the session keeps its earlier config, which may still be null.
		Result<AccountSession.Config> result = call(moduleId, "config", null, AccountSession.Config.class);
		if (result.success)
			getSession(moduleId).config = result.data;
	}

	/**
	 * Signs in with the held credentials; with none the session stays a guest. A refused sign-in
	 * leaves the user null and carries the server's message.
	 */
	public Result<AccountSession.User> signIn(long moduleId) throws Exception {
		// Starts as a failed, empty result, which is returned unchanged when no credentials are
		// held.
		Result<AccountSession.User> result = new Result<AccountSession.User>();
		if (hasCredentials()) {
			String form = "userName=" + URLEncoder.encode(userName, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");
			result = call(moduleId, "signin", form, AccountSession.User.class);
		}
		// Assigned even on refusal, so a failed sign-in also clears a previously signed-in user.
		getSession(moduleId).user = result.data;
		return result;
	}

	/** Returns whether the server signed the session out; never throws. */
	public boolean signOut(long moduleId) {
		try {
			// The empty form, rather than null, makes this a POST with an empty body.
			return call(moduleId, "signout", "", Object.class).success;
		} catch (Exception ex) {
			AppLog.log(ex);
			return false;
		}
	}

	public Result<ForumStatistics> getStatistics(long moduleId) throws Exception {
		return call(moduleId, "statistics", null, ForumStatistics.class);
	}

	/** GETs the action, or POSTs the form when there is one, and reads the envelope's data into a new type. */
	private <T> Result<T> call(long moduleId, String action, String form, Class<T> type) throws Exception {
		// The action follows a slash; for example, "signin" is requested at the settings URL plus
		// "/signin".
		HttpURLConnection connection = (HttpURLConnection) new URL(config.forum.url + "/" + action).openConnection();
		try {
			String cookie = cookies.get(moduleId);
			if (cookie != null)
				connection.setRequestProperty("Cookie", cookie);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			JSONObject envelope;
			// HttpURLConnection throws here on an error status, so such a response throws rather
			// than returning a failed result.
			try (InputStream in = connection.getInputStream()) {
				envelope = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookies.put(moduleId, setCookie.split(";", 2)[0]);

			Result<T> result = new Result<T>();
			// A missing success reads as false, and a missing message as null.
			result.success = envelope.optBoolean("success");
			result.message = envelope.optString("message", null);
			JSONObject data = envelope.optJSONObject("data");
			if (result.success && data != null) {
				// The type needs a public no-argument constructor; data stays null after a failure
				// or when there is no data object.
				result.data = type.getDeclaredConstructor().newInstance();
				for (Field field : type.getFields()) {
					// Only public fields with a matching non-null key are set, so any other field
					// keeps its default. String fields take getString and all other fields take
					// getLong.
					if (data.has(field.getName()) && !data.isNull(field.getName()))
						field.set(result.data, field.getType() == String.class ? data.getString(field.getName())
								: (Object) data.getLong(field.getName()));
				}
			}
			return result;
		} finally {
			connection.disconnect();
		}
	}
}
