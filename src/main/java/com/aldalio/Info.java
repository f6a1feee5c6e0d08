/*
 * Makes one TextView the whole screen and fills it with the app name, a space and versionName, as
 * in "Games Release 1.0"; if the package lookup fails, the view stays empty.
 */
package com.aldalio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/** Shows the app's name and version. */
public class Info extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView info = new TextView(this);
		setContentView(info);
		try {
			info.setText(getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
