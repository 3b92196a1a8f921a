/*
 * Taps through the device choice screens as a person would and checks which activity each tap
 * starts and with which extras: BelnovelHomeActivity, RecentDevicesActivity,
 * SelectPeripheralActivity, then BluetoothActivity for Bluetooth models or
 * VitalSnapInstructionsActivity for camera models. SessionManager keeps two recent lists, one for
 * Bluetooth peripherals (getPeripherals(true)) and one for camera ones (false). setUp empties both
 * and clears AppFlags.readingSubmitted, because the screens read that static state. row() lays out
 * a RecyclerView so its view holders exist, and BluetoothActivityTest uses it as well.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.adapter.PeripheralTypeAdapter;
import com.ixtatix.instantphr.iphr.model.session.ReadingType;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Devices home -> recent devices -> one type's models, as a person taps through them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChoiceTest {

    @Before
    public void setUp() {
        AppFlags.readingSubmitted = false;
        SessionManager.getInstance().getPeripherals(true).clear();
        SessionManager.getInstance().getPeripherals(false).clear();
    }

    /**
     * A RecyclerView binds view holders only on layout, so the list is measured and laid out in a
     * 1000 by 10000 box and pending posts are run; the result is null if that position was not
     * bound.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void choosingAModelKeepsItAsRecentAndOpensItForPairingOrReading() {
        ActivityController<BelnovelHomeActivity> homeController = Robolectric.buildActivity(BelnovelHomeActivity.class).setup();
        BelnovelHomeActivity home = homeController.get();
        // No recent Bluetooth model yet, since setUp emptied the lists.
        assertEquals(0, ((ListView) home.findViewById(R.id.lstRecentBle)).getAdapter().getCount());
        home.findViewById(R.id.btnBLEConnect).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The connect button opens the recents for Bluetooth.
        assertTrue(next.getBooleanExtra("isBLE", false));

        // One row per reading type of the catalogue, in ReadingType order, no recent section yet.
        RecentDevicesActivity recent = Robolectric.buildActivity(RecentDevicesActivity.class, next).setup().get();
        RecyclerView types = (RecyclerView) recent.findViewById(R.id.activity_select_peripheral_type_list);
        assertEquals(ReadingType.values().length, types.getAdapter().getItemCount());
        // Row position equals the ordinal because, without recents, the list holds only the type
        // rows, in ReadingType order.
        RecyclerView.ViewHolder bloodPressure = row(types, ReadingType.BLOOD_PRESSURE.ordinal());
        assertEquals(recent.getString(R.string.reading_type_blood_pressure),
                ((TextView) bloodPressure.itemView.findViewById(R.id.adapter_select_peripheral_type_text)).getText().toString());
        bloodPressure.itemView.performClick();
        next = shadowOf(recent).getNextStartedActivity();
        assertEquals(SelectPeripheralActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ReadingType.BLOOD_PRESSURE, next.getSerializableExtra("peripheral_type"));

        // The blood pressure models of the catalogue, by name; one that must pair opens for pairing.
        List<String> names = new ArrayList<>();
        for (BluetoothPeripheral p : BluetoothPeripheral.getSupportedPeripherals()) {
            if (p.getType() == Peripheral.PeripheralType.BloodPressure) names.add(p.getName());
        }
        // The screen lists models sorted by name, so the expected names are sorted the same way.
        Collections.sort(names);
        SelectPeripheralActivity select = Robolectric.buildActivity(SelectPeripheralActivity.class, next).setup().get();
        RecyclerView models = (RecyclerView) select.findViewById(R.id.activity_select_peripheral_list);
        assertEquals(names.size(), models.getAdapter().getItemCount());
        int pairing = 0;
        while (!bluetoothPeripheralNamed(names.get(pairing)).requiresPairing()) pairing++;
        RecyclerView.ViewHolder model = row(models, pairing);
        assertEquals(names.get(pairing), ((TextView) model.itemView.findViewById(R.id.adapter_select_peripheral_text)).getText().toString());
        model.itemView.performClick();
        next = shadowOf(select).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(names.get(pairing), ((Peripheral) next.getSerializableExtra("peripheral")).getName());
        assertTrue(next.getBooleanExtra("isPairing", false));
        // Choosing the model puts it first in the Bluetooth recents.
        assertEquals(names.get(pairing), SessionManager.getInstance().getPeripherals(true).get(0).getName());

        // Back home (after a submission too) the model is listed as recent and opens for reading.
        AppFlags.readingSubmitted = true;
        homeController.pause().resume();
        ListView recentBle = (ListView) home.findViewById(R.id.lstRecentBle);
        assertEquals(1, recentBle.getAdapter().getCount());
        shadowOf(recentBle).performItemClick(0);
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), next.getComponent().getClassName());
        // A recent model opens for reading, not pairing, even one that requires pairing.
        assertFalse(next.getBooleanExtra("isPairing", true));

        // Recent devices shows it under its header, and a tap opens it for reading too.
        recent = Robolectric.buildActivity(RecentDevicesActivity.class, new Intent().putExtra("isBLE", true)).setup().get();
        assertFalse(recent.isFinishing());
        types = (RecyclerView) recent.findViewById(R.id.activity_select_peripheral_type_list);
        // One recent model adds 2 + 1 rows to the type rows; row 1, just under the header at row
        // 0, is that model.
        assertEquals(2 + 1 + ReadingType.values().length, types.getAdapter().getItemCount());
        row(types, 1).itemView.performClick();
        next = shadowOf(recent).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isPairing", true));

        // The settings item opens BelnovelSettingsActivity, whose title comes from
        // title_belnovel_settings.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.title_belnovel_settings),
                Robolectric.buildActivity(BelnovelSettingsActivity.class, next).setup().get().getTitle().toString());
    }

    private static BluetoothPeripheral bluetoothPeripheralNamed(String name) {
        for (BluetoothPeripheral p : BluetoothPeripheral.getSupportedPeripherals()) {
            if (p.getName().equals(name)) return p;
        }
        throw new AssertionError(name);
    }

    @Test
    public void cameraModelsComeFromTheirOwnCatalogueAndOpenTheCameraInstructions() {
        RecentDevicesActivity recent = Robolectric.buildActivity(RecentDevicesActivity.class, new Intent().putExtra("isBLE", false)).setup().get();
        RecyclerView types = (RecyclerView) recent.findViewById(R.id.activity_select_peripheral_type_list);
        // With isBLE false the list shows 2 type rows.
        assertEquals(2, types.getAdapter().getItemCount());
        // Types handed again in the same list after it changed are all listed.
        List<ReadingType> typeList = new ArrayList<>(Arrays.asList(ReadingType.BLOOD_PRESSURE));
        ((PeripheralTypeAdapter) types.getAdapter()).setTypes(typeList);
        // The same list object, grown after the first setTypes, is handed again; the adapter must
        // then show both entries, not a stale count.
        typeList.add(ReadingType.BLOOD_GLUCOSE);
        ((PeripheralTypeAdapter) types.getAdapter()).setTypes(typeList);
        assertEquals(2, types.getAdapter().getItemCount());
        row(types, 0).itemView.performClick();
        Intent next = shadowOf(recent).getNextStartedActivity();
        // Row 0 opens the model list with isBLE still false.
        assertFalse(next.getBooleanExtra("isBLE", true));

        SelectPeripheralActivity select = Robolectric.buildActivity(SelectPeripheralActivity.class, next).setup().get();
        RecyclerView models = (RecyclerView) select.findViewById(R.id.activity_select_peripheral_list);
        // The camera catalogue offers two models for this type.
        assertEquals(2, models.getAdapter().getItemCount());
        row(models, 0).itemView.performClick();
        next = shadowOf(select).getNextStartedActivity();
        assertEquals(VitalSnapInstructionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Peripheral.ConnectionType.OCR, ((Peripheral) next.getSerializableExtra("peripheral")).getConnectionType());
        // The chosen camera model is added to the camera recents only, leaving the Bluetooth
        // recents empty.
        assertEquals(1, SessionManager.getInstance().getPeripherals(false).size());
        assertTrue(SessionManager.getInstance().getPeripherals(true).isEmpty());
    }

    /** A drag that starts on a row of a recents list, which shows all its rows, scrolls the page. */
    @Test
    public void aDragOnARecentRowScrollsThePage() {
        // Three Bluetooth recents and every camera model make the page taller than the ScrollView,
        // which is checked before dragging.
        for (int i = 0; i < 3; i++) {
            SessionManager.getInstance().addPeripheral(BluetoothPeripheral.getSupportedPeripherals().get(i), true);
        }
        for (OCRPeripheral p : OCRPeripheral.getSupportedPeripherals()) {
            SessionManager.getInstance().addPeripheral(p, false);
        }
        BelnovelHomeActivity home = Robolectric.buildActivity(BelnovelHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView page = (ScrollView) home.findViewById(R.id.scrollMain);
        ListView list = (ListView) home.findViewById(R.id.lstRecentBle);
        assertTrue(page.getChildAt(0).getHeight() > page.getHeight());
        long down = SystemClock.uptimeMillis();
        int y = list.getTop() + list.getHeight() / 2;
        // Seven events: down at the list's middle, five moves and an up, each 20 ms later and 40
        // px higher, 240 px in all over 120 ms.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, 50, y - 40 * i, 0));
        }
        // A positive scroll shows the page, not the list, took the upward drag.
        assertTrue(page.getScrollY() > 0);
    }
}
