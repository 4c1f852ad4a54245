/*
 * Builds the shared objects once per process, in dependency order: Fresco first, then the
 * settings, then the repository that reads the forum URL from them, then the credential store.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.repository.AccountRepository;
import com.wellaren.repository.CredentialStore;

/**
 * The app's Application: holds the settings, the forum repository and the stored credentials that
 * every screen shares.
 */
public class ApplicationContext extends Application {

	public ConfigManager config;
	public AccountRepository accountRepository;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		// SimpleDraweeView needs Fresco before any card header inflates.
		Fresco.initialize(this);
		config = new ConfigManager(this);
		accountRepository = new AccountRepository(config);
		credentialStore = new CredentialStore(this);
	}

	/** The fragments open their screens through this context, which is no activity: they need a task of their own. */
	@Override
	public void startActivity(Intent intent) {
		// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
		// context, so the flag is added to every intent started here.
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
