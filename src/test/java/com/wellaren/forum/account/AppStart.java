/*
 * Prints the row texts of the account and forum cards to standard output as the app comes up. When
 * the forum.user property is set, it signs in through the sign-in screen and prints the cards
 * again. The forum.password property defaults to an empty string.
 */
package com.wellaren.forum.account;

import com.google.app.TORANJapp4.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here, not a test (the test run leaves it out): the forum server stand-in on this
 * machine, MainActivity under Robolectric, the app's host, and what its screen shows. With
 * -Dforum.user and -Dforum.password it signs in on the sign-in screen and shows the screen again.
 */
public class AppStart extends ForumTestBase {

	@Test
	public void start() {
		MainActivity main = startMain();
		show(main);
		String userName = System.getProperty("forum.user");
		if (userName != null) {
			ForumSignInActivity signIn = signInOnScreen(main, userName, System.getProperty("forum.password", ""));
			// isFinishing is true only after a successful sign-in; otherwise the latest toast text
			// is printed, which holds the server's refusal when one came.
			System.out.println("Sign-in screen: " + (signIn.isFinishing() ? "signed in" : ShadowToast.getTextOfLatestToast()));
			// The result goes back to MainActivity first, so the cards printed next follow the
			// sign-in.
			returnFrom(signIn, main);
			show(main);
		}
	}

	private static void show(MainActivity main) {
		// Each list starts with the card's header title, followed by its row labels.
		System.out.println("Account card: " + card(main, R.id.card_account));
		System.out.println("Forum card: " + card(main, R.id.card_forum));
	}
}
