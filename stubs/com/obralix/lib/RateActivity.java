/*
 * Builds its layout in code as five equal-width star buttons above a Close button; rating sets the
 * shared rated flag, after which AppSelfLib never shows this prompt again.
 */
package com.obralix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Part of the AppSelfLib stand-in: the rate prompt. A score of 4 or 5 opens the store page, a
// lower one the feedback mail; either counts as rated. Close just returns.
public class RateActivity extends Activity {
    static final String EXTRA_MAIL = "mail";
    static final String EXTRA_SUBJECT = "subject";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("How many stars would you give this app?");
        root.addView(title);
        LinearLayout stars = new LinearLayout(this);
        for (int i = 1; i <= 5; i++) {
            final int score = i;
            Button star = new Button(this);
            star.setText(score + "\u2605");
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(score);
                }
            });
            stars.addView(star, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(stars);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
    }

    private void rate(int score) {
        getSharedPreferences(AppSelfLib.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AppSelfLib.KEY_RATED, true).apply();
        if (score >= 4) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } else {
            AppSelfLib.sendMailFeedback(this, getIntent().getStringExtra(EXTRA_MAIL),
                    getIntent().getStringExtra(EXTRA_SUBJECT));
        }
        finish();
    }
}
