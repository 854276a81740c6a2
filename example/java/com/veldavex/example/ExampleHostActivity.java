/*
 * Builds a screen of SDK buttons above a scrolling log and gives every SDK module's settings
 * singleton the same app id, secret key and user id. It then registers one listener per module on
 * the OffersInit singleton and only after that calls create. Every listener method ends in log,
 * which appends to the shared callbacks list that ExampleLauncher polls and to the on-screen text.
 * The order inside onCreate matters: the log view must exist before any listener can fire, and the
 * listeners must be in place before create starts the SDK.
 */
package com.veldavex.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTSurveySettings;
import com.veldavex.sdk.OTVideoLabSettings;
import com.veldavex.sdk.OTVideoRewardedSettings;
import com.veldavex.sdk.interfaces.OfferWallListener;
import com.veldavex.sdk.interfaces.OfferWallNonIncentListener;
import com.veldavex.sdk.interfaces.SurveyWallListener;
import com.veldavex.sdk.interfaces.VideoOfferListener;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.videolab.VideolabListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host app's screen, written as an app developer would: it configures every module of the SDK,
 * sets the five listeners, starts the SDK and offers one button per public call. Every callback is
 * appended to the log at the bottom of the screen. The views are built in code, so the example adds
 * nothing to the SDK's resources. Each button's tag is its job name for the launcher.
 */
public class ExampleHostActivity extends Activity {
    // The app's keys and the user, as registered with the ad service (here: example/data.json).
    static final String APP_ID = "demo-app", SECRET_KEY = "demo-secret", USER_ID = "demo-user";

    /** Every callback received, in order (the launcher prints them). */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Assigned in buildScreen. log() uses it from a posted task, so it must be set before any
     * listener is registered.
     */
    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("VeldaVex SDK example");
        // Runs first so the log text view exists before any SDK callback can reach log().
        setContentView(buildScreen());

        // Only the offer wall gets subids here, chained on the object configInit returns; the
        // third subid is left null.
        OTOfferWallSettings.getInstance().configInit(APP_ID, SECRET_KEY, USER_ID)
                .configSubids("example", "main-screen", null);
        // The other four modules are configured with the same three values as the offer wall.
        OTVideoRewardedSettings.getInstance().configInit(APP_ID, SECRET_KEY, USER_ID);
        OTOfferWallNonIncentSettings.getInstance().configInit(APP_ID, SECRET_KEY, USER_ID);
        OTSurveySettings.getInstance().configInit(APP_ID, SECRET_KEY, USER_ID);
        OTVideoLabSettings.getInstance().configInit(APP_ID, SECRET_KEY, USER_ID);

        // Listeners are set before create is called, so whatever create reports already has a
        // listener to go to.
        OffersInit sdk = OffersInit.getInstance();
        sdk.setOfferWallListener(new OfferWallListener() {
            public void onOTOfferWallInitSuccess() { log("OfferWall: init success"); }
            public void onOTOfferWallInitFail(String result) { log("OfferWall: init fail: " + result); }
            public void onOTOfferWallOpened() { log("OfferWall: opened"); }
            public void onOTOfferWallCredited(double newAmount, double totalAmount) {
                log("OfferWall: credited " + newAmount + ", total " + totalAmount);
            }
            public void onOTOfferWallClosed() { log("OfferWall: closed"); }
        });
        sdk.setOfferWallNIListener(new OfferWallNonIncentListener() {
            public void onOTOfferWallInitSuccess() { log("NonIncentWall: init success"); }
            public void onOTOfferWallInitFail(String result) { log("NonIncentWall: init fail: " + result); }
            public void onOTOfferWallOpened() { log("NonIncentWall: opened"); }
            public void onOTOfferWallClosed() { log("NonIncentWall: closed"); }
        });
        sdk.setVideoOfferListener(new VideoOfferListener() {
            public void onOTRVideosInitSuccess() { log("RewardedVideo: init success"); }
            public void onOTRVideosInitFail(String result) { log("RewardedVideo: init fail: " + result); }
            public void onOTRVideoAvailability(boolean isAvailable) { log("RewardedVideo: available " + isAvailable); }
            public void onOTRVideoStart() { log("RewardedVideo: started"); }
            public void onOTRVideoCredited(double amount) { log("RewardedVideo: credited " + amount); }
        });
        sdk.setSurveyListener(new SurveyWallListener() {
            public void onOTSurveyInitSuccess() { log("Surveys: init success"); }
            public void onOTSurveyInitFail(String result) { log("Surveys: init fail: " + result); }
            public void onOTSurveyOpened() { log("Surveys: opened"); }
            public void onOTSurveyCredited(double newAmount, double totalAmount) {
                log("Surveys: credited " + newAmount + ", " + totalAmount);
            }
            public void onOTSurveyClosed() { log("Surveys: closed"); }
        });
        sdk.setVideolabListener(new VideolabListener() {
            public void onOTVideolabSessionCreateSuccess(int percent) { log("Videolab: session created, " + percent + "%"); }
            public void onOTVideolabSessionCreateFail() { log("Videolab: session create failed"); }
            public void onOTVideolabFulfill(int percent) { log("Videolab: fulfilled " + percent + "%"); }
            public void onOTVideolabSessionCompleted() { log("Videolab: session completed"); }
            public void onOTVideolabFatalError(int code, String message) { log("Videolab: fatal error " + code + ": " + message); }
            // Left empty, so videolab log lines never enter callbacks. They do not show up in the
            // launcher's output and do not keep its settle loop from going quiet.
            public void onOTVideolabLog(String message) { }
        });

        // Starts the SDK with this activity; its results come back only through the listeners
        // above.
        sdk.create(this);
    }

    /**
     * Lays out the buttons two per row in a vertical column and puts the log in a scroll view that
     * takes the remaining height. It also assigns the log field.
     */
    private View buildScreen() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(24, 24, 24, 24);
        screen.setBackgroundColor(Color.WHITE);

        OffersInit sdk = OffersInit.getInstance();
        LinearLayout row = null;
        // Each pair is {tag, label}. The tag must match a case in the click switch below and,
        // since the launcher looks buttons up with findViewWithTag, it must stay unique.
        String[][] buttons = {
                {"offerwall", "Offer wall"}, {"nonincent", "Non-incent wall"},
                {"video", "Rewarded video"}, {"availability", "Video availability"},
                {"credits", "Offer wall credits"}, {"surveycredits", "Survey credits"},
                {"surveys", "Surveys"}, {"videolab", "Videolab"}};
        for (int i = 0; i < buttons.length; i++) {
            // A new row starts at every even index: 8 entries give rows for indexes 0-1, 2-3, 4-5
            // and 6-7. Index 0 is even, so row is never null when a button is added.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                screen.addView(row);
            }
            Button button = new Button(this);
            button.setText(buttons[i][1]);
            button.setTag(buttons[i][0]);
            button.setAllCaps(false);
            // The click reads the tag back from the view; a tag with no matching case does
            // nothing.
            button.setOnClickListener(v -> {
                switch ((String) v.getTag()) {
                    case "offerwall": sdk.showOfferWall(this); break;
                    case "nonincent": sdk.showOfferWallNonIncent(this); break;
                    case "video": sdk.showVideoOffer(this); break;
                    // These three open no screen; their results can reach the host only through
                    // the listeners registered in onCreate.
                    case "availability": sdk.getVideoOffersAvailability(); break;
                    case "credits": sdk.getOTOfferWallCredits(); break;
                    case "surveycredits": sdk.getOTSurveyCredits(); break;
                    case "surveys": sdk.showSurvey(this); break;
                    case "videolab": sdk.showVideolab(this); break;
                }
            });
            // Width 0 with weight 1 splits each row equally between its buttons.
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        log = new TextView(this);
        log.setTextColor(Color.DKGRAY);
        log.setText("Callbacks:\n");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log);
        // Height 0 with weight 1 gives the log all the height the button rows leave.
        screen.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return screen;
    }

    /** Listeners may be called on worker threads; the on-screen log is written on the main thread. */
    private void log(String line) {
        // The synchronized list is written at once on the calling thread, so the launcher sees the
        // callback before the text view is updated.
        callbacks.add(line);
        runOnUiThread(() -> log.append(line + "\n"));
    }
}
