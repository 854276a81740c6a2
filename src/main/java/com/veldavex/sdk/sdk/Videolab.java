/*
 * Keeps one lazily made instance whose start builds a fresh session logic on every call, hands it
 * two relay callbacks and a listener, and opens VideolabActivity last. The relays read the
 * screen's callbacks from fields at call time, so a screen can attach or detach through
 * setScreenCallbacks without rebuilding the logic. Listener events are reposted through forward to
 * the main looper before reaching OffersInit. The uninitialised case reports straight from the
 * caller's thread.
 */
package com.veldavex.sdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.veldavex.sdk.BuildConfig;
import com.veldavex.sdk.OTVideoLabSettings;
import com.veldavex.sdk.ui.activity.VideolabActivity;
import com.veldavex.sdk.videolab.AsyncResponse;
import com.veldavex.sdk.videolab.VideoLabLogic;
import com.veldavex.sdk.videolab.VideoLabLogic_v6;
import com.veldavex.sdk.videolab.VideolabListener;

/**
 * Starts videolab sessions: builds the logic from OTVideoLabSettings, passes its events to
 * OffersInit's videolab listener on the main thread and opens VideolabActivity, which drives it.
 */
public class Videolab {

    // Pause between the first tries of a request and between the later ones, in milliseconds.
    private static final int SHORT_WAIT = 2000;
    private static final int LONG_WAIT = 30000;
    private static final int SHORT_ITERATION_TIMES = 3;
    // Seconds to wait after the sorry page before a new session; the server may change it ("b").
    private static final int WAIT_AFTER_SORRY = 300;
    private static final String CLIENT_TYPE = "android";

    private static Videolab instance = null;

    /**
     * Replaced on every start; start calls nothing on the previous logic.
     */
    private VideoLabLogic mLogic;
    /**
     * Null until setScreenCallbacks attaches a screen; the relays drop output while they are null.
     */
    private AsyncResponse mTimerSyncCB;
    private AsyncResponse mUserAgentCB;

    public static Videolab getInstance() {
        if (instance == null) {
            instance = new Videolab();
        }
        return instance;
    }

    /**
     * Each call starts a new session with the current settings. Without settings nothing opens and
     * the listener gets onOTVideolabFatalError(0, "Videolab SDK not initialized") at once.
     */
    public void start(Activity activity) {
        OTVideoLabSettings settings = OTVideoLabSettings.getInstance();
        if (!settings.isInitialized()) {
            // Reported directly on the calling thread, not through forward, and before any logic
            // is built. getLogic keeps returning the previous session's logic, or null.
            OffersInit.getInstance().videolabCallback(OffersInit.VideolabEnum.SESSION_CREATE_FAIL, 0, 0, "Videolab SDK not initialized");
            return;
        }

        // Settings are read now, so configInit calls made after this start apply only to the next
        // session.
        mLogic = new VideoLabLogic_v6(settings.getSecretKey(), settings.getAppId(), settings.getUserId(),
                new AsyncResponse() {
                    public void processFinish(String output) {
                        // The field is read once into a local, so a setScreenCallbacks(null) from
                        // another thread cannot slip between the check and the call.
                        AsyncResponse callback = mTimerSyncCB;
                        if (callback != null) callback.processFinish(output);
                    }
                },
                new AsyncResponse() {
                    public void processFinish(String output) {
                        AsyncResponse callback = mUserAgentCB;
                        if (callback != null) callback.processFinish(output);
                    }
                },
                SHORT_WAIT, LONG_WAIT, SHORT_ITERATION_TIMES, WAIT_AFTER_SORRY, CLIENT_TYPE, BuildConfig.VERSION_NAME);
        mLogic.setListener(new VideolabListener() {
            @Override
            public void onOTVideolabSessionCreateSuccess(int percent) {
                forward(OffersInit.VideolabEnum.SESSION_CREATE_SUCCESS, percent, 0, null);
            }

            @Override
            public void onOTVideolabSessionCreateFail() {
                // The error code is the ordinal of FATAL_ERROR.create, so it changes if that
                // enum's constants are reordered.
                forward(OffersInit.VideolabEnum.SESSION_CREATE_FAIL, 0,
                        VideoLabLogic_v6.FATAL_ERROR.create.ordinal(), "Videolab session create failed");
            }

            @Override
            public void onOTVideolabFulfill(int percent) {
                forward(OffersInit.VideolabEnum.FULFILL, percent, 0, null);
            }

            @Override
            public void onOTVideolabSessionCompleted() {
                forward(OffersInit.VideolabEnum.SESSION_CLOSED, 0, 0, null);
            }

            @Override
            public void onOTVideolabFatalError(int code, String message) {
                forward(OffersInit.VideolabEnum.FATAL_ERROR, 0, code, message);
            }

            @Override
            public void onOTVideolabLog(String message) {
                forward(OffersInit.VideolabEnum.LOG, 0, 0, message);
            }
        });

        // Opened only after mLogic and its listener are in place, so the screen finds this
        // session's logic through getLogic.
        VideolabActivity.start(activity);
    }

    /**
     * The logic of the last session started, null before the first.
     */
    public VideoLabLogic getLogic() {
        // After a second start this returns the newer session's logic, even to a screen opened for
        // the first.
        return mLogic;
    }

    /**
     * The screen on show gets the session's remaining seconds every second (timerSyncCB) and the
     * user agent to load its pages with (userAgentCB), both on the logic's threads. Nulls detach it.
     */
    public void setScreenCallbacks(AsyncResponse timerSyncCB, AsyncResponse userAgentCB) {
        // Both are replaced together; callbacks from an older screen are dropped once a newer one
        // registers.
        mTimerSyncCB = timerSyncCB;
        mUserAgentCB = userAgentCB;
    }

    private void forward(final OffersInit.VideolabEnum type, final int value, final int errorCode, final String message) {
        // Posting moves each event onto the main thread. All these handlers share the main looper,
        // so events reach OffersInit in the order they were posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OffersInit.getInstance().videolabCallback(type, value, errorCode, message);
            }
        });
    }
}
