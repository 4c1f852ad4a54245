/*
 * The order matters here: test mode must be set before super.onCreate, because that is where
 * Fresco.initialize loads native code.
 */
package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * Host glue for Robolectric: SoLoader finds no native library folder on this host, so it is put in
 * test mode before the app's own onCreate initialises Fresco.
 */
public class TestApplicationContext extends ApplicationContext {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
