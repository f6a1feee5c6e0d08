/*
 * Loads a picture by URL into an ImageView. One shared background thread reads it from the cache
 * file or, on first use, copies the URL's stream there, then decodes it and posts the result to
 * the UI thread. The cache file outlives the loader, so later screens reuse it.
 */
package com.aldalio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads pictures off the UI thread, one at a time, into a file cache under the app's cache
 * dir, so that a picture is downloaded once.
 */
public class ImageLoader {

	/**
	 * Static, so every loader queues on one thread; a second request for a URL runs after the
	 * first has written the file.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "pictures");
		cacheDir.mkdirs();
	}

	/** Sets the picture only while the view's tag still equals url: list rows are recycled. */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// Named by url.hashCode(), so every loader maps a URL to the same file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, file.toPath());
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partial file so that the next request downloads again instead of
				// decoding it.
				file.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
