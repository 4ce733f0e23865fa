/*
 * Exercises NaviService through real broadcasts of Bluetooth headset and A2DP state changes, with
 * com.navi saved as the chosen app and given a fake launcher entry. NaviService's connection and
 * button flags are static and outlive each test, so setUp clears them first. send broadcasts and
 * idles the main looper so receivers run before assertions. Tests cover opening the app, the
 * volume, calls, ignored devices, disconnection and StopService, boot and package replacement, and
 * BeyondButton's overlay and tap.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NaviServiceTest {
    /**
     * Package-visible so ForceStopTest can reuse the same package, alongside the static send
     * helper.
     */
    static final String NAVI = "com.navi";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private NaviService service;
    private final BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");

    @Before
    public void setUp() {
        // Static flags left by an earlier test would change what the next broadcast does.
        NaviService.a2dp_connection = false;
        NaviService.headset_connection = false;
        NaviService.is_button_click = false;
        sp.edit().putString("bluetooth_app", NAVI).commit();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = NAVI;
        launcher.activityInfo.name = NAVI + ".Main";
        // Registers com.navi.Main as the MAIN/LAUNCHER activity of com.navi, which the tests
        // expect NaviService to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        service = Robolectric.setupService(NaviService.class);
    }

    static void send(String action, int state, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered through the main looper; idling runs the receivers now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private int musicVolume() {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void headsetConnectionOpensTheAppSetsTheVolumeAndStartsTheButton() {
        // With bluetooth_volume_set on, the saved volume 9 is expected on the music stream after
        // connecting.
        sp.edit().putBoolean("bluetooth_volume_set", true).putInt("bluetooth_volume", 9).commit();
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        assertEquals(NAVI + ".Main", nextActivity().getComponent().getClassName());
        assertEquals(9, musicVolume());
        assertEquals(BeyondButton.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void a2dpConnectionOpensTheAppButNotRightAfterAButtonTap() {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        assertEquals(NAVI + ".Main", nextActivity().getComponent().getClassName());
        // No volume is saved here, so the test expects the music stream to go from 1 to 3 on an
        // A2DP connection.
        assertEquals(3, musicVolume());
        // An A2DP connection alone does not start BeyondButton; only the headset case does in
        // these tests.
        assertNull(shadowOf(app).getNextStartedService());

        NaviService.is_button_click = true;
        // A connection right after a button tap must not reopen the app, and it consumes the flag.
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        assertNull(nextActivity());
        assertFalse(NaviService.is_button_click);
    }

    @Test
    public void connectionDuringACallOrFromAnUncheckedDeviceChangesNothing() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook calls must block any reaction to connections.
        for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(call);
            send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
            send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        }
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        DbAdapter db = new DbAdapter(app);
        db.open();
        // The car's address without its colons, so the car counts as an unchecked device.
        db.createBook("001122334401");
        db.close();
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        assertNull(nextActivity());
        assertNull(shadowOf(app).getNextStartedService());
        // Ignored connections must leave neither flag set.
        assertFalse(NaviService.headset_connection || NaviService.a2dp_connection);
    }

    @Test
    public void lastDisconnectionStopsTheButtonAndStopServiceClosesTheApp() {
        // Media audio still counts as connected, so the headset disconnection is not the last one:
        // BeyondButton stops but the app is not closed.
        NaviService.a2dp_connection = true;
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, car);
        assertEquals(BeyondButton.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(nextActivity());

        // With both links gone, StopService is started, and as a new task because a service starts
        // it.
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, car);
        Intent stop = nextActivity();
        assertEquals(StopService.class.getName(), stop.getComponent().getClassName());
        assertTrue((stop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        StopService closing = Robolectric.buildActivity(StopService.class, stop).setup().get();
        assertTrue(shadowOf(closing).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // force_stop_set is unset, so StopService goes home and kills the app's background
        // processes.
        assertEquals(NAVI, shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertTrue(closing.isFinishing());

        sp.edit().remove("bluetooth_app").commit();
        // Without a saved app, StopService starts nothing and still finishes.
        StopService idle = Robolectric.buildActivity(StopService.class, stop).setup().get();
        assertNull(shadowOf(idle).getNextStartedActivity());
        assertTrue(idle.isFinishing());
    }

    @Test
    public void destroyedServiceNoLongerOpensTheApp() {
        // After onDestroy, a connection must no longer open the app.
        service.onDestroy();
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, car);
        assertNull(nextActivity());
    }

    @Test
    public void bootStartsNaviServiceAndReplacingThePackageReopensNaviMode() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NaviService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Replacing this app's own package is expected to reopen NaviMode.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:soo.project.navimode")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NaviMode.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void floatingButtonShowsOnlyWithIconSetAndATapConnectsMediaAudio() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        Robolectric.setupService(BeyondButton.class);
        // Overlay drawing is not yet allowed, so no view is added.
        assertTrue(windows.getViews().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        sp.edit().putBoolean("icon_set", false).commit();
        Robolectric.setupService(BeyondButton.class);
        // Overlay drawing is allowed but icon_set is false, so still no view.
        assertTrue(windows.getViews().isEmpty());

        sp.edit().putBoolean("icon_set", true).commit();
        ServiceController<BeyondButton> button = Robolectric.buildService(BeyondButton.class).create();
        assertEquals(1, windows.getViews().size());
        BluetoothA2dp a2dp = mock(BluetoothA2dp.class);
        // The mock A2DP proxy lets verify see the connect call that the tap makes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BeyondButton.setBTDevice(car);
        windows.getViews().get(0).performClick();
        // Idling lets the profile proxy callback run before the flag and the connect call are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NaviService.is_button_click);
        verify(a2dp).connect(car);

        // destroy removes the view, since this instance did add one.
        button.destroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
