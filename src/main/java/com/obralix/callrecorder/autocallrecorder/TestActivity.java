/*
 * Shows the activity_test layout and does nothing else; it holds no state of its own.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obralix.callrecorder.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
