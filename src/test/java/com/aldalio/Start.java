/*
 * Uses GameListTest.launcher, idles the main looper for about a second so picture downloads can
 * land, then prints the visible rows with their maps and draws the decor view into a bitmap.
 */
package com.aldalio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host does, not a test: opens the launcher on the platform given by
 * -Dplatform= (PC when none), prints its rows and draws its window to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * The NATIVE graphics mode on the class is what lets window.draw produce real pixels.
	 */
	@Test
	public void start() throws Exception {
		Game_List list = GameListTest.launcher(System.getProperty("platform", "PC"));
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView rows = list.getListView();
		// getChildCount counts only the rows laid out on screen, so a long list prints just its
		// top.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Items are Game_List's row maps, so in_prefer and in_note read as "si" or "no".
			Map<?, ?> game = (Map<?, ?>) rows.getItemAtPosition(i);
			System.out.println(GameListTest.text(row, R.id.game_name) + " | " + GameListTest.text(row, R.id.game_release_date)
					+ ("si".equals(game.get("in_prefer")) ? " | favourite" : "") + ("si".equals(game.get("in_note")) ? " | note" : ""));
		}
		View window = list.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
