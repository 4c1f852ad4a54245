package com.wellaren.context;

import android.app.Application;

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
}
