/*
 * Stand-in for the Google Mobile Ads full-screen ad screen: a grey placeholder marked "Ad" with a
 * "Close" button, built in code. Leaving it (Close or back) tells the shown InterstitialAd's
 * listener onAdClosed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.LTGRAY);

        TextView label = new TextView(this);
        label.setText("Ad");
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(48);
        label.setGravity(Gravity.CENTER);
        layout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /** Back always leaves the screen (on a task root the system would only move the task back). */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        AdListener listener = InterstitialAd.showing;
        InterstitialAd.showing = null;
        super.finish();
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
