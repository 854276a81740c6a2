package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.standin.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.TreeSet;

public class InitTest extends StandInTest {

    @Test
    public void createWithNoModuleConfiguredReportsInitFailToEachListener() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OffersInit.getInstance().create(host);
        // No waiting comes before this assertion, so these five failures are reported
        // synchronously inside create, in this order.
        assertEquals(Arrays.asList(
                "OW.InitFail OfferWall SDK not initialized",
                "RV.InitFail VideoRewarded SDK not initialized",
                "OW.InitFail NonIncent OfferWall SDK not initialized",
                "SV.InitFail Surveys SDK not initialized",
                "VL.FatalError 0 Videolab SDK not initialized"), events.lines);
        // Nothing configured means no request was sent at all.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void createSendsAppInitPerModuleAndReportsInitSuccessToEachListener() {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OTVideoRewardedSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OTOfferWallNonIncentSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OTSurveySettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().create(Robolectric.buildActivity(Activity.class).setup().get());

        // Requests run on other threads, so the test polls until all four app_init requests and
        // four Init events have arrived.
        waitFor("4 init results in " + events, () -> server.requests("/api/app_init").size() == 4
                && events.lines.stream().filter(l -> l.contains("Init")).count() == 4);
        TreeSet<String> tools = new TreeSet<>();
        for (Request r : server.requests("/api/app_init")) {
            // Every module sends the same app id, secret and platform; only monetization_tool
            // differs.
            assertEquals("app-1 secret-1 mobile", r.q("appid") + " " + r.q("secretkey") + " " + r.q("platform"));
            tools.add(r.q("monetization_tool"));
        }
        // The TreeSet ignores arrival order; one request each for tools 1 to 4.
        assertEquals("[1, 2, 3, 4]", tools.toString());
        // The non-incent wall reports through its own listener, which the recorder shares with the offer wall.
        assertEquals(2, events.lines.stream().filter(l -> l.equals("OW.InitSuccess")).count());
        assertTrue(events.toString(), events.has("RV.InitSuccess") && events.has("SV.InitSuccess"));
    }

    @Test
    public void createWithWrongSecretKeyReportsTheServersErrorDesc() {
        OTOfferWallSettings.getInstance().configInit("app-1", "wrong", "user-1");
        OffersInit.getInstance().create(Robolectric.buildActivity(Activity.class).setup().get());
        waitForEvent("OW.InitFail Wrong");
        // The assertion checks the full message, including the app id in quotes.
        assertTrue(events.has("OW.InitFail Wrong secretkey for appid 'app-1'"));
    }
}
