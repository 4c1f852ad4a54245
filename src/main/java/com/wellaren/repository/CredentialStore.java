/*
 * Persists credentials in the private "forum_credentials" preferences, keyed by the session's
 * module id; for example, module 1 uses userName_1 and password_1.
 */
package com.wellaren.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.AccountSession;

/** The forum credentials that the sign-in screen stored, per module; null clears one. */
public class CredentialStore {

	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(AccountSession session) {
		return preferences.getString("userName_" + session.moduleId, null);
	}

	public String getPassword(AccountSession session) {
		return preferences.getString("password_" + session.moduleId, null);
	}

	public void setUserName(AccountSession session, String userName) {
		// apply writes to disk later but updates the in-memory values at once, so a get that
		// follows already sees the new value.
		preferences.edit().putString("userName_" + session.moduleId, userName).apply();
	}

	public void setPassword(AccountSession session, String password) {
		preferences.edit().putString("password_" + session.moduleId, password).apply();
	}
}
