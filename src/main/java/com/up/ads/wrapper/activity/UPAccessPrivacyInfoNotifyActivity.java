/*
 * Builds a consent screen in code, a padded vertical layout with a message and Accept and Decline
 * buttons, and reports the tap to a callback held in a static field set by register. Each answer
 * takes the callback and clears the field before calling it, so one registration is answered at
 * most once, then the Activity finishes.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.up.ads.UPAdsSdk;

/**
 * The consent screen: asks the user whether ads may use their information, answers the
 * registered callback and finishes.
 */
public class UPAccessPrivacyInfoNotifyActivity extends Activity {
    /**
     * Static, so it outlives the Activity; register replaces any callback not yet answered.
     */
    private static UPAdsSdk.UPAccessPrivacyInfoStatusCallBack sCallback;

    /**
     * Sets the callback that the next answer goes to.
     */
    public static void register(UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback) {
        sCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp of padding in pixels, truncated toward zero.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText("This app shows ads. With your consent, our ad partners may use information about your device "
                + "to show ads that fit you better. You can change this choice later in the app's settings.");
        layout.addView(message);

        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        layout.addView(accept);

        Button decline = new Button(this);
        decline.setText("Decline");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        layout.addView(decline);
        setContentView(layout);
    }

    private void answer(boolean accepted) {
        UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback = sCallback;
        // Cleared before the call, so a second tap, or a later screen without a new register,
        // calls nothing.
        sCallback = null;
        if (callback != null) {
            if (accepted) {
                callback.onAccessPrivacyInfoAccepted();
            } else {
                callback.onAccessPrivacyInfoDefined();
            }
        }
        // Finishes whether or not a callback was registered; leaving by the back button skips
        // answer and keeps the callback registered.
        finish();
    }
}
