/*
 * Follows the force-stop path end to end: a headset disconnection makes NaviService start
 * StopService, which opens App info for the saved app, and NaviAccessibilityService then clicks
 * Force stop and OK in fake windows. The second test marks this app's accessibility service as
 * enabled in the fake AccessibilityManager and checks that BT_Activity then shows the force-stop
 * box checked and never prompts.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForceStopTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A window holding one node, as the Settings app shows it. */
    private static AccessibilityNodeInfo window(AccessibilityNodeInfo node) {
        // The wanted node is a child, so findNode has to descend past the root, which has no text
        // or id, to reach it.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(node);
        return root;
    }

    private static List<Integer> clicksOn(AccessibilityNodeInfo node, NaviAccessibilityService service) {
        // Each call replaces the active window and delivers one event, so each call moves the
        // service on by at most one step.
        shadowOf(service).setRootInActiveWindow(window(node));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        // The actions recorded on that node; empty when the service did not click it.
        return shadowOf(node).getPerformedActions();
    }

    @Test
    public void disconnectionOpensAppInfoAndTheServiceClicksForceStopThenOk() {
        NaviAccessibilityService service = Robolectric.setupService(NaviAccessibilityService.class);
        AccessibilityNodeInfo forceStop = AccessibilityNodeInfo.obtain();
        // The later click happens only if this text equals the force_stop string, ignoring case.
        forceStop.setText("Force stop");
        forceStop.setEnabled(true);
        // force_stop_pending is still false here, so the service ignores the event and clicks
        // nothing.
        assertTrue(clicksOn(forceStop, service).isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetooth_app", NaviServiceTest.NAVI).putBoolean("force_stop_set", true).commit();
        Robolectric.setupService(NaviService.class);
        // Expected to make NaviService start StopService, whose intent is then taken from the
        // application's started activities.
        NaviServiceTest.send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01"));
        // Replaying that intent builds StopService, which reads bluetooth_app and force_stop_set
        // and opens App info.
        StopService stop = Robolectric.buildActivity(StopService.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent appInfo = shadowOf(stop).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + NaviServiceTest.NAVI, appInfo.getDataString());

        // First event after the flag is set: Force stop is clicked and stop_clicked is raised.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), clicksOn(forceStop, service));
        AccessibilityNodeInfo ok = AccessibilityNodeInfo.obtain();
        ok.setViewIdResourceName("android:id/button1");
        // Second event: OK, found by its view id, is clicked, and both flags are reset.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), clicksOn(ok, service));
        assertFalse(NaviAccessibilityService.force_stop_pending);
    }

    @Test
    public void enabledServiceChecksTheBoxAndCheckingItShowsNoPrompt() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        // The enabled service carries only this app's package name, set in its private ResolveInfo
        // field, which BT_Activity is expected to recognize as its own service.
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BT_Activity activity = Robolectric.setupActivity(BT_Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox stop = activity.findViewById(R.id.check_stop);
        assertTrue(stop.isChecked());
        // Two clicks bring the box back to checked, and the dialog count below shows that neither
        // click opened the accessibility prompt.
        stop.performClick();
        stop.performClick();
        assertTrue(stop.isChecked());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // the loading dialog alone
    }
}
