/*
 * Shows a fixed reminder that ads can be removed, built in code as a padded vertical layout with
 * one Close button that finishes the Activity; it reports nothing back.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The reminder shown after an interstitial closes: ads can be removed, and a close button.
 */
public class UPInterstitialDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp of padding converted to pixels with the screen density and truncated.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText("Tired of ads? You can remove them in the app's store.");
        layout.addView(message);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes this Activity; no event or callback fires on close.
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
