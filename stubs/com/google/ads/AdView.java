// Stand-in for the ad service's banner, which is not rebuilt here: loadAd shows a plain band
// that marks where the ad would be, destroy takes it away.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores the request and shows a fixed band; the real one fetches ads.
	 */
	public void loadAd(AdRequest request) {
		removeAllViews();
		TextView band = new TextView(getContext());
		band.setText("Ad");
		band.setTextColor(Color.BLACK);
		band.setBackgroundColor(Color.LTGRAY);
		addView(band);
	}

	public void destroy() {
		setVisibility(GONE);
	}
}
