/*
 * Gives every SDK test a newly started AdServer loaded from standin-data.json, clears the five
 * modules' settings, and points all five OffersInit listener setters at one shared Recorder; the
 * server is stopped after each test. Tests drive the SDK and keep in step with its background work
 * through waitFor, which idles Robolectric's main looper until a condition holds. waitForEvent and
 * waitForRequest are conditions over the Recorder's lines and the server's logged requests, and
 * lastRequest reads the newest of those requests. Because the settings objects and OffersInit are
 * singletons, the resets here keep one test's configuration from reaching the next.
 */
package com.veldavex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldavex.sdk.interfaces.OfferWallListener;
import com.veldavex.sdk.interfaces.OfferWallNonIncentListener;
import com.veldavex.sdk.interfaces.SurveyWallListener;
import com.veldavex.sdk.interfaces.VideoOfferListener;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.utils.AAIDTask;
import com.veldavex.sdk.videolab.VideolabListener;
import com.veldavex.standin.AdServer;
import com.veldavex.standin.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the SDK against the stand-in ad server: a fresh server with
 * standin-data.json for each test, every module's settings cleared, and one recorder that takes
 * every listener's callbacks as text lines such as "OW.Credited 20.0 120.0".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected AdServer server;
    protected final Recorder events = new Recorder();

    @Before
    public void startStandIn() throws Exception {
        server = AdServer.start(0, new File("src/test/resources/standin-data.json"));
        server.routeSdkHere();
        // Written straight to the static field, so the advertising id the SDK sends is the same in
        // every test.
        AAIDTask.AAID = "test-gaid";
        // Null ids undo any earlier test's configInit. JUnit runs a base class's @Before before a
        // subclass's, so a subclass that needs a module configured can call configInit again in
        // its own @Before.
        OTOfferWallSettings.getInstance().configInit(null, null, null);
        OTVideoRewardedSettings.getInstance().configInit(null, null, null);
        OTOfferWallNonIncentSettings.getInstance().configInit(null, null, null);
        OTSurveySettings.getInstance().configInit(null, null, null);
        OTVideoLabSettings.getInstance().configInit(null, null, null);
        // The one Recorder implements all five listener interfaces, so callbacks from every module
        // land in a single ordered list.
        OffersInit sdk = OffersInit.getInstance();
        sdk.setOfferWallListener(events);
        sdk.setVideoOfferListener(events);
        sdk.setOfferWallNIListener(events);
        sdk.setSurveyListener(events);
        sdk.setVideolabListener(events);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main looper, with short waits for background work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time. It is checked only after the condition, so a
        // condition that already holds returns even when late.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Callbacks that background work posts to the main looper run only when the test idles
            // it, so this step comes before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep lets background threads progress between checks. An interrupt
                // becomes a test failure instead of being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForEvent(String event) {
        // The message includes the Recorder's lines, so a timeout shows what did arrive. Matching
        // is by prefix, so "SV.Credited" matches "SV.Credited 20.0 120.0".
        waitFor(event + " in " + events, () -> events.has(event));
    }

    protected void waitForRequest(String path) {
        waitFor("a request to " + path, () -> !server.requests(path).isEmpty());
    }

    protected Request lastRequest(String path) {
        List<Request> requests = server.requests(path);
        // Gives null when nothing reached the path; otherwise it gives the newest entry, for
        // example the third of three set_answers posts.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /** Every callback of the five listeners, in order. */
    public static class Recorder implements OfferWallListener, OfferWallNonIncentListener, VideoOfferListener,
            SurveyWallListener, VideolabListener {
        /**
         * Callbacks may be added from other threads while the test thread reads. has therefore
         * locks the list while it iterates, as a synchronizedList requires.
         */
        public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        public boolean has(String prefix) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void add(String line) {
            lines.add(line);
        }

        @Override public String toString() { return lines.toString(); }
        // OfferWallListener and OfferWallNonIncentListener share their method names, so both land here.
        @Override public void onOTOfferWallInitSuccess() { add("OW.InitSuccess"); }
        @Override public void onOTOfferWallInitFail(String result) { add("OW.InitFail " + result); }
        @Override public void onOTOfferWallOpened() { add("OW.Opened"); }
        @Override public void onOTOfferWallCredited(double newAmount, double totalAmount) { add("OW.Credited " + newAmount + " " + totalAmount); }
        @Override public void onOTOfferWallClosed() { add("OW.Closed"); }
        @Override public void onOTRVideosInitSuccess() { add("RV.InitSuccess"); }
        @Override public void onOTRVideosInitFail(String result) { add("RV.InitFail " + result); }
        @Override public void onOTRVideoAvailability(boolean isAvailable) { add("RV.Availability " + isAvailable); }
        @Override public void onOTRVideoStart() { add("RV.Start"); }
        @Override public void onOTRVideoCredited(double amount) { add("RV.Credited " + amount); }
        @Override public void onOTSurveyInitSuccess() { add("SV.InitSuccess"); }
        @Override public void onOTSurveyInitFail(String result) { add("SV.InitFail " + result); }
        @Override public void onOTSurveyOpened() { add("SV.Opened"); }
        @Override public void onOTSurveyCredited(double newAmount, double totalAmount) { add("SV.Credited " + newAmount + " " + totalAmount); }
        @Override public void onOTSurveyClosed() { add("SV.Closed"); }
        @Override public void onOTVideolabSessionCreateSuccess(int percent) { add("VL.CreateSuccess " + percent); }
        @Override public void onOTVideolabSessionCreateFail() { add("VL.CreateFail"); }
        @Override public void onOTVideolabFulfill(int percent) { add("VL.Fulfill " + percent); }
        @Override public void onOTVideolabSessionCompleted() { add("VL.Completed"); }
        @Override public void onOTVideolabFatalError(int code, String message) { add("VL.FatalError " + code + " " + message); }
        /**
         * Log lines are dropped so that whole-list assertions see only lifecycle events.
         */
        @Override public void onOTVideolabLog(String message) { }
    }
}
