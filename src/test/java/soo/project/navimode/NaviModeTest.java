/*
 * Checks that NaviMode builds three tabs with the expected labels and target activities. A custom
 * TabActivity shadow replaces Robolectric's own, so getTabHost returns the host from the inflated
 * layout.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NaviModeTest.ShadowRealTabActivity.class)
public class NaviModeTest {

    /** Robolectric's own TabActivity shadow hands out an empty TabHost; this one gives the layout's. */
    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowActivityGroup {
        @RealObject TabActivity real;

        @Implementation
        protected TabHost getTabHost() {
            // The reflector's @Direct method calls TabActivity's own getTabHost instead of looping
            // back into this shadow.
            return reflector(TabActivityReflector.class, real).getTabHost();
        }
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();
    }

    @Test
    public void startsWithTheAppsDevicesAndHelpTabs() {
        NaviMode activity = Robolectric.setupActivity(NaviMode.class);
        ShadowTabHost host = shadowOf(activity.getTabHost());
        int[] labels = {R.string.app_name, R.string.buetooth_select, R.string.help};
        Class<?>[] screens = {BT_Activity.class, Pairing_Activity.class, Help.class};
        for (int i = 0; i < 3; i++) {
            // Tags run from tab_test1 to tab_test3, and index i pairs with labels[i] and
            // screens[i].
            ShadowTabHost.ShadowTabSpec tab = Shadow.extract(host.getSpecByTag("tab_test" + (i + 1)));
            assertEquals(activity.getString(labels[i]), tab.getIndicatorLabel());
            // Each tab's content is an intent, and only its target class is compared.
            assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
        }
    }
}
