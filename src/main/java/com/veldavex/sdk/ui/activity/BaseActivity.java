/*
 * Base activity for the SDK screens that fixes the screen orientation in onCreate from the
 * overridable getScreenOrientation hook and offers shared helpers to subclasses. It swaps a loader
 * view with a content view, and it sends an OTException either to finish() or to an ErrorView. It
 * debounces clicks against the shared lastClickTime field, and it keeps at most one ProgressDialog
 * reference in the progress field.
 */
package com.veldavex.sdk.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.veldavex.sdk.R;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.ui.view.ErrorView;
import com.veldavex.sdk.utils.OTUtils;

public class BaseActivity extends Activity {
    private final static long MIN_CLICK_INTERVAL = 450;
    protected ProgressDialog progress;
    protected long lastClickTime = 0;

    protected int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than SENSOR_LANDSCAPE falls back to portrait, so an override can only
        // pick between these two orientations.
        int screenOrientation = getScreenOrientation();
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void showContent(View loaderView, View contentView, boolean isContent) {
        if (isContent) {
            loaderView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            loaderView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
    }

    protected void processingOTException(OTException error) {
        processingOTException(error, null);
    }

    protected void processingOTException(OTException error, ErrorView errorView) {
        // Configuration-level errors close the screen without showing any message.
        if (error.getErrorLevel() == ErrorLevel.CONFIGURATION) {
            this.finish();
        } else {
            // without an error view there is nowhere to show the message
            if (errorView == null)
                return;
            errorView.show(error.getMessage());
        }
    }

    public boolean isCanClick() {
        return isCanClick(false);
    }

    public boolean isCanClick(boolean isSetLastClickTime) {
        long currentTime = System.currentTimeMillis();
        // Strictly greater than: with the last click at 1000 ms, a click at 1450 is rejected (450
        // is not > 450) and one at 1451 passes. Because lastClickTime starts at 0, the first click
        // always passes.
        boolean isCanClick = currentTime - lastClickTime > MIN_CLICK_INTERVAL;
        // The time is recorded even when the click was rejected, so a rejected call with true
        // restarts the 450 ms window.
        if (isSetLastClickTime) setLastClickTime();
        return isCanClick;
    }

    protected void setLastClickTime() {
        lastClickTime = System.currentTimeMillis();
    }

    public static void changeProgressBarColor(Context context, ProgressBar loaderView) {
        try {
            int colorLoader = OTUtils.getColorWrapper(context, R.color.ot_header_dg);
            // MULTIPLY tints the indeterminate spinner with the header colour. Any failure is
            // printed and the bar keeps its default look.
            loaderView.getIndeterminateDrawable().setColorFilter(colorLoader, PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showProgressDialog() {
        try {
            // Dismissing first keeps only one dialog referenced. Otherwise the earlier dialog
            // would lose its reference and could never be dismissed.
            dismissProgressDialog();
            progress = ProgressDialog.show(this, null, getString(R.string.wait_a_moment), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void dismissProgressDialog() {
        try {
            if (progress != null) {
                progress.dismiss();
                // Clearing the reference turns repeated dismiss calls into no-ops.
                progress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
