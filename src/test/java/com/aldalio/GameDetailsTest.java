/*
 * Robolectric tests of the game detail screen, always reached as a user would: GameListTest opens
 * the launcher on a platform and taps a row, and the intent that tap starts builds Game_Details.
 * Tests that need pictures or notifications first start the local Backend server and later read
 * the registrations it recorded. The main looper is paused, so work posted to it, such as download
 * results and task results, runs only when a helper calls idle(). Database rows and preferences
 * are checked through the same helper and preference file the app uses.
 */
package com.aldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;
import com.google.ads.AdView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
	/**
	 * Pictures are served from a copy under target, so a test may delete one without touching
	 * stubs/pictures.
	 */
	static final Path served = Paths.get("target/backend");
	/**
	 * Keeps main from running twice while this class state lives; a second bind on port 80 would
	 * throw.
	 */
	static boolean started;

	/** The backend stand-in, serving a copy of the pictures that a test may change. */
	static void backend() throws Exception {
		Files.createDirectories(served);
		// REPLACE_EXISTING restores a picture that an earlier test deleted, so every test starts
		// with it served.
		Files.copy(Paths.get("stubs/pictures/gt6.png"), served.resolve("gt6.png"), StandardCopyOption.REPLACE_EXISTING);
		if (!started) {
			Backend.main(new String[] { served.toString() });
			started = true;
		}
	}

	/** Game_Details as the launcher opens it for a row of a platform. */
	static ActivityController<Game_Details> open(String platform, int row) {
		// setup() runs create, start, post-create and resume, so the returned screen is visible
		// and filled in.
		return Robolectric.buildActivity(Game_Details.class, GameListTest.tap(GameListTest.launcher(platform), row)).setup();
	}

	static Bitmap awaitPicture(View picture) throws InterruptedException {
		ImageView view = (ImageView) picture;
		// Up to 250 rounds of 20 ms, about 5 s; each idle() runs the UI posts ImageLoader queued,
		// and a null result after that means no picture arrived.
		for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int rows(String table) {
		// Counts every row of the table, since the where clause is null.
		return new DataBaseHelper(RuntimeEnvironment.getApplication()).RsLookup(new String[] { "game_id" }, table, null).getCount();
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// The same preference file the app reads, found by the same string resource, so values put
		// here reach the activity.
		return app.getSharedPreferences(app.getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE);
	}

	static Intent click(Game_Details details, int button) {
		details.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the next intent started since the last call, or null when the click started none.
		return shadowOf(details).getNextStartedActivity();
	}

	@Test
	public void showsTheGame() throws Exception {
		backend();
		Game_Details details = open("PS3", 0).get();
		assertEquals("Games Release", details.getSupportActionBar().getTitle());
		assertEquals("Gran Turismo 6", details.getSupportActionBar().getSubtitle());
		TextView date = (TextView) details.findViewById(R.id.game_release_date);
		assertEquals("12/25/13", date.getText().toString());
		// 0xff00ff00 equals Color.GREEN, the colour GameListTest also expects for a dated game.
		assertEquals(0xff00ff00, date.getCurrentTextColor());
		assertEquals("Racing", ((TextView) details.findViewById(R.id.game_category)).getText().toString());
		assertEquals(R.drawable.background_game_details_sony, shadowOf(details.findViewById(R.id.backgroud_game_detail).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ps3_on, shadowOf(details.findViewById(R.id.img_platform).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_site_publisher).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_site_game).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_amazon_store).getVisibility());
		// Waits for the download; the width shows the served bitmap was decoded and set.
		assertEquals(110, awaitPicture(details.findViewById(R.id.game_picture_detail)).getWidth());
	}

	@Test
	public void pictureIsDownloadedOnce() throws Exception {
		backend();
		assertNotNull(awaitPicture(open("PS3", 0).get().findViewById(R.id.game_picture_detail)));
		// With the served file gone, the second screen can get its picture only from ImageLoader's
		// cache file.
		Files.delete(served.resolve("gt6.png"));
		assertNotNull(awaitPicture(open("PS3", 0).get().findViewById(R.id.game_picture_detail)));
	}

	@Test
	public void viewRetaggedBeforeItsDownloadEndedKeepsNoOldPicture() throws Exception {
		backend();
		Game_Details details = open("PS3", 1).get();
		String url = "http://games.example/game_release/admin/app/webroot/img/game/superbig/gt6.png";
		ImageView recycled = new ImageView(details);
		ImageView shown = new ImageView(details);
		// DisplayImage sets a picture only on a view whose tag equals the URL.
		recycled.setTag(url);
		shown.setTag(url);
		ImageLoader loader = new ImageLoader(details);
		loader.DisplayImage(url, details, recycled);
		// The retag happens before any idle(), and the loader's UI posts run only at idle, so the
		// tag check for recycled always sees the new tag.
		recycled.setTag("http://games.example/game_release/admin/app/webroot/img/game/superbig/destiny.png");
		loader.DisplayImage(url, details, shown);
		assertNotNull(awaitPicture(shown));
		// recycled asked for the same picture yet stays empty, because its tag no longer matches.
		assertNull(recycled.getDrawable());
	}

	@Test
	public void favouriteIsAddedAndRemoved() {
		Game_Details details = open("PS3", 0).get();
		details.findViewById(R.id.btn_prefer).performClick();
		assertEquals("Gran Turismo 6 added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows("prefers"));
		// A newly opened screen must read the favourite back from the prefers table to show the
		// delete background.
		View button = open("PS3", 0).get().findViewById(R.id.btn_prefer);
		assertEquals(R.layout.btn_prefer_delete, shadowOf(button.getBackground()).getCreatedFromResId());
		// Clicking on the same screen toggles at once: toast, add background and an empty table.
		button.performClick();
		assertEquals("Gran Turismo 6 removed from favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.layout.btn_prefer_add, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(0, rows("prefers"));
	}

	static String leaveWithNote(String note) {
		Game_Details details = open("PS3", 1).get();
		String shown = ((TextView) details.findViewById(R.id.txt_note)).getText().toString();
		((TextView) details.findViewById(R.id.txt_note)).setText(note);
		// The home item finishes the screen with a result for the launcher.
		shadowOf(details).clickMenuItem(android.R.id.home);
		assertTrue(details.isFinishing());
		assertEquals(1, shadowOf(details).getResultIntent().getIntExtra("element_change", -1));
		// addremove_note is true only for a note that still has text after trimming, so " " counts
		// as no note.
		assertEquals(!note.trim().isEmpty(), shadowOf(details).getResultIntent().getBooleanExtra("addremove_note", false));
		// Returns what the screen showed on opening, which is the note the previous call left.
		return shown;
	}

	@Test
	public void noteIsSavedUpdatedAndDeleted() {
		// Trace: nothing is shown and "it's out" is saved; then it is shown and replaced by "it's
		// late"; then that is shown and a blank note deletes the row; last, nothing is shown.
		assertEquals("", leaveWithNote("it's out"));
		assertEquals("it's out", leaveWithNote("it's late"));
		assertEquals("it's late", leaveWithNote(" "));
		assertEquals(0, rows("options"));
		assertEquals("", leaveWithNote(""));
	}

	@Test
	public void notificationsRegisterAndUnregister() throws Exception {
		backend();
		// Runs each AsyncTask's background work at once on the calling thread; its result still
		// waits for the idle() that click() calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Game_Details details = open("PS3", 0).get();
		// Without a stored registration_id, the click registers nothing.
		click(details, R.id.btn_notific);
		assertEquals(0, rows("notifications"));
		// With one, the backend records game id 7 under device1, the ANDROID_ID the launcher set.
		prefs().edit().putString("registration_id", "push1").commit();
		click(details, R.id.btn_notific);
		assertEquals("Gran Turismo 6 will be notified on release", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singleton("7"), Backend.registered.get("device1"));
		assertEquals(1, rows("notifications"));
		// A reopened screen sees the notifications row and so unregisters; the device's set is
		// left empty rather than removed.
		click(open("PS3", 0).get(), R.id.btn_notific);
		assertEquals("Gran Turismo 6 will not be notified", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptySet(), Backend.registered.get("device1"));
		assertEquals(0, rows("notifications"));
	}

	@Test
	public void notificationsNeedANetwork() throws Exception {
		backend();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs().edit().putString("registration_id", "push1").commit();
		Game_Details details = open("PS3", 0).get();
		// With no active network, the click must only show a toast and store no row.
		shadowOf((ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(details, R.id.btn_notific);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("notifications"));
	}

	@Test
	public void sitesOpenInTheBrowser() {
		// Each button starts an intent whose data is the site URL.
		assertEquals("http://www.playstation.com", click(open("PS3", 0).get(), R.id.btn_site_publisher).getDataString());
		assertEquals("http://www.battlefield.com", click(open("PC", 0).get(), R.id.btn_site_game).getDataString());
	}

	@Test
	public void shareSendsTheGameAndItsDate() {
		Intent chooser = click(open("PS3", 0).get(), R.id.btn_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent sits inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Waiting for Gran Turismo 6 out on 12/25/13", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	static String storePage(Intent store) {
		AmazonStore page = Robolectric.buildActivity(AmazonStore.class, store).setup().get();
		// The WebView is the only child of the content frame, because AmazonStore sets it as the
		// content view.
		return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void amazonShowsTheStorePageForTheLanguage() {
		Intent store = click(open("PC", 0).get(), R.id.btn_amazon_store);
		assertEquals("http://www.amazon.com/dp/B00BEVTA3M", storePage(store));
		// putExtra replaces the lang the launcher copied from the device locale, which switches
		// the store host.
		assertEquals("http://www.amazon.it/dp/B00BEVTA3M", storePage(store.putExtra("lang", "it")));
	}

	@Test
	public void newsAndVideoSearchForTheGame() {
		Game_Details details = open("XBOX360", 0).get();
		// The news search joins the name and platform with + as its query.
		assertEquals("http://www.google.it/m/search?tbm=nws&q=Halo+4+XBOX360", click(details, R.id.btn_news).getDataString());
		Intent app = click(details, R.id.btn_video);
		assertEquals("com.google.android.youtube", app.getPackage());
		assertEquals("Halo 4 XBOX360", app.getStringExtra("query"));
		// From here on, an intent that no activity resolves makes startActivity throw, so the
		// video button must fall back to a browser intent once one can open it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/results?q=Halo+4+XBOX360"));
		// Registers a browser activity for the site intent only, so only that intent resolves.
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(site, browser);
		assertEquals(site.getData(), click(details, R.id.btn_video).getData());
	}

	@Test
	public void infoItemOpensInfo() {
		Game_Details details = open("PS3", 0).get();
		shadowOf(details).clickMenuItem(R.id.actionbar_settings);
		// The settings item starts Info; building Info from that intent checks the text it shows.
		Info info = Robolectric.buildActivity(Info.class, shadowOf(details).getNextStartedActivity()).setup().get();
		assertEquals("Games Release 1.0", ((TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void adIsRequestedUntilPurchased() {
		ActivityController<Game_Details> screen = open("PS3", 0);
		AdView ad = (AdView) screen.get().findViewById(R.id.adView);
		// One child: the band that the stub AdView's loadAd adds.
		assertEquals(1, ad.getChildCount());
		// A state_purchase equal to this device's id, seen on resume, makes the screen drop and
		// hide the ad.
		prefs().edit().putString("state_purchase", "device1").commit();
		screen.pause().resume();
		assertEquals(0, ad.getChildCount());
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void startAndStopAreReported() {
		// The EasyTracker stub logs each hook under its tag; start must come before stop.
		open("PS3", 0).pause().stop();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EasyTracker");
		assertEquals("start Game_Details", logs.get(0).msg);
		assertEquals("stop Game_Details", logs.get(1).msg);
	}
}
