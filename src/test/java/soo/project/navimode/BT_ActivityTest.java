/*
 * Drives BT_Activity under Robolectric against a fake package manager holding four apps: two
 * plain, one system, and one updated system app. setUp makes AsyncTask work run inline, and start
 * idles the main looper so posted work finishes before any assertion. The tests check the sorted
 * list, choosing and clearing an app, the volume and icon settings in the default
 * SharedPreferences, the force-stop prompt, and that opening the tab starts NaviService.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BT_ActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Runnable::run makes each AsyncTask body run synchronously on submit, so the app list is
        // filled by the time start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.zeta", "Zeta", 0);
        install("com.alpha", "Alpha", 0);
        // A plain system app: THIRD_PARTY_FILTER rejects it, so "System" must not appear in the
        // list.
        install("com.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // An updated system app passes the filter through FLAG_UPDATED_SYSTEM_APP.
        install("com.updated", "Updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
    }

    static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Each app gets a distinct color icon made from its package hash, so the chosen-app image
        // can be matched to one package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(pkg.hashCode()));
    }

    private BT_Activity start() {
        BT_Activity activity = Robolectric.setupActivity(BT_Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(BT_Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Builds a fresh row from the adapter, so the checkbox shows the adapter's current state
        // and not a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String message(BT_Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_message)).getText().toString();
    }

    @Test
    public void listsThirdPartyAndUpdatedSystemAppsByName() {
        BT_Activity activity = start();
        ListView list = activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(activity, i).findViewById(R.id.app_list_raw_textName)).getText().toString());
        // Collator order of the filtered apps; the app under test also appears as NaviMode, and
        // System is filtered out.
        assertEquals(Arrays.asList("Alpha", "NaviMode", "Updated", "Zeta"), names);
        // The loading dialog must be gone once the list is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingAnAppChoosesItAndTappingAgainOrItsIconClearsIt() throws Exception {
        BT_Activity activity = start();
        ListView list = activity.findViewById(R.id.list);
        ImageView image = activity.findViewById(R.id.image_blue_app);
        // While no app is chosen the message shows the message string framed by stars; once one is
        // chosen it is empty.
        String hint = "☆" + activity.getString(R.string.message) + "☆";
        assertEquals(hint, message(activity));

        // Position 0 is Alpha in the sorted list.
        list.performItemClick(null, 0, 0);
        assertEquals("com.alpha", sp.getString("bluetooth_app", null));
        assertEquals(activity.getPackageManager().getApplicationIcon("com.alpha"), image.getDrawable());
        assertTrue(((CheckBox) row(activity, 0).findViewById(R.id.app_list_raw_check)).isChecked());
        assertEquals("", message(activity));

        // A second tap on the chosen row clears the preference and the check, and resets the image
        // to the empty drawable.
        list.performItemClick(null, 0, 0);
        assertNull(sp.getString("bluetooth_app", null));
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.app_list_raw_check)).isChecked());
        assertEquals(R.drawable.empty, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(hint, message(activity));

        // Position 3 is Zeta.
        list.performItemClick(null, 3, 3);
        assertEquals("com.zeta", sp.getString("bluetooth_app", null));
        // Tapping the chosen-app image clears the choice just as tapping the row again does.
        image.performClick();
        assertNull(sp.getString("bluetooth_app", null));
        assertEquals(R.drawable.empty, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(hint, message(activity));
    }

    @Test
    public void volumeCheckBoxAndSeekBarSaveTheVolume() {
        BT_Activity activity = start();
        activity.findViewById(R.id.check_bluetooth_volume).performClick();
        assertTrue(sp.getBoolean("bluetooth_volume_set", false));

        SeekBar seek = activity.findViewById(R.id.BSeekBar);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.getMax());
        // setProgress only updates the label; the volume is saved when tracking stops, which the
        // test triggers by calling the listener directly.
        seek.setProgress(7);
        assertEquals("7", ((TextView) activity.findViewById(R.id.text_blue_volume)).getText().toString());
        assertFalse(sp.contains("bluetooth_volume"));
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(7, sp.getInt("bluetooth_volume", 0));
    }

    @Test
    public void iconCheckBoxSavesIconSet() {
        BT_Activity activity = start();
        CheckBox icon = activity.findViewById(R.id.check_icon_set);
        assertTrue(icon.isChecked());
        icon.performClick();
        assertFalse(sp.getBoolean("icon_set", true));
    }

    @Test
    public void forceStopWithoutAccessibilityServicePromptsAndOpensAccessibilitySettings() {
        BT_Activity activity = start();
        // Unchecked because no accessibility service of this app is enabled in this test.
        assertFalse(((CheckBox) activity.findViewById(R.id.check_stop)).isChecked());
        activity.findViewById(R.id.check_stop).performClick();
        assertTrue(sp.getBoolean("force_stop_set", false));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.access_1), shadowOf(prompt).getMessage().toString());
        // The positive button leads to Dummy_Activity, which the test then runs to see it open
        // accessibility settings and finish.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dummy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dummy_Activity.class.getName(), dummy.getComponent().getClassName());

        Dummy_Activity opened = Robolectric.buildActivity(Dummy_Activity.class, dummy).setup().get();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(opened).getNextStartedActivity().getAction());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void openingTheTabStartsNaviService() {
        start();
        assertEquals(NaviService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheAppsLoadDismissesTheProgressDialog() {
        // An executor that drops tasks keeps loading unfinished, so the activity is destroyed
        // while the progress dialog is still up.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        Robolectric.buildActivity(BT_Activity.class).setup().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
