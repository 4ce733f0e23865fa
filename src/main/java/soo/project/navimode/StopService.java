/*
 * Runs once and finishes at once. It reads the package saved under bluetooth_app; with
 * force_stop_set on it sets force_stop_pending and opens that package's App info screen, otherwise
 * it goes home and kills the package's background processes. With no saved package it only
 * finishes.
 */
package soo.project.navimode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

// Closes the chosen navigation app when the car disconnects; shows no screen
public class StopService extends Activity {
	private static final String BLUETOOTH_APP = "bluetooth_app";
	private static final String FORCE_STOP_SET = "force_stop_set";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String app = sp.getString(BLUETOOTH_APP, null);
		if (app != null) {
			if (sp.getBoolean(FORCE_STOP_SET, false)) {
				// NaviAccessibilityService presses Force stop on the App info screen
				NaviAccessibilityService.force_stop_pending = true;
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app)));
			} else {
				// Home comes first so the app is in the background, since killBackgroundProcesses
				// acts on background processes only.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(app);
			}
		}
		finish();
	}
}
