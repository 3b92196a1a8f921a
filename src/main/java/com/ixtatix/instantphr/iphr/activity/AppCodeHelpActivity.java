package com.ixtatix.instantphr.iphr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ca.mywellnessfile.phr.R;

/**
 * <b>AppCodeHelpActivity</b>
 *
 * <p>
 * Explains the site code; opened from the help link of CodeInputActivity
 * </p>
 */
public class AppCodeHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_code_help);
        setTitle(R.string.title_app_code_help);
    }
}
