/*
 * Reads the whole asset once, in the constructor, and copies five values into public fields.
 * Callers, tests included, read these fields and may overwrite them later.
 */
package com.wellaren.context;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read from assets/settings.json: the theme colours and the forum module with the
 * URL of its forum server.
 */
public class ConfigManager {

	public final Theme theme = new Theme();
	public final Forum forum = new Forum();

	public static class Theme {
		public String PrimaryBgColor;
		public String ActionBarBgColor;
	}

	public static class Forum {
		public long moduleId;
		public String url;
	}

	public ConfigManager(Context context) {
		try (InputStream in = context.getAssets().open("settings.json")) {
			// The \A delimiter makes next() return the entire stream as one token; an empty file
			// throws instead.
			JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			JSONObject themeSettings = settings.getJSONObject("theme");
			theme.PrimaryBgColor = themeSettings.getString("PrimaryBgColor");
			theme.ActionBarBgColor = themeSettings.getString("ActionBarBgColor");
			JSONObject forumSettings = settings.getJSONObject("forum");
			forum.moduleId = forumSettings.getLong("moduleId");
			forum.url = forumSettings.getString("url");
		} catch (Exception ex) {
			// Any missing key, wrong type or unreadable file ends here, so a bad settings.json
			// stops the app during ApplicationContext.onCreate.
			throw new IllegalStateException("assets/settings.json can't be read", ex);
		}
	}
}
