package soo.project.navimode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class Dummy_Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the accessibility settings, where the user turns on NaviAccessibilityService
		startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
		// Finishes at once so this activity leaves no screen of its own behind the settings.
		finish();
	}
}
