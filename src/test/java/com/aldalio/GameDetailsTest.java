package com.aldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
	static final Path served = Paths.get("target/backend");
	static boolean started;

	/** The backend stand-in, serving a copy of the pictures that a test may change. */
	static void backend() throws Exception {
		Files.createDirectories(served);
		Files.copy(Paths.get("stubs/pictures/gt6.png"), served.resolve("gt6.png"), StandardCopyOption.REPLACE_EXISTING);
		if (!started) {
			Backend.main(new String[] { served.toString() });
			started = true;
		}
	}

	/** Game_Details as the launcher opens it for a row of a platform. */
	static ActivityController<Game_Details> open(String platform, int row) {
		return Robolectric.buildActivity(Game_Details.class, GameListTest.tap(GameListTest.launcher(platform), row)).setup();
	}

	static Bitmap awaitPicture(View picture) throws InterruptedException {
		ImageView view = (ImageView) picture;
		for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int rows(String table) {
		return new DataBaseHelper(RuntimeEnvironment.getApplication()).RsLookup(new String[] { "game_id" }, table, null).getCount();
	}

	static Intent click(Game_Details details, int button) {
		details.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals(0xff00ff00, date.getCurrentTextColor());
		assertEquals("Racing", ((TextView) details.findViewById(R.id.game_category)).getText().toString());
		assertEquals(R.drawable.background_game_details_sony, shadowOf(details.findViewById(R.id.backgroud_game_detail).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ps3_on, shadowOf(details.findViewById(R.id.img_platform).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_site_publisher).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_site_game).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_amazon_store).getVisibility());
		assertEquals(110, awaitPicture(details.findViewById(R.id.game_picture_detail)).getWidth());
	}

	@Test
	public void pictureIsDownloadedOnce() throws Exception {
		backend();
		assertNotNull(awaitPicture(open("PS3", 0).get().findViewById(R.id.game_picture_detail)));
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
		recycled.setTag(url);
		shown.setTag(url);
		ImageLoader loader = new ImageLoader(details);
		loader.DisplayImage(url, details, recycled);
		recycled.setTag("http://games.example/game_release/admin/app/webroot/img/game/superbig/destiny.png");
		loader.DisplayImage(url, details, shown);
		assertNotNull(awaitPicture(shown));
		assertNull(recycled.getDrawable());
	}

	@Test
	public void favouriteIsAddedAndRemoved() {
		Game_Details details = open("PS3", 0).get();
		details.findViewById(R.id.btn_prefer).performClick();
		assertEquals("Gran Turismo 6 added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows("prefers"));
		View button = open("PS3", 0).get().findViewById(R.id.btn_prefer);
		assertEquals(R.layout.btn_prefer_delete, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertEquals("Gran Turismo 6 removed from favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.layout.btn_prefer_add, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(0, rows("prefers"));
	}

	static String leaveWithNote(String note) {
		Game_Details details = open("PS3", 1).get();
		String shown = ((TextView) details.findViewById(R.id.txt_note)).getText().toString();
		((TextView) details.findViewById(R.id.txt_note)).setText(note);
		shadowOf(details).clickMenuItem(android.R.id.home);
		assertTrue(details.isFinishing());
		assertEquals(1, shadowOf(details).getResultIntent().getIntExtra("element_change", -1));
		assertEquals(!note.trim().isEmpty(), shadowOf(details).getResultIntent().getBooleanExtra("addremove_note", false));
		return shown;
	}

	@Test
	public void noteIsSavedUpdatedAndDeleted() {
		assertEquals("", leaveWithNote("it's out"));
		assertEquals("it's out", leaveWithNote("it's late"));
		assertEquals("it's late", leaveWithNote(" "));
		assertEquals(0, rows("options"));
		assertEquals("", leaveWithNote(""));
	}
}
