/*
 * Runs a videolab session on screen, using the VideoLabLogic held by the Videolab singleton.
 * onCreate builds a status line over a WebView and registers the screen callbacks for the seconds
 * count and the user agent. onResume, the focus changes and onPause report visibility to the
 * logic; onResume also calls click and create, whose callbacks load pages and set the status text.
 * Callbacks may arrive off the main thread, so every view change is posted with runOnUiThread.
 * onDestroy unregisters the callbacks and closes the session unless the screen is only being
 * rebuilt.
 */
package com.veldavex.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.sdk.sdk.Videolab;
import com.veldavex.sdk.videolab.AsyncResponse;
import com.veldavex.sdk.videolab.ReadWriteProxy;
import com.veldavex.sdk.videolab.VideoLabLogic;

/**
 * The videolab screen: a status line over a WebView that shows the pages of the session that
 * Videolab.start began. Seconds are counted while the screen is shown and has the focus; the
 * logic runs as long as the screen is not finished.
 */
public class VideolabActivity extends Activity {

    private static final String TAG = "VideolabActivity";
    // The logic sends the screen here after too many pages failed to load.
    private static final String SORRY_PATH = "/videolab/sorry";

    private VideoLabLogic mLogic;
    private ReadWriteProxy mDates;
    private WebView webView;
    private TextView statusView;
    /**
     * True only between onResume and onPause, so a focus change outside that span reports nothing.
     */
    private boolean isShown;

    public static void start(Context context) {
        context.startActivity(new Intent(context, VideolabActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logic comes from the process-wide Videolab instance, so a rebuilt screen picks up
        // the same object.
        mLogic = Videolab.getInstance().getLogic();
        if (mLogic == null) {
            // no session was started in this process
            finish();
            return;
        }
        // Passed to the logic in create on every resume.
        mDates = new ReadWriteProxy(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        layout.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView = new WebView(this);
        // JavaScript is switched on for the session pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // brokenURL may send a create request, which must not run on the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mLogic.brokenURL();
                    }
                }).start();
            }
        });
        // Height 0 with weight 1 gives the WebView all the space left below the status line.
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // The first callback shows the seconds count, so "12" is shown as "12 s". The second sets
        // the WebView user agent, but skips it if the screen was already destroyed.
        Videolab.getInstance().setScreenCallbacks(
                new AsyncResponse() {
                    public void processFinish(final String output) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusView.setText(output + " s");
                            }
                        });
                    }
                },
                new AsyncResponse() {
                    public void processFinish(final String output) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) webView.getSettings().setUserAgentString(output);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShown = true;
        // Visibility is reported before click and create, in this order, on every resume.
        mLogic.UIChanged(VideoLabLogic.UIVisibility.visible);
        mLogic.click();
        // The first callback receives a page URL and loads it; the remaining ones show status
        // text. Because create runs on each resume, returning to the screen calls it again.
        mLogic.create(
                new AsyncResponse() {
                    public void processFinish(final String output) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed()) return;
                                webView.loadUrl(output);
                                // Example: a URL ending in "/videolab/sorry" is loaded, and then
                                // gotSorry is reported.
                                if (output.endsWith(SORRY_PATH)) {
                                    mLogic.gotSorry();
                                }
                            }
                        });
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        // The index page value is only logged.
                        Log.d(TAG, "index page: " + output);
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        showStatus(output);
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        // The callback's value is ignored, and a fixed message is shown instead.
                        showStatus("Connection problem");
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        // Empties the status line.
                        showStatus("");
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        showStatus(output);
                    }
                },
                mDates);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // partly hidden, e.g. under a dialog: counting stops until the focus comes back
        if (isShown) {
            // Shown but without focus is reported as demi rather than visible.
            mLogic.UIChanged(hasFocus ? VideoLabLogic.UIVisibility.visible : VideoLabLogic.UIVisibility.demi);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before reporting, so a focus change arriving after the pause cannot report
        // visible again.
        isShown = false;
        mLogic.UIChanged(VideoLabLogic.UIVisibility.unvisible);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mLogic is null only when onCreate finished early; in that case webView was never built,
        // so this guard also protects the destroy call below.
        if (mLogic != null) {
            // Unregistered first, so late callbacks no longer reach this destroyed screen.
            Videolab.getInstance().setScreenCallbacks(null, null);
            // a screen rebuilt for a new configuration goes on with the same session
            if (!isChangingConfigurations()) {
                mLogic.closing();
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Safe to call from any thread, since the text is set on the UI thread.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
            }
        });
    }
}
