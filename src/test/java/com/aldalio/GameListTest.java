/*
 * Robolectric tests of the launcher list, plus helpers that GameDetailsTest reuses to reach the
 * detail screen the way a user does. launcher fixes the device id, builds Game_List and selects a
 * platform by name; tap clicks a row and returns the intent it started. row, text and drawable
 * inspect adapter views through Robolectric shadows, which remember the resource id a background
 * was made from.
 */
package com.aldalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameListTest {

	/** Opens the launcher on a device, as the host does, and picks the platform. */
	static Game_List launcher(String platform) {
		// Fixes ANDROID_ID to device1, which Game_List passes as device_id and the backend uses to
		// key registrations.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		return pick(Robolectric.buildActivity(Game_List.class).setup().get(), platform);
	}

	static Game_List pick(Game_List list, String platform) {
		// The selected index is the name's position in the platforms array; an unknown name gives
		// -1.
		list.getSupportActionBar().setSelectedNavigationItem(Arrays.asList(list.getResources().getStringArray(R.array.platforms)).indexOf(platform));
		// Idling lets any work the selection posted run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Taps a row and gives the intent it starts. */
	static Intent tap(Game_List list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		// Null when the row started nothing, as for the placeholder.
		return shadowOf(list).getNextStartedActivity();
	}

	static View row(Game_List list, int position) {
		// A null convertView makes the adapter inflate a fresh row on each call.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int drawable(View view, int id) {
		View found = view.findViewById(id);
		return shadowOf(found.getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsTheGamesOfThePlatform() {
		// Stored before the launcher opens, since the list reads the prefers table on each
		// selection; 7 is the id_game of the first PS3 row.
		new DataBaseHelper(RuntimeEnvironment.getApplication()).insert("prefers", "game_id", "7");
		Game_List list = launcher("PS3");
		// PS3 has two games in games.json.
		assertEquals(2, list.getListAdapter().getCount());
		View game = row(list, 0);
		assertEquals("Gran Turismo 6", text(game, R.id.game_name));
		assertEquals("12/25/13", text(game, R.id.game_release_date));
		assertEquals(Color.GREEN, ((TextView) game.findViewById(R.id.game_release_date)).getCurrentTextColor());
		assertEquals("Sony", text(game, R.id.publisher_name));
		assertEquals("Racing", text(game, R.id.category_name));
		assertEquals(R.drawable.background_game_sony, shadowOf(game.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.mini_prefer, drawable(game, R.id.img_game_prefer));
		// R.drawable.none marks a flag that is off.
		assertEquals(R.drawable.none, drawable(game, R.id.img_game_note));
		View undated = row(list, 1);
		assertEquals("Autumn 2014", text(undated, R.id.game_release_date));
		// Row 1's season-only release shows red, unlike row 0's green date.
		assertEquals(Color.RED, ((TextView) undated.findViewById(R.id.game_release_date)).getCurrentTextColor());
		assertEquals(R.drawable.none, drawable(undated, R.id.img_game_prefer));
	}

	@Test
	public void platformWithoutGamesShowsThePlaceholder() {
		Game_List list = launcher("WII");
		assertEquals(1, list.getListAdapter().getCount());
		View sorry = row(list, 0);
		assertEquals("Sorry", text(sorry, R.id.game_name));
		assertEquals("No games for this platform yet", text(sorry, R.id.title_game_release_date));
		assertEquals("", text(sorry, R.id.publisher_name));
		assertEquals(R.drawable.background_game_nintendo, shadowOf(sorry.getBackground()).getCreatedFromResId());
		// The placeholder's num_game is "0", so tapping it starts no activity.
		assertEquals(null, tap(list, 0));
		// Reuses the placeholder view as convertView for a real row, so the adapter must reset the
		// labels the placeholder changed.
		View recycled = pick(list, "PS3").getListAdapter().getView(0, sorry, list.getListView());
		assertEquals("Release: ", text(recycled, R.id.title_game_release_date));
		assertEquals("Publisher: ", text(recycled, R.id.title_publisher));
	}

	@Test
	public void returningFromDetailsUpdatesTheRowMarkers() {
		Game_List list = launcher("PS3");
		Intent open = tap(list, 1);
		// Row 1's extras carry its JSON fields, as strings, and its position.
		assertEquals("8", open.getStringExtra("id_game"));
		assertEquals(1, open.getIntExtra("element_change", -1));
		Game_Details details = Robolectric.buildActivity(Game_Details.class, open).setup().get();
		details.findViewById(R.id.btn_prefer).performClick();
		((TextView) details.findViewById(R.id.txt_note)).setText("day one");
		shadowOf(details).clickMenuItem(android.R.id.home);
		// Hands the detail result to the list as onActivityResult, matched to the original intent.
		shadowOf(list).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		View game = row(list, 1);
		assertEquals(R.drawable.mini_prefer, drawable(game, R.id.img_game_prefer));
		assertEquals(R.drawable.mini_notes, drawable(game, R.id.img_game_note));
		// Only the row named by element_change changes.
		assertEquals(R.drawable.none, drawable(row(list, 0), R.id.img_game_prefer));
	}
}
