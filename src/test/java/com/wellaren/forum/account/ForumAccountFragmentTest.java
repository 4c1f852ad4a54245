/*
 * Drives the account screen under Robolectric, mostly through MainActivity, against the forum
 * server that setData feeds. It checks each card's texts, the screens its rows open, sign-out,
 * reloads and the action-bar menu. Each test prepares server data and stored credentials before it
 * starts a screen, because the screen's load reads both. assertOpens expects module 1 in every
 * started intent, so these tests rely on the settings' moduleId being 1.
 */
package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.app.TORANJapp4.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.AccountSession;
import com.wellaren.model.forum.ForumStatistics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ForumAccountFragmentTest extends ForumTestBase {

	/**
	 * The first entry is the header title, then the rows. A guest's header is "Account"; a
	 * member's header is the user name.
	 */
	private static final List<String> GUEST = asList("Account", "Sign in", "Sign up");
	private static final List<String> ALICE = asList("alice", "Messages", "Conversations", "Profile", "Sign out");

	/**
	 * Returns the same session object that the app's screens use, since the repository keeps one
	 * per module.
	 */
	private AccountSession session() {
		return app.accountRepository.getSession(app.config.forum.moduleId);
	}

	/**
	 * Must run before startMain, because the screen's load signs in with whatever is stored at
	 * that moment.
	 */
	private void storeCredentials(String userName, String password) {
		app.credentialStore.setUserName(session(), userName);
		app.credentialStore.setPassword(session(), password);
	}

	private String avatar(Activity activity) {
		// The tests look for a "uri=" substring in the controller's text to tell which image is
		// shown.
		return String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) activity.findViewById(R.id.card_header_ico)).getController());
	}

	/** Shows the account screen on a screen other than MainActivity and lets its load end. */
	private ForumPeopleActivity showAccountOnAnotherScreen() {
		// Builds the screen outside MainActivity for a hard-coded module 1; commitNow adds the
		// fragment at once, so settle can run its load before the method returns.
		ForumPeopleActivity host = Robolectric.buildActivity(ForumPeopleActivity.class).setup().get();
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", 1);
		ForumAccountFragment fragment = new ForumAccountFragment();
		fragment.setArguments(arguments);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		settle();
		return host;
	}

	private static void assertOpens(Intent intent, Class<?> screen) {
		// Checks both the target class and the module id each row hands on.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void guestSeesTheGuestCards() {
		// With no stored credentials the load leaves the session a guest, so the default avatar
		// resource is shown and the forum card offers no People row.
		MainActivity main = startMain();
		assertEquals(GUEST, card(main, R.id.card_account));
		assertTrue(avatar(main).contains("uri=res:/" + R.drawable.default_avatar_light));
		assertEquals(asList("Forum", "Statistics"), card(main, R.id.card_forum));
	}

	@Test
	public void loadSignsInWithTheStoredCredentials() {
		storeCredentials("alice", "wonderland");
		MainActivity main = startMain();
		assertEquals(ALICE, card(main, R.id.card_account));
		// A member's header image comes from the server's avatar URL for that user.
		assertTrue(avatar(main).contains("uri=http://localhost:8642/avatars/alice.png"));
		assertEquals(asList("Forum", "People", "Statistics"), card(main, R.id.card_forum));
		// The progress view is hidden once the load has ended.
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void guestRowsFollowTheForumFlags() throws Exception {
		// signUpEnabled 0 removes Sign up, guestPeopleEnabled 1 shows People to a guest, and the
		// wrong password keeps the session a guest.
		setData("signUpEnabled", "0", "guestPeopleEnabled", "1");
		storeCredentials("alice", "wrong");
		MainActivity main = startMain();
		assertEquals(asList("Account", "Sign in"), card(main, R.id.card_account));
		assertEquals(asList("Forum", "People", "Statistics"), card(main, R.id.card_forum));
	}

	@Test
	public void memberRowsFollowTheForumFlags() throws Exception {
		// messageEnabled 0 drops Messages, and closed 1 drops People even for a member, compared
		// with ALICE's rows and the default forum card.
		setData("messageEnabled", "0", "closed", "1");
		storeCredentials("bob", "builder");
		MainActivity main = startMain();
		assertEquals(asList("bob", "Conversations", "Profile", "Sign out"), card(main, R.id.card_account));
		assertEquals(asList("Forum", "Statistics"), card(main, R.id.card_forum));
	}

	@Test
	public void guestRowsOpenTheirScreens() {
		MainActivity main = startMain();
		tap(main, R.id.card_account, "Sign in");
		// Sign in is started for a result by MainActivity itself with request code 3, the code its
		// onActivityResult reloads on.
		ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		assertOpens(signIn.intent, ForumSignInActivity.class);
		assertEquals(3, signIn.requestCode);
		tap(main, R.id.card_account, "Sign up");
		ShadowActivity.IntentForResult signUp = shadowOf(main).getNextStartedActivityForResult();
		assertOpens(signUp.intent, ForumSignUpActivity.class);
		// Sign up uses request code 7.
		assertEquals(7, signUp.requestCode);
		tap(main, R.id.card_forum, "Statistics");
		// Statistics is started through the application context, so it appears on the app's
		// shadow, not on the activity's.
		assertOpens(shadowOf(app).getNextStartedActivity(), ForumStatisticsActivity.class);
	}

	@Test
	public void memberRowsOpenTheirScreens() {
		storeCredentials("alice", "wonderland");
		MainActivity main = startMain();
		tap(main, R.id.card_account, "Messages");
		assertOpens(shadowOf(app).getNextStartedActivity(), ForumMessageActivity.class);
		tap(main, R.id.card_account, "Conversations");
		assertOpens(shadowOf(app).getNextStartedActivity(), ForumConversationActivity.class);
		tap(main, R.id.card_account, "Profile");
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertOpens(profile, ForumProfileActivity.class);
		// The profile screen gets the signed-in user's name and server id, 1 for alice.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
		tap(main, R.id.card_forum, "People");
		assertOpens(shadowOf(app).getNextStartedActivity(), ForumPeopleActivity.class);
	}

	@Test
	public void signOutAsksFirst() throws Exception {
		storeCredentials("alice", "wonderland");
		MainActivity main = startMain();
		tap(main, R.id.card_account, "Sign out");
		// The negative button must leave everything as it was: card rows, stored name and server
		// session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(ALICE, card(main, R.id.card_account));
		assertEquals("alice", app.credentialStore.getUserName(session()));

		tap(main, R.id.card_account, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// After the positive button, the card falls back to the guest rows and the stored
		// credentials and the repository's userName are all null.
		assertEquals(GUEST, card(main, R.id.card_account));
		assertNull(app.credentialStore.getUserName(session()));
		assertNull(app.credentialStore.getPassword(session()));
		assertNull(app.accountRepository.userName);
		// Nobody is signed in on the server any more.
		ForumStatistics statistics = app.accountRepository.getStatistics(1).data;
		// Equal counts mean every user online is a guest, so alice's server session has ended. The
		// data is read without checking success.
		assertEquals(statistics.totalOnline, statistics.guestOnline);
	}

	@Test
	public void signOutOnAnotherScreenSignsOut() {
		storeCredentials("alice", "wonderland");
		// Sign-out must work the same when the account screen sits on a screen other than
		// MainActivity.
		ForumPeopleActivity host = showAccountOnAnotherScreen();
		tap(host, R.id.card_account, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(app.credentialStore.getUserName(session()));
		assertNull(app.accountRepository.userName);
	}

	@Test
	public void signInScreenSignsInAndTheAccountCardFollows() {
		MainActivity main = startMain();
		// A refusal toasts the server's exact message and leaves the sign-in screen open.
		ForumSignInActivity refused = signInOnScreen(main, "alice", "wrong");
		assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isFinishing());

		ForumSignInActivity signIn = signInOnScreen(main, "alice", "wonderland");
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Handing the RESULT_OK back to MainActivity is what makes the account card reload and
		// show alice.
		returnFrom(signIn, main);
		assertEquals(ALICE, card(main, R.id.card_account));
	}

	@Test
	public void refreshReloadsUnlessALoadRuns() {
		MainActivity main = startMain();
		// Stored after the first load, so only a reload can show alice.
		storeCredentials("alice", "wonderland");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		// Both clicks come before any task runs; settle is expected to report 1, because the
		// second click starts no load while the first is pending.
		assertEquals(1, settle());
		assertEquals(ALICE, card(main, R.id.card_account));
	}

	@Test
	public void resultForRequest111Reloads() {
		MainActivity main = startMain();
		storeCredentials("alice", "wonderland");
		// Started from the fragment, so the result comes back to the fragment, which reloads on
		// request 111.
		main.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.startActivityForResult(new Intent(main, ForumSettingsActivity.class), 111);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		settle();
		assertEquals(ALICE, card(main, R.id.card_account));
	}

	@Test
	public void searchOpensTheSearchScreenForMembers() {
		storeCredentials("alice", "wonderland");
		// The menu of the first screen is built before its load signs alice in, so search is still
		// hidden.
		assertFalse(menu(startMain()).findItem(R.id.menu_search).isVisible());
		// Opened again, the screen finds the session signed in.
		MainActivity main = startMain();
		// The repository's session for this module is already signed in from the earlier screen,
		// so this menu shows search.
		MenuItem search = menu(main).findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("dragons", true);
		// Submitting the query opens the search screen with the text in ARG_SEARCH_QUERY, and the
		// action view collapses again.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertOpens(intent, ForumSearchActivity.class);
		assertEquals("dragons", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertFalse(search.isActionViewExpanded());
	}

	@Test
	public void searchAndIconsFollowTheRules() throws Exception {
		setData("guestSearchEnabled", "1");
		startMain();
		// The menu is built before a screen's load ends: from the second screen on, the forum's config is there.
		Menu menu = menu(startMain());
		// guestSearchEnabled 1 shows search even to a guest once the config is known; the default
		// bar colour gives white icons.
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu.findItem(R.id.menu_refresh)));
		assertEquals(R.drawable.ic_search_white_24dp, iconOf(menu.findItem(R.id.menu_search)));

		// A light yellow with a ColorUtils brightness of about 220.9, at or above 128, which
		// matches the black icons asserted.
		app.config.theme.ActionBarBgColor = "#FFEB3B";
		menu = menu(startMain());
		assertEquals(R.drawable.ic_refresh_black_24dp, iconOf(menu.findItem(R.id.menu_refresh)));
		assertEquals(R.drawable.ic_search_black_24dp, iconOf(menu.findItem(R.id.menu_search)));

		// Five hex digits, which Color.parseColor rejects, so the bar keeps its colour; the icons
		// are expected white and search still visible.
		app.config.theme.ActionBarBgColor = "#FFEB3";
		menu = menu(startMain());
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu.findItem(R.id.menu_refresh)));

		// Only MainActivity offers search.
		ForumPeopleActivity other = showAccountOnAnotherScreen();
		// Even with guest search on, a screen other than MainActivity offers no search.
		assertFalse(menu(other).findItem(R.id.menu_search).isVisible());
	}
}
