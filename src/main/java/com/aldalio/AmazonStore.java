/*
 * Fills the screen with a WebView that loads a store page built from two intent extras.
 */
package com.aldalio;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

/** Shows the game's page of the Amazon store for the device's language. */
public class AmazonStore extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		WebView webView = new WebView(this);
		setContentView(webView);
		// lang "it" picks the Italian store, and any other value or none picks the US one;
		// amazon_id is appended as it is.
		String store = "it".equals(data.getString("lang")) ? "http://www.amazon.it/dp/" : "http://www.amazon.com/dp/";
		webView.loadUrl(store + data.getString("amazon_id"));
	}
}
