/*
 * Shows a tree-structured menu in a list and lets the user move through it and switch patient
 * records. The menu comes from menu XML held by AccountManager, which MenuParser turns into
 * TreeNode roots. Only the children of the first root are used as the top level. currentItems is
 * the level now on screen: opening a folder replaces it with the folder's children, and the back
 * button climbs to the level above. Opening a page builds a URL and either starts an outside
 * viewer or hands it to the host activity through ReadingCallback. The record dialog calls
 * changeRecord, which notifies the activity, redraws the header and returns the menu to the top
 * level, so a menu must already be loaded.
 */
package com.ixtatix.instantphr.iphr.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.adapter2.FolderAdapter;
import com.ixtatix.instantphr.iphr.adapter2.ProfileSelectAdapter;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.ActionType;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.MenuParser;
import com.ixtatix.instantphr.iphr.navigation.HistoryEntry;
import com.ixtatix.instantphr.iphr.model.ReadingCallback;
import com.ixtatix.instantphr.iphr.model.TreeNode;
import com.ixtatix.instantphr.soap.PatientRecord;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MenuFragment extends ListFragment {

    /**
     * Reassigned in onActivityCreated from the activity's hierarchy; every adapter change targets
     * this list.
     */
    private ListView listView;
    /**
     * Host activity cast to ReadingCallback; it receives record switches, notification refreshes
     * and URLs to open.
     */
    private ReadingCallback coordinator;
    private TextView siteNameLabel;
    private ImageView profileImage;
    private TextView displayNameLabel;
    private ImageButton backButton;
    private View rootView;

    /**
     * Nodes of the level on screen, and the same list given to the adapter, so click positions
     * index it directly; back navigation reads entry 0's parent chain, so a shown level must be
     * non-empty.
     */
    private ArrayList<TreeNode> currentItems = null;
    /**
     * Roots from MenuParser; menuRoots.get(0).children is the top level for load, reset and
     * history.
     */
    private ArrayList<TreeNode> menuRoots = null;
    private FolderAdapter menuAdapter = null;
    private int level = 0;
    /**
     * Last clicked row; resetMenu puts it back to 0.
     */
    private int selectedPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        // The cast throws ClassCastException when the host activity does not implement
        // ReadingCallback.
        coordinator = (ReadingCallback) getActivity();
        if (coordinator == null) {
            Log.d("Coordinator Empty", "MenuFragment");
        } else {
            Log.d("Coordinator Ready", "MenuFragment");
        }

        backButton = (ImageButton) rootView.findViewById(R.id.btnBack);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        Log.d("onCreateView", "MenuFragment");
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("onActivityCreated", "MenuFragment");

        // Views are looked up again through the activity, so later code works on the instances in
        // the activity's current layout.
        listView = (ListView) getActivity().findViewById(android.R.id.list);

        siteNameLabel = (TextView) getActivity().findViewById(R.id.lblSiteNameLeft);
        profileImage = (ImageView) getActivity().findViewById(R.id.imgProfileView);
        displayNameLabel = (TextView) getActivity().findViewById(R.id.lblDisplayNameLeft);

        backButton = (ImageButton) getActivity().findViewById(R.id.btnBack);

        // Hidden at the top level; a folder click or history replay shows it.
        backButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // go up one menu level
                ArrayList<TreeNode> menu = (ArrayList<TreeNode>) currentItems.get(0).parent.parent.children;

                // The first item's parent is the open folder, and that folder's parent holds the
                // level above. In Root > A > B, the items of B lead to B, then A, so A.children is
                // shown, which contains B.
                menuAdapter = new FolderAdapter(getActivity(),
                        menu);

                currentItems = menu;

                listView.setAdapter(menuAdapter);

                // When the grandparent of the newly shown level has no url, the code treats this
                // as the top and hides the button again.
                if (currentItems.get(0).parent.parent.url == null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        });

        LinearLayout selLayout = (LinearLayout) getActivity().findViewById(R.id.SelectRecordLayout);

        selLayout.setClickable(true);
        selLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog row index equals the index in this list, which changeRecord and
                // setSelectedIndex rely on.
                final ArrayList<PatientRecord> list = AccountManager.getInstance().getRecords();
                final AlertDialog.Builder dialog = new AlertDialog.Builder(MenuFragment.this.getActivity())
                        .setTitle(MenuFragment.this.getResources().getString(R.string.text_change_record))
                        .setCancelable(true)
                        .setNegativeButton(MenuFragment.this.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                })
                        .setAdapter(new ProfileSelectAdapter(getActivity(), list),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // switch to the chosen record
                                        MenuFragment.this.changeRecord(which);
                                        AccountManager.getInstance().setSelectedIndex(which);
                                    }
                                });
                dialog.show();
            }
        });

        // Without a login the header and menu stay empty, but the two click listeners above are
        // already registered.
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }

        PatientRecord ph = AccountManager.getInstance().getSelectedRecord();
        if (ph != null) {
            // The header shows the selected record's decoded image and display name; with no
            // selected record it is left unchanged.
            Bitmap profile = ImageDecoder.decodeBitmap(ph.recordImage);
            this.profileImage.setImageBitmap(profile);
            this.displayNameLabel.setText(ph.displayName);

        }

        // Any exception from reading or parsing the menu, including an empty root list at get(0),
        // is only logged, and the list keeps no adapter.
        try {
            String mobileMenuString = AccountManager.getInstance().getMenuXml();
            // An empty menu string leaves the list without an adapter.
            if (!mobileMenuString.isEmpty()) {
                Log.d("MenuFragment", "loaded menu");
                MenuParser mobileMenuList = new MenuParser();
                mobileMenuList.parse(mobileMenuString);
                menuRoots = (ArrayList<TreeNode>) mobileMenuList.getMenuItems();
                currentItems = (ArrayList<TreeNode>) menuRoots.get(0).children;
                Log.d("MobileMenuList", String.valueOf(menuRoots.size()));
                menuAdapter = new FolderAdapter(getActivity(),
                        (ArrayList<TreeNode>) menuRoots.get(0).children);

                getListView().setSelector(R.drawable.menu_selector);

                listView.setAdapter(menuAdapter);

            }
        } catch (Exception ex) {
            Log.d("Error " + ex.getMessage(), "MenuFragment");
        }

    }

    /**
     * The coordinator is told first: a CHANGERECORD login, then a notification count refresh, then
     * the switch. After that the header is redrawn for recordno and the menu goes back to its top
     * level, which needs menuRoots from an earlier load.
     */
    public void changeRecord(int recordno) {

        coordinator.onLogin(ActionType.CHANGERECORD, recordno, false);

        coordinator.onRefreshNotificationCount(recordno);

        coordinator.onSwitchRecord(recordno);
        showRecord(recordno);
        resetMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("MenuFragment", "Current" + currentItems.get(position).label + " Item " + currentItems.get(position).children);
        selectedPosition = position;

        // A folder replaces the shown level with its children and shows the back button; nothing
        // is opened.
        if (currentItems.get(selectedPosition).isFolder) {
            menuAdapter = new FolderAdapter(getActivity(),
                    (ArrayList<TreeNode>) currentItems.get(position).children);

            currentItems = (ArrayList<TreeNode>) currentItems.get(position).children;

            backButton.setVisibility(View.VISIBLE);

            listView.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();
        } else {

            // An isExternalUrl of 0 means url is relative to the site: site URL S and url p give
            // S/p. Any other value uses url as it is.
            Integer viewType = currentItems.get(position).isExternalUrl;
            String url;
            if (viewType == 0) {
                url = AccountManager.getInstance().getSiteUrl() + "/" + currentItems.get(position).url;
            } else {
                url = currentItems.get(position).url;
            }

            l.setItemChecked(position, true);
            v.setSelected(true);
            listView.setItemChecked(position, true);
            listView.setSelected(true);
            Log.d("MobileMenuList", "onListItemClick - " + currentItems.get(position).url);

            // The current page is recorded before opening, so it matches the URL about to load.
            AppConfig.setCurrentPage(url);

            // Only the value 1 leaves the app through an ACTION_VIEW intent. Any other value, 0
            // included, loads through the coordinator with the flag set to true.
            if (viewType == 1) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                coordinator.onOpenUrl(url, true);
            }
        }

    }

    /**
     * Redraws the header from whichever record AccountManager now holds as selected; nothing
     * changes when there is none.
     */
    public void refreshProfile() {
        PatientRecord ph = AccountManager.getInstance().getSelectedRecord();
        if (ph != null) {
            Bitmap profile = ImageDecoder.decodeBitmap(ph.recordImage);
            profileImage.setImageBitmap(profile);
            displayNameLabel.setText(ph.displayName);

        }

    }

    /**
     * Makes recordIndex the selected record before drawing it; the index must lie within
     * getRecords(), or get throws.
     */
    public void showRecord(int recordIndex) {

        PatientRecord ph = AccountManager.getInstance().getRecords().get(recordIndex);

        AccountManager.getInstance().setSelectedIndex(recordIndex);
        if (ph != null) {

            Bitmap profile = ImageDecoder.decodeBitmap(ph.recordImage);
            profileImage.setImageBitmap(profile);
            displayNameLabel.setText(ph.displayName);

        }

    }

    /**
     * Unlike onActivityCreated, this also hands the top-level items to AccountManager and sets the
     * site label. It catches nothing, so a parse error or an empty root list reaches the caller.
     */
    public void loadMenu() {
        String mobileMenuString = AccountManager.getInstance().getMenuXml();

        siteNameLabel = (TextView) getActivity().findViewById(R.id.lblSiteNameLeft);
        profileImage = (ImageView) getActivity().findViewById(R.id.imgProfileView);
        displayNameLabel = (TextView) getActivity().findViewById(R.id.lblDisplayNameLeft);

        siteNameLabel.setText(getResources().getString(com.belnovel.mobile.R.string.app_name));

        if (!mobileMenuString.isEmpty()) {
            Log.d("MenuFragment", "loaded menu");
            MenuParser mobileMenuList = new MenuParser();
            mobileMenuList.parse(mobileMenuString);
            menuRoots = (ArrayList<TreeNode>) mobileMenuList.getMenuItems();

            currentItems = (ArrayList<TreeNode>) menuRoots.get(0).children;

            AccountManager.getInstance().setMenuItems((ArrayList<TreeNode>) menuRoots.get(0).children);

            Log.d("MobileMenuList", String.valueOf(menuRoots.size()));
            menuAdapter = new FolderAdapter(getActivity(),
                    (ArrayList<TreeNode>) menuRoots.get(0).children);
            listView.setAdapter(menuAdapter);
        }
    }

    /**
     * Returns to the first root's children with the back button hidden; menuRoots must already be
     * set, or this throws.
     */
    private void resetMenu() {
        backButton.setVisibility(View.INVISIBLE);
        selectedPosition = 0;
        currentItems = (ArrayList<TreeNode>) menuRoots.get(0).children;
        menuAdapter = new FolderAdapter(getActivity(),
                (ArrayList<TreeNode>) menuRoots.get(0).children);
        listView.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Replays a history entry. A null URL means the top level. Otherwise getPosition indexes the
     * level now shown, so entries must be replayed in the order they were recorded.
     */
    public void navigateTo(HistoryEntry response) {
        if (response.getUrl() == null) {
            resetMenu();
            listView.setSelected(true);
            return;
        }
        int item = response.getPosition();
        // A folder goes down one level as a click would, then checks the same position in the new
        // list.
        if (currentItems.get(item).isFolder) {
            menuAdapter = new FolderAdapter(getActivity(),
                    (ArrayList<TreeNode>) currentItems.get(item).children);

            currentItems = (ArrayList<TreeNode>) currentItems.get(item).children;

            backButton.setVisibility(View.VISIBLE);

            listView.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();

            listView.setItemChecked(item, true);
            listView.setSelected(true);

        } else {
            // For a page, back button visibility comes from the entry. The URL is always built
            // relative to the site, whatever isExternalUrl says, and false is passed where a click
            // passes true.
            backButton.setVisibility(response.isVisible() ? View.VISIBLE : View.INVISIBLE);
            listView.setItemChecked(item, true);
            listView.setSelected(true);
            Log.d("MobileMenuList", "onListItemClick - " + currentItems.get(item).url);

            AppConfig.setCurrentPage(AccountManager.getInstance().getSiteUrl() + "/" + currentItems.get(item).url);

            coordinator.onOpenUrl(AccountManager.getInstance().getSiteUrl() + "/" + currentItems.get(item).url, false);
        }

    }

    /**
     * Hides only the inflated root view; the menu level and adapter stay as they are.
     */
    public void hide() {
        rootView.setVisibility(View.INVISIBLE);
    }
}
