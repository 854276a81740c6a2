package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.sdk.TimeHandleHelper;
import com.veldavex.standin.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class CreditsTest extends StandInTest {

    @Test
    public void offerWallCreditsReachTheListenerAndEachModulesTimerKeepsOnePendingRun() throws Exception {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OTSurveySettings.getInstance().configInit("app-1", "secret-1", "sv-user");
        OffersInit.getInstance().create(Robolectric.buildActivity(Activity.class).setup().get());

        OffersInit.getInstance().getOTOfferWallCredits();
        waitForEvent("OW.Credited 20.0 120.0");
        Request r = lastRequest("/api/usertotals");
        // The query carries the offer wall's own user id, not the survey's sv-user.
        assertEquals("user-1 secret-1 app-1", r.q("USER_ID") + " " + r.q("secretkey") + " " + r.q("appid"));

        // create armed both timers; the manual call's result replaced the offer wall's pending run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeHandleHelper.CREDITED_TIMER_INTERVAL));
        waitForEvent("OW.Credited 0.0 120.0");
        waitForEvent("SV.Credited 0.0 0.0");
        // The pause lets worker threads finish their replies; idle then runs what they posted to
        // the main looper before the count.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.requests("/api/usertotals").size());
    }
}
