/*
 * Hosts the forum account screen as the app's only content and keeps it current. onCreate colours
 * the action bar and, on a first start only, calls refreshDrawer. refreshDrawer builds a new
 * ForumAccountFragment for the configured module and replaces whatever fills android.R.id.content.
 * A successful return from the sign-in screen calls refreshDrawer again, so a fresh fragment loads
 * once more.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.helper.AppLog;

/** The launcher: shows the account screen of the forum module in the settings. */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorActionBar(this);
		// After recreation the fragment manager restores the fragment it already had, so it is not
		// replaced a second time.
		if (savedInstanceState == null)
			refreshDrawer();
	}

	/** Colours the action bar with the settings' ActionBarBgColor; an unreadable colour leaves it as it is. */
	public static void colorActionBar(AppCompatActivity activity) {
		try {
			String color = ((ApplicationContext) activity.getApplication()).config.theme.ActionBarBgColor;
			// A null action bar, or a colour that Color.parseColor rejects such as "#FFEB3",
			// throws here and only reaches the log.
			activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
		} catch (Exception ex) {
			AppLog.log(ex);
		}
	}

	/** Shows the module's account screen afresh, so that it reflects the current sign-in state. */
	public void refreshDrawer() {
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).config.forum.moduleId);
		ForumAccountFragment fragment = new ForumAccountFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3 is the sign-in screen that the account card starts.
		if (requestCode == 3 && resultCode == RESULT_OK)
			refreshDrawer();
	}
}
