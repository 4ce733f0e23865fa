/*
 * Shows a floating icon over other apps and, on a tap, asks the Bluetooth A2DP profile to connect
 * the device last passed to setBTDevice. That device sits in a static field, so it is shared by
 * every instance and must be set before a tap. onCreate adds the view only when the icon_set
 * preference is on (default true) and overlay drawing is allowed, and onDestroy removes it only if
 * it was added.
 */
package soo.project.navimode;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

// While the headset is connected, a button floats over other apps: a tap connects media audio (A2DP)
public class BeyondButton extends Service {
	private static final String ICON_SET = "icon_set";
	private static BluetoothDevice mDevice;
	private WindowManager wm;
	private ImageView mButton;

	public static void setBTDevice(BluetoothDevice device) {
		mDevice = device;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Returning here leaves mButton null, which is what onDestroy checks before removing the
		// view.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ICON_SET, true) || !Settings.canDrawOverlays(this))
			return;
		mButton = new ImageView(this);
		mButton.setImageResource(R.drawable.icon);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raised before connecting so NaviService can tell that the coming A2DP connection
				// came from this button; NaviServiceTest expects the next A2DP connection not to
				// reopen the app and to clear the flag.
				NaviService.is_button_click = true;
				final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				adapter.getProfileProxy(BeyondButton.this, new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						((BluetoothA2dp) proxy).connect(mDevice);
						// The proxy is released right after its single connect request.
						adapter.closeProfileProxy(profile, proxy);
					}

					@Override
					public void onServiceDisconnected(int profile) {
					}
				}, BluetoothProfile.A2DP);
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.addView(mButton, params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mButton != null) wm.removeView(mButton);
	}
}
