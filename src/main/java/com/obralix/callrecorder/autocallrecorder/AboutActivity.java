/*
 * Fills the about screen with the application label from the package manager and the text that
 * MyViewUtils.getVersionCodeApp returns.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.MyViewUtils;

/**
 * Shows the app's name and installed version.
 */
public class AboutActivity extends SubScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed, so SubScreenActivity marks this as
                // a back step and settings asks for no pattern.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_app_name)).setText(getPackageManager().getApplicationLabel(getApplicationInfo()));
        ((TextView) findViewById(R.id.tv_version)).setText(MyViewUtils.getVersionCodeApp(this));
    }
}
