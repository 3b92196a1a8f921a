/*
 * Intro screen with swipeable pages and a radio button strip that mirror each other, plus a button
 * that starts CodeInputActivity to set up an account. Selecting a page checks the radio button at
 * the same index, and checking a button moves the pager to that index, so the group's children
 * must be in page order with one per page. Back closes the screen when accounts already exist, and
 * an exit request closes it on resume.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.adapter2.IntroPagerAdapter;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;

import java.util.Locale;

public class SetupProfileActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    ViewPager slidePager;
    IntroPagerAdapter pagerAdapter;
    RadioGroup pageGroup;
    TextView titleText;
    Button setupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);
        getSupportActionBar().hide();

        setupButton = (Button) findViewById(R.id.btnSetup);
        titleText = (TextView) findViewById(R.id.title_text) ;

        // Both the title and the button use a font loaded from the app's assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue.ttf");
        titleText.setTypeface(font);
        setupButton.setTypeface(font);
        slidePager = (ViewPager) findViewById(R.id.vp_slider);
        pagerAdapter = new IntroPagerAdapter(this);
        slidePager.setAdapter(pagerAdapter);
        pageGroup = (RadioGroup) findViewById(R.id.page_group);
        pageGroup.setOnCheckedChangeListener(this);
        slidePager.addOnPageChangeListener(this);
        setupButton.setTransformationMethod(null);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CodeInputActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        if(!AppConfig.isNetworkConnected(this)){
            return;
        }


        Locale myLocale = this.getResources().getConfiguration().locale;
        int orientation = this.getResources().getConfiguration().orientation;


    }



    @Override
    public void onBackPressed() {

        PhrDatabaseHelper phrDatabaseHelper = PhrDatabaseHelper.getInstance(this);

        // With at least one stored account the screen finishes. The default back handling below
        // runs in both cases.
        if (phrDatabaseHelper.getAccounts().size() != 0) finish();


        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The RadioButton at the page's index is looked up by position, so this needs at least as
        // many children in the group as pages.
        int checkedId = pageGroup.getChildAt(position).getId();
        // Checking the button calls onCheckedChanged, which sets the pager to the same index it is
        // already on. ViewPager does not report an unchanged page, so the two listeners do not
        // keep calling each other.
        pageGroup.check(checkedId);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
        // The button's index in the group gives the page number, and the page change is animated.
        int idx = group.indexOfChild(radioButton);
        slidePager.setCurrentItem(idx, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen's exit request closes this one as soon as it comes back to the
        // foreground.
        if(AppConfig.isExitRequested()) {
            finish();
        }
    }


}
