/*
 * Checks the statistics screen, started through ForumStatisticsActivity for module 1. It covers
 * the rows built from the server's counts, their number formatting, and the empty view on missing
 * data or failure. It also covers reloads by menu and by result 111, and the dark or light colours
 * that PrimaryBgColor selects. Some tests replace the server with one that sends a fixed envelope,
 * and they stop the replacement in finally so the port is free for the next test.
 */
package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.app.TORANJapp4.R;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ForumStatisticsFragmentTest extends ForumTestBase {

	private ForumStatisticsActivity start() {
		// The long literal matters: ForumStatisticsActivity's fragment reads ARG_MODULE_ID as a
		// long, and an int extra would not be found as one.
		Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Both conditions are needed: the empty view is shown and the statistics card is gone.
	 */
	private static boolean showsEmptyView(Activity activity) {
		return activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.GONE;
	}

	/** Serves the same envelope for every call, in place of the forum server stand-in. */
	private HttpServer answerEverythingWith(String envelope) throws Exception {
		// The default server is stopped first, because the replacement binds the same port.
		server.stop();
		HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
		// Every path gets status 200 and the same body, so config, statistics and any other call
		// all see this envelope.
		fixed.createContext("/", exchange -> {
			byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fixed.start();
		return fixed;
	}

	@Test
	public void showsTheForumsStatistics() {
		ForumStatisticsActivity activity = start();
		// The counts come from the server's default data; the header title comes first, then one
		// row per statistic.
		assertEquals(asList("Statistics", "Threads 2", "Posts 4", "Members 3", "Active members 2", "Online 1",
				"Guests online 1"), card(activity, R.id.card_statistics_stats));
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		tap(activity, R.id.card_statistics_stats, "Members");
		// Tapping a row toasts its full value, without the label.
		assertEquals("3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsSkipMissingStatisticsGroupDigitsAndCutLongValues() throws Exception {
		// Only posts and guests online are sent, so the other four rows are left out. The second
		// value is Long.MAX_VALUE.
		HttpServer fixed = answerEverythingWith(
				"{\"success\":true,\"data\":{\"totalPosts\":1234567,\"guestOnline\":9223372036854775807}}");
		try {
			ForumStatisticsActivity activity = start();
			// 1234567 is grouped to "1,234,567". The 25-character "9,223,372,036,854,775,807" is
			// cut to its first 19 characters plus "...", and the toast gives it whole.
			assertEquals(asList("Statistics", "Posts 1,234,567", "Guests online 9,223,372,036,854,7..."),
					card(activity, R.id.card_statistics_stats));
			tap(activity, R.id.card_statistics_stats, "Guests online");
			assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
		} finally {
			fixed.stop(0);
		}
	}

	@Test
	public void noStatisticsShowTheEmptyView() throws Exception {
		// A successful envelope whose data has no keys leaves every count null; without a message,
		// no toast is shown.
		HttpServer fixed = answerEverythingWith("{\"success\":true,\"data\":{}}");
		try {
			assertTrue(showsEmptyView(start()));
			assertEquals(0, ShadowToast.shownToastCount());
		} finally {
			fixed.stop(0);
		}
	}

	@Test
	public void failuresShowTheEmptyViewAndTheServersMessage() throws Exception {
		// With the forum closed the server refuses the statistics call, so the screen shows the
		// empty view and the server's message.
		setData("closed", "1");
		ForumStatisticsActivity activity = start();
		assertTrue(showsEmptyView(activity));
		assertEquals("The forum is closed.", ShadowToast.getTextOfLatestToast());

		// Stopping the server makes the next load fail with an exception, which shows the empty
		// view again but adds no toast, so the count stays 1.
		server.stop();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		settle();
		assertTrue(showsEmptyView(activity));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshAndResult111Reload() throws Exception {
		ForumStatisticsActivity activity = start();
		// One more thread by carol raises threads from 2 to 3, posts from 4 to 5 and active
		// members from 2 to 3.
		setData("thread.3", "carol");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// Two clicks before settle still give a single load, as on the account screen.
		assertEquals(1, settle());
		assertEquals(asList("Statistics", "Threads 3", "Posts 5", "Members 3", "Active members 3", "Online 1",
				"Guests online 1"), card(activity, R.id.card_statistics_stats));

		// One more member raises Members from 3 to 4.
		setData("member.4", "dave,secret,");
		// Started from the fragment, so the request 111 result is delivered to it and triggers a
		// reload.
		activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.startActivityForResult(new Intent(activity, ForumSettingsActivity.class), 111);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		settle();
		// Index 3 is the fourth entry: header, Threads, Posts, then Members.
		assertEquals("Members 4", card(activity, R.id.card_statistics_stats).get(3));
		assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu(activity).findItem(R.id.menu_refresh)));
	}

	private static int background(Activity activity) {
		// The first child of the content view is the fragment's root, whose background carries the
		// theme colour.
		View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return ((ColorDrawable) screen.getBackground()).getColor();
	}

	private static int titleColor(Activity activity) {
		return ((TextView) activity.findViewById(R.id.card_header_title)).getCurrentTextColor();
	}

	@Test
	public void onlyExactlyDarkGivesTheDarkScreens() {
		int darkTitle = app.getResources().getColor(R.color.theme_dark_title);
		// Only the exact string "DARK" selects the dark colours, and it does so on both the
		// statistics and the account screens.
		app.config.theme.PrimaryBgColor = "DARK";
		for (Activity activity : asList(start(), startMain())) {
			assertEquals(0xFF303030, background(activity));
			assertEquals(darkTitle, titleColor(activity));
			assertEquals(0xFFFAFAFA, ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
		}
		// A different case, "Dark", gives the light colours: a 0xFFFAFAFA background, the light
		// title colour and 0xFF212121 row text.
		app.config.theme.PrimaryBgColor = "Dark";
		ForumStatisticsActivity light = start();
		assertEquals(0xFFFAFAFA, background(light));
		assertEquals(app.getResources().getColor(R.color.theme_light_title), titleColor(light));
		assertEquals(0xFF212121, ((TextView) light.findViewById(R.id.row_label)).getCurrentTextColor());
	}
}
