/*
 * A Robolectric base for account tests that drive the real app against a local ForumServer. Each
 * test gets its own temporary copy of the server's data file, and the server listens on the port
 * from the app's forum URL. AsyncTasks go to a paused executor, so background work happens only
 * when settle() drains it together with the main looper. The helpers start MainActivity, read
 * cards as text lines, tap card rows, and carry a sign-in through ForumSignInActivity and back to
 * the main screen. setData edits the copied file mid-test, and the server shown reads it again on
 * every request.
 */
package com.wellaren.forum.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.app.TORANJapp4.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import forumserver.ForumServer;

/**
 * Runs the app as its users do: the forum server stand-in on the settings' port with a copy of its
 * data file, the app's own settings and repository. Background tasks run when a test settles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {

	protected ApplicationContext app;
	protected ForumServer server;
	private Path data;
	/**
	 * Holds every AsyncTask instead of running it, so a test decides when background work happens.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void startServer() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Set before any activity starts, so that tasks queued by the first load land in this
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// A fresh copy for each test keeps setData changes away from the checked-in file, which is
		// read relative to the working directory.
		data = Files.createTempFile("forum", ".properties");
		Files.write(data, Files.readAllBytes(Paths.get("stubs/forum-server/forum.properties")));
		// Created after app is set, because port() reads the app's config.
		server = new ForumServer(port(), data);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		executor.shutdownNow();
		Files.delete(data);
	}

	protected int port() throws Exception {
		// A forum URL without an explicit port gives -1 here, and the server's socket address
		// rejects that.
		return new URL(app.config.forum.url).getPort();
	}

	/** Starts the app's launcher and lets its first load end. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	protected static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	protected static int iconOf(MenuItem item) {
		// The drawable's source resource id, so tests can compare it with R.drawable values.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** Sets keys of the stand-in's data file: key, value, key, value... */
	protected void setData(String... keysAndValues) throws Exception {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(data)) {
			properties.load(in);
		}
		// Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException before
		// store, so the file keeps its old content.
		for (int i = 0; i < keysAndValues.length; i += 2)
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		try (Writer out = Files.newBufferedWriter(data)) {
			properties.store(out, null);
		}
	}

	/** Runs the background tasks and the main looper until nothing is left; returns how many tasks ran. */
	protected int settle() {
		int tasks = 0;
		int ran;
		// Idles the looper before running tasks, because onPostExecute posts to the main looper
		// and may start new tasks. The loop stops only after a pass runs no task. For example, a
		// load that triggers a second load runs 1, then 1, then 0, and returns 2.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			ran = executor.runAll();
			tasks += ran;
		} while (ran > 0);
		return tasks;
	}

	/** A shown card as its header title, then each row's label and value; empty when the card is hidden. */
	protected static List<String> card(Activity activity, int id) {
		List<String> lines = new ArrayList<String>();
		View card = activity.findViewById(id);
		// An id missing from the layout makes findViewById return null, which throws here.
		if (card.getVisibility() != View.VISIBLE)
			return lines;
		// The card view's first child holds the header at index 0 and one row per list object
		// after it.
		ViewGroup content = (ViewGroup) ((ViewGroup) card).getChildAt(0);
		lines.add(((TextView) content.findViewById(R.id.card_header_title)).getText().toString());
		for (int i = 1; i < content.getChildCount(); i++) {
			CharSequence value = ((TextView) content.getChildAt(i).findViewById(R.id.row_value)).getText();
			// A row labelled "Posts" with value "12" gives "Posts 12"; an empty value gives just
			// "Posts".
			lines.add(((TextView) content.getChildAt(i).findViewById(R.id.row_label)).getText()
					+ (value.length() > 0 ? " " + value : ""));
		}
		return lines;
	}

	/** Taps Sign in on the account card, enters the credentials on the sign-in screen and sends them. */
	protected ForumSignInActivity signInOnScreen(MainActivity main, String userName, String password) {
		tap(main, R.id.card_account, "Sign in");
		// Returns null when the tap started nothing for result, and the next line then throws.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Built from the same intent, so the screen sees the extras the main screen put in it.
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText(userName);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.sign_in).performClick();
		// Runs the sign-in request against the server before the test inspects the screen.
		settle();
		return signIn;
	}

	/** Hands the sign-in screen's result back to the main screen, as the host does when it returns. */
	protected void returnFrom(ForumSignInActivity signIn, MainActivity main) {
		// Passing the started intent lets the shadow find the matching request code; no result
		// data is sent.
		shadowOf(main).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), null);
		settle();
	}

	/** Taps the row of a shown card whose label is given. */
	protected void tap(Activity activity, int id, String label) {
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
		// Every row whose label matches is clicked, not only the first. If no label matches,
		// nothing is clicked and the screen stays as it was.
		for (int i = 1; i < content.getChildCount(); i++)
			if (((TextView) content.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label))
				content.getChildAt(i).performClick();
		settle();
	}
}
