/*
 * Tests Pairing_Activity under Robolectric: each test fakes two bonded Bluetooth devices, opens
 * the activity, and reads each row's name and check box from the list. A device whose address,
 * with the colons removed, is stored through DbAdapter shows unchecked. Tapping a row flips that
 * state and its stored entry, and a newly opened activity shows the same result.
 */
package soo.project.navimode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class Pairing_ActivityTest {
    /**
     * Insertion order is kept, so the expected strings list Car before Headphones.
     */
    private final Set<BluetoothDevice> paired = new LinkedHashSet<>();

    @Before
    public void setUp() {
        paired.add(device("00:11:22:33:44:01", "Car"));
        paired.add(device("00:11:22:33:44:02", "Headphones"));
        // Runs before each test's setupActivity, which reads these bonded devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The name and check of each row, as "Car+" (checked) or "Car-". */
    private static String rows(Pairing_Activity activity) {
        ListView list = activity.findViewById(R.id.list2);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the reused view makes the adapter build a fresh row.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.app_list_raw_textName)).getText())
                .append(((CheckBox) row.findViewById(R.id.app_list_raw_check)).isChecked() ? "+ " : "- ");
        }
        return rows.toString();
    }

    /**
     * Counts the database rows for the colon-free address: 1 once stored, 0 after removal.
     */
    private static int stored(String address) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.fetchWidget(address);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    @Test
    public void listsPairedDevicesInAdapterOrderCheckedUnlessStored() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // Headphones' address without colons, so only Headphones appears unchecked.
        db.createBook("001122334402");
        db.close();
        assertEquals("Car+ Headphones- ", rows(Robolectric.setupActivity(Pairing_Activity.class)));
    }

    @Test
    public void tappingADeviceUnchecksAndStoresItThenChecksAndRemovesIt() {
        Pairing_Activity activity = Robolectric.setupActivity(Pairing_Activity.class);
        ListView list = activity.findViewById(R.id.list2);

        // Position 0 is Car, the first row in adapter order.
        list.performItemClick(null, 0, 0);
        assertEquals("Car- Headphones+ ", rows(activity));
        assertEquals(1, stored("001122334401"));
        // A second activity reads the database afresh, which shows the tap was saved.
        assertEquals("Car- Headphones+ ", rows(Robolectric.setupActivity(Pairing_Activity.class)));

        list.performItemClick(null, 0, 0);
        assertEquals("Car+ Headphones+ ", rows(activity));
        assertEquals(0, stored("001122334401"));
        assertEquals("Car+ Headphones+ ", rows(Robolectric.setupActivity(Pairing_Activity.class)));
    }

    @Test
    public void withoutBluetoothHardwareTheListIsEmpty() {
        // With Bluetooth unsupported, the activity has no devices to list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("", rows(Robolectric.setupActivity(Pairing_Activity.class)));
    }
}
