/*
 * Home screen for connected devices. Inside a scrolling layout it shows two lists of recently used
 * peripherals from SessionManager: Bluetooth ones from getPeripherals(true) and non-Bluetooth ones
 * from getPeripherals(false). Each list has a button that opens RecentDevicesActivity in that
 * mode, and the button's background reflects whether that mode had any recents when the activity
 * was created. loadDevices rebuilds both adapters on create and on every resume, then sizes each
 * list to its content so the outer ScrollView scrolls the whole page. Tapping a row reads the same
 * list again by position and opens BluetoothActivity in reading mode or the VitalSnap
 * instructions.
 */
package com.ixtatix.instantphr.iphr.activity.belnovel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.adapter.PeripheralListAdapter;
import com.ixtatix.instantphr.iphr.model.session.SessionManager;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothPeripheral;

public class BelnovelHomeActivity extends AppCompatActivity {

    private static String tag = BelnovelHomeActivity.class.getCanonicalName();
    Button bleConnectButton;
    Button nonBleConnectButton;

    ListView bleDeviceList;
    ListView nonBleDeviceList;
    private PeripheralListAdapter bleAdapter;
    private PeripheralListAdapter nonBleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belnovel_home);
        Log.d(tag, "onCreate...");
        setTitle(getResources().getString(R.string.title_connected_devices));

        SessionManager.getInstance().getPeripherals(true);

        bleDeviceList = (ListView) findViewById(R.id.lstRecentBle);
        // Touching the list asks its parent not to intercept the gesture while the list has rows
        // out of view, so the list scrolls itself inside the outer ScrollView; a list that shows
        // all its rows leaves the drag to the page. Returning false lets the list's normal touch
        // handling run.
        bleDeviceList.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of a child view that can scroll
                v.getParent().requestDisallowInterceptTouchEvent(v.canScrollVertically(-1) || v.canScrollVertically(1));
                return false;
            }
        });
        // Starts the Bluetooth list at 200 pixels high; setListHeightToContent in loadDevices then
        // replaces the height.
        bleDeviceList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));

        nonBleDeviceList = (ListView) findViewById(R.id.lstRecentNonBle);
        // Same touch handling for the non-Bluetooth list, which keeps its layout height until
        // setListHeightToContent sets it.
        nonBleDeviceList.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of a child view that can scroll
                v.getParent().requestDisallowInterceptTouchEvent(v.canScrollVertically(-1) || v.canScrollVertically(1));
                return false;
            }
        });

        bleConnectButton = (Button) findViewById(R.id.btnBLEConnect);
        //when click this butoon
        bleConnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //open Reccent Device View
                Intent myIntent = new Intent(BelnovelHomeActivity.this, RecentDevicesActivity.class);
                // isBLE true makes RecentDevicesActivity list Bluetooth recents and types.
                myIntent.putExtra("isBLE", true);
                startActivity(myIntent);
            }
        });

        // The text is cleared so only the background image shows: connected when at least one
        // Bluetooth recent exists, notconnected otherwise. This is set only in onCreate, so it is
        // not refreshed on resume.
        bleConnectButton.setText("");
        if (SessionManager.getInstance().getPeripherals(true).size() > 0) {
            bleConnectButton.setBackgroundResource(R.drawable.connected);
        } else {
            bleConnectButton.setBackgroundResource(R.drawable.notconnected);
        }

        nonBleConnectButton = (Button) findViewById(R.id.btnNonConnected);
        //when click this butoon
        nonBleConnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //open Reccent Device View
                Intent myIntent = new Intent(BelnovelHomeActivity.this, RecentDevicesActivity.class);
                // isBLE false puts RecentDevicesActivity in OCR mode.
                myIntent.putExtra("isBLE", false);
                startActivity(myIntent);
            }
        });

        nonBleConnectButton.setText("");
        if (SessionManager.getInstance().getPeripherals(false).size() > 0) {
            nonBleConnectButton.setBackgroundResource(R.drawable.connected);
        } else {
            nonBleConnectButton.setBackgroundResource(R.drawable.notconnected);
        }
        //call method and display the connected devices
        loadDevices();

        //enable home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.belnovel_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        //go to belnovel settings
        if (id == R.id.action_settings) {
            Intent signIn = new Intent(this, BelnovelSettingsActivity.class);
            startActivity(signIn);
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadDevices() {
        Log.d(tag, "Loading connected devices");
        // New adapters over fresh lists on every call, so recents added while this screen was in
        // the background appear on resume.
        bleAdapter = new PeripheralListAdapter(this, SessionManager.getInstance().getPeripherals(true));
        bleDeviceList.setAdapter(bleAdapter);
        bleDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes a fresh getPeripherals(true) call, which must return
                // peripherals in the same order as the list the adapter was given. Every Bluetooth
                // row is cast to BluetoothPeripheral and opened in reading mode.
                Peripheral p = SessionManager.getInstance().getPeripherals(true).get(position);
                BluetoothPeripheral btperipheral = (BluetoothPeripheral) p;
                Intent intent = new Intent(BelnovelHomeActivity.this, BluetoothActivity.class);
                intent.putExtra("peripheral", btperipheral);
                intent.putExtra("isPairing", false);
                startActivity(intent);
            }
        });

        // Sizing runs after setAdapter because it measures rows through the list's adapter.
        setListHeightToContent(bleDeviceList);

        nonBleAdapter = new PeripheralListAdapter(this, SessionManager.getInstance().getPeripherals(false));
        nonBleDeviceList.setAdapter(nonBleAdapter);
        nonBleDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BelnovelHomeActivity.this, VitalSnapInstructionsActivity.class);
                // Same lookup by position for the non-Bluetooth list; the peripheral is passed on
                // without a cast.
                Peripheral per = SessionManager.getInstance().getPeripherals(false).get(position);
                intent.putExtra("peripheral", per);
                startActivity(intent);
            }
        });

        setListHeightToContent(nonBleDeviceList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The way back from a submission ends here, so the device screens opened next stay open.
        AppFlags.readingSubmitted = false;
        loadDevices();
        logScreenSize();

        Log.d(tag, "On resume...");
        // Each resume returns the page to the top, since the lists above may have changed height.
        final ScrollView scrlVw = (ScrollView) findViewById(R.id.scrollMain);
        if (scrlVw != null) {
            scrlVw.fullScroll(ScrollView.FOCUS_UP);
            scrlVw.smoothScrollTo(0, 0);
        }
    }

    /**
     * Sets a ListView's height to the sum of its row heights plus dividers so the list does not
     * need to scroll inside the parent ScrollView; nothing happens without an adapter. Example:
     * rows measured at 60, 60 and 80 px with a 2 px divider give 200 + 2 × 2 = 204.
     */
    public static void setListHeightToContent(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Uses an UNSPECIFIED mode, so rows are measured at their natural size rather than
        // squeezed to the list's bounds.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The view from the previous pass goes back in as convertView, so an adapter that
            // reuses it measures every row in one view. Only the first pass gives it layout
            // params.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows, so the divider count is rows minus one,
        // and none for an empty list.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private void logScreenSize() {
        // Masks out the size bits of screenLayout; xlarge and undefined sizes reach the final
        // branch. The result is only logged.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Log.d(tag, "Large screen");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            Log.d(tag, "Normal sized screen");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            Log.d(tag, "Small sized screen");
        } else {
            Log.d(tag, "Screen size is neither large, normal or small");
        }
    }
}
