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

import com.ixtatix.instantphr.iphr.adapter.MenuAdapter;
import com.ixtatix.instantphr.iphr.adapter.RecordAdapter;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.CoordinatorEvent;
import com.ixtatix.instantphr.iphr.database.ImageDecoder;
import com.ixtatix.instantphr.iphr.database.MobileMenuParser;
import com.ixtatix.instantphr.iphr.database.events.MenuSelection;
import com.ixtatix.instantphr.iphr.model.Coordinator;
import com.ixtatix.instantphr.iphr.model.MobileMenuItem;
import com.ixtatix.instantphr.soap.PatientRecord;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MenuFragment extends ListFragment {

    private ListView listView;
    private Coordinator coordinator;
    private TextView siteNameLabel;
    private ImageView profileImage;
    private TextView displayNameLabel;
    private ImageButton backButton;
    private View rootView;

    private ArrayList<MobileMenuItem> currentItems = null;
    private ArrayList<MobileMenuItem> menuRoots = null;
    private MenuAdapter menuAdapter = null;
    private int level = 0;
    private int selectedPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        coordinator = (Coordinator) getActivity();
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

        listView = (ListView) getActivity().findViewById(android.R.id.list);

        siteNameLabel = (TextView) getActivity().findViewById(R.id.lblSiteNameLeft);
        profileImage = (ImageView) getActivity().findViewById(R.id.imgProfileView);
        displayNameLabel = (TextView) getActivity().findViewById(R.id.lblDisplayNameLeft);

        backButton = (ImageButton) getActivity().findViewById(R.id.btnBack);

        backButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // go up one menu level
                ArrayList<MobileMenuItem> menu = (ArrayList<MobileMenuItem>) currentItems.get(0).parent.parent.children;

                menuAdapter = new MenuAdapter(getActivity(),
                        menu);

                currentItems = menu;

                listView.setAdapter(menuAdapter);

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
                final ArrayList<PatientRecord> list = AccountManager.getInstance().getRecordChoices();
                final AlertDialog.Builder dialog = new AlertDialog.Builder(MenuFragment.this.getActivity())
                        .setTitle(MenuFragment.this.getResources().getString(R.string.text_change_record))
                        .setCancelable(true)
                        .setNegativeButton(MenuFragment.this.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                })
                        .setAdapter(new RecordAdapter(getActivity(), list),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // switch to the chosen record
                                        MenuFragment.this.changeRecord(which);
                                        AccountManager.getInstance().setRecordIndex(which);
                                    }
                                });
                dialog.show();
            }
        });

        if (!AccountManager.getInstance().isSignedIn()) {
            return;
        }

        PatientRecord ph = AccountManager.getInstance().getActiveRecord();
        if (ph != null) {
            Bitmap profile = ImageDecoder.decodeBitmap(ph.photo);
            this.profileImage.setImageBitmap(profile);
            this.displayNameLabel.setText(ph.displayName);

        }

        try {
            String mobileMenuString = AccountManager.getInstance().getMobileMenu();
            if (!mobileMenuString.isEmpty()) {
                Log.d("MenuFragment", "loaded menu");
                MobileMenuParser mobileMenuList = new MobileMenuParser();
                mobileMenuList.load(mobileMenuString);
                menuRoots = (ArrayList<MobileMenuItem>) mobileMenuList.getItems();
                currentItems = (ArrayList<MobileMenuItem>) menuRoots.get(0).children;
                Log.d("MobileMenuList", String.valueOf(menuRoots.size()));
                menuAdapter = new MenuAdapter(getActivity(),
                        (ArrayList<MobileMenuItem>) menuRoots.get(0).children);

                getListView().setSelector(R.drawable.menu_selector);

                listView.setAdapter(menuAdapter);

            }
        } catch (Exception ex) {
            Log.d("Error " + ex.getMessage(), "MenuFragment");
        }

    }

    public void changeRecord(int recordno) {

        coordinator.dispatch(CoordinatorEvent.CHANGERECORD, recordno, false);

        coordinator.onRecordChanged(recordno);

        coordinator.loadRecord(recordno);
        showRecord(recordno);
        resetMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("MenuFragment", "Current" + currentItems.get(position).title + " Item " + currentItems.get(position).children);
        selectedPosition = position;

        if (currentItems.get(selectedPosition).hasChildren) {
            menuAdapter = new MenuAdapter(getActivity(),
                    (ArrayList<MobileMenuItem>) currentItems.get(position).children);

            currentItems = (ArrayList<MobileMenuItem>) currentItems.get(position).children;

            backButton.setVisibility(View.VISIBLE);

            listView.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();
        } else {

            Integer viewType = currentItems.get(position).viewType;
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

            AppConfig.setCurrentPage(url);

            if (viewType == 1) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                coordinator.showPage(url, true);
            }
        }

    }

    public void refreshProfile() {
        PatientRecord ph = AccountManager.getInstance().getCurrentRecord();
        if (ph != null) {
            Bitmap moveToFirst = ImageDecoder.decodeBitmap(ph.photo);
            profileImage.setImageBitmap(moveToFirst);
            displayNameLabel.setText(ph.displayName);

        }

    }

    public void showRecord(int recordIndex) {

        PatientRecord ph = (PatientRecord) AccountManager.getInstance().getRecords().get(recordIndex);

        AccountManager.getInstance().setRecordIndex(recordIndex);
        if (ph != null) {

            Bitmap moveToFirst = ImageDecoder.decodeBitmap(ph.photo);
            profileImage.setImageBitmap(moveToFirst);
            displayNameLabel.setText(ph.displayName);

        }

    }

    public void loadMenu() {
        String mobileMenuString = AccountManager.getInstance().getMobileMenu();

        siteNameLabel = (TextView) getActivity().findViewById(R.id.lblSiteNameLeft);
        profileImage = (ImageView) getActivity().findViewById(R.id.imgProfileView);
        displayNameLabel = (TextView) getActivity().findViewById(R.id.lblDisplayNameLeft);

        siteNameLabel.setText(getResources().getString(com.belnovel.mobile.R.string.app_name));

        if (!mobileMenuString.isEmpty()) {
            Log.d("MenuFragment", "loaded menu");
            MobileMenuParser mobileMenuList = new MobileMenuParser();
            mobileMenuList.load(mobileMenuString);
            menuRoots = (ArrayList<MobileMenuItem>) mobileMenuList.getItems();

            currentItems = (ArrayList<MobileMenuItem>) menuRoots.get(0).children;

            AccountManager.getInstance().setMenuItems((ArrayList<MobileMenuItem>) menuRoots.get(0).children);

            Log.d("MobileMenuList", String.valueOf(menuRoots.size()));
            menuAdapter = new MenuAdapter(getActivity(),
                    (ArrayList<MobileMenuItem>) menuRoots.get(0).children);
            listView.setAdapter(menuAdapter);
        }
    }

    private void resetMenu() {
        backButton.setVisibility(View.INVISIBLE);
        selectedPosition = 0;
        currentItems = (ArrayList<MobileMenuItem>) menuRoots.get(0).children;
        menuAdapter = new MenuAdapter(getActivity(),
                (ArrayList<MobileMenuItem>) menuRoots.get(0).children);
        listView.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    public void navigateTo(MenuSelection response) {
        if (response.getTarget() == null) {
            resetMenu();
            listView.setSelected(true);
            return;
        }
        int item = response.getPosition();
        if (currentItems.get(item).hasChildren) {
            menuAdapter = new MenuAdapter(getActivity(),
                    (ArrayList<MobileMenuItem>) currentItems.get(item).children);

            currentItems = (ArrayList<MobileMenuItem>) currentItems.get(item).children;

            backButton.setVisibility(View.VISIBLE);

            listView.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();

            listView.setItemChecked(item, true);
            listView.setSelected(true);

        } else {
            backButton.setVisibility(response.isBackVisible() ? View.VISIBLE : View.INVISIBLE);
            listView.setItemChecked(item, true);
            listView.setSelected(true);
            Log.d("MobileMenuList", "onListItemClick - " + currentItems.get(item).url);

            AppConfig.setCurrentPage(AccountManager.getInstance().getSiteUrl() + "/" + currentItems.get(item).url);

            coordinator.showPage(AccountManager.getInstance().getSiteUrl() + "/" + currentItems.get(item).url, false);
        }

    }

    public void hide() {
        rootView.setVisibility(View.INVISIBLE);
    }
}
