/*
 * Holds the per-module state that AccountRepository keeps one instance of for each module id.
 * loadConfig fills config, and signIn sets user or clears it. Every flag accessor answers false
 * while config is null, so a screen drawn before the config arrives treats each feature as off.
 */
package com.wellaren.model.forum;

/**
 * One forum module's session: the forum's settings as its server sends them, and the signed-in user
 * (null for a guest).
 */
public class AccountSession {

	public final long moduleId;
	public Config config;
	public User user;

	/** Flags are "1" (on) or "0" (off). */
	public static class Config {
		public String signUpEnabled;
		public String guestPeopleEnabled;
		public String guestSearchEnabled;
		public String messageEnabled;
		public String conversationEnabled;
		public String closed;
	}

	public static class User {
		public long userId;
		public String userName;
		public String avatarUrl;
	}

	public AccountSession(long moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Depends on the user alone, which signIn sets to null after a refusal or when no credentials
	 * are held.
	 */
	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isMessageEnabled() {
		// Only the exact string "1" counts as on; any other value, null included, is off.
		return config != null && "1".equals(config.messageEnabled);
	}

	public boolean isConversationEnabled() {
		return config != null && "1".equals(config.conversationEnabled);
	}

	public boolean isClosed() {
		return config != null && "1".equals(config.closed);
	}

	public boolean isGuestSearchEnabled() {
		return config != null && "1".equals(config.guestSearchEnabled);
	}
}
