/*
 * Checks the Help screen's remove-ads button under purchase states set through IabHelper's static
 * fields, which unpaid resets after each test so later tests start unpaid. With nothing owned and
 * the purchase failing, a tap shows a toast and stores nothing; with remove_ad owned the button is
 * hidden; with the purchase succeeding a tap stores have_item as true.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void unpaid() {
        IabHelper.ownedSkuForTest = null;
        IabHelper.purchaseSucceedsForTest = false;
    }

    @Test
    public void removeAdsPurchaseIsRefusedByTheStandIn() {
        Help help = Robolectric.setupActivity(Help.class);
        View button = help.findViewById(R.id.remove_ad_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The toast the test expects when the purchase is refused.
        assertEquals("Billing is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.contains("have_item"));
    }

    @Test
    public void ownedItemHidesTheButtonAndASuccessfulPurchaseIsSaved() {
        IabHelper.ownedSkuForTest = "remove_ad";
        assertEquals(View.GONE, Robolectric.setupActivity(Help.class).findViewById(R.id.remove_ad_button).getVisibility());

        // A fresh Help is built after changing the fields, so the new state applies from its
        // start.
        IabHelper.ownedSkuForTest = null;
        IabHelper.purchaseSucceedsForTest = true;
        Help help = Robolectric.setupActivity(Help.class);
        assertEquals(View.VISIBLE, help.findViewById(R.id.remove_ad_button).getVisibility());
        help.findViewById(R.id.remove_ad_button).performClick();
        assertTrue(sp.getBoolean("have_item", false));
    }
}
