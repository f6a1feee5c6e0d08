/*
 * Lists the games of one platform. Each action-bar selection rereads assets/games.json, keeps the
 * entries whose platform_name equals the selected name, turns each into a string map and flags it
 * from the prefers and options tables. The same list of maps is the adapter's data and the state
 * that onListItemClick and onActivityResult index by position. A tap therefore sends a row's
 * fields and its position to Game_Details, and the result rewrites that map before the adapter
 * redraws.
 */
package com.aldalio;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the games of the platform chosen in the action bar, read from assets/games.json.
 * A tapped game opens Game_Details, whose result updates that row's markers.
 */
public class Game_List extends SherlockListActivity implements ActionBar.OnNavigationListener {
	/**
	 * Row maps in list order; a row's index is the position sent to Game_Details and read back as
	 * element_change.
	 */
	private ArrayList<HashMap<String, String>> games;
	private Game_List_Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Games are loaded only in onNavigationItemSelected, when a platform is selected.
		actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(this, R.array.platforms, android.R.layout.simple_spinner_dropdown_item), this);
	}

	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		String platform = getResources().getStringArray(R.array.platforms)[itemPosition];
		Set<String> prefers = gameIds("prefers");
		Set<String> notes = gameIds("options");
		games = new ArrayList<HashMap<String, String>>();
		try {
			// The \\A delimiter makes next() return the whole asset as one string.
			JSONArray list = new JSONArray(new Scanner(getAssets().open("games.json"), "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < list.length(); i++) {
				JSONObject game = list.getJSONObject(i);
				if (platform.equals(game.getString("platform_name"))) {
					HashMap<String, String> row = new HashMap<String, String>();
					// Every field is copied as a string, so id_game compares directly with the
					// game_id strings read from the database.
					for (Iterator<String> keys = game.keys(); keys.hasNext();) {
						String key = keys.next();
						row.put(key, game.getString(key));
					}
					// num_game "1" marks a real game; the placeholder gets "0", and
					// onListItemClick ignores it.
					row.put("num_game", "1");
					row.put("in_prefer", prefers.contains(row.get("id_game")) ? "si" : "no");
					row.put("in_note", notes.contains(row.get("id_game")) ? "si" : "no");
					games.add(row);
				}
			}
		} catch (IOException | JSONException e) {
			// A read or parse error keeps the rows added so far; if there are none, the
			// placeholder is shown.
			e.printStackTrace();
		}
		adapter = new Game_List_Adapter(this, games);
		if (games.isEmpty()) {
			HashMap<String, String> sorry = new HashMap<String, String>();
			sorry.put("num_game", "0");
			games.add(sorry);
			// plat is set only for the placeholder, from platform_codes at the same index, so that
			// array must follow the order of platforms.
			adapter.plat = getResources().getIntArray(R.array.platform_codes)[itemPosition];
		}
		setListAdapter(adapter);
		return true;
	}

	private Set<String> gameIds(String table) {
		DataBaseHelper db = new DataBaseHelper(this);
		Cursor results = db.RsLookup(new String[] { "game_id" }, table, null);
		Set<String> ids = new HashSet<String>();
		// RsLookup has already moved to row 0, so the do-while reads it before calling moveToNext;
		// an empty table is skipped.
		if (results.getCount() > 0) {
			do {
				ids.add(results.getString(0));
			} while (results.moveToNext());
		}
		results.close();
		db.close();
		return ids;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, String> game = games.get(position);
		if ("1".equals(game.get("num_game"))) {
			Intent details = new Intent(this, Game_Details.class);
			for (String key : game.keySet()) {
				details.putExtra(key, game.get(key));
			}
			// element_change carries the position back so that onActivityResult finds the row.
			details.putExtra("element_change", position);
			details.putExtra("lang", Locale.getDefault().getLanguage());
			details.putExtra("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			startActivityForResult(details, 1);
			overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_leave);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Any OK result updates a row, whatever the request code; both flags default to false,
			// that is "no".
			HashMap<String, String> game = games.get(data.getIntExtra("element_change", 0));
			game.put("in_prefer", data.getBooleanExtra("addremove_pref", false) ? "si" : "no");
			game.put("in_note", data.getBooleanExtra("addremove_note", false) ? "si" : "no");
			adapter.notifyDataSetChanged();
		}
	}
}
