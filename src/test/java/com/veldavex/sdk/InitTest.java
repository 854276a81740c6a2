package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldavex.sdk.sdk.OffersInit;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class InitTest extends StandInTest {

    @Test
    public void createWithNoModuleConfiguredReportsInitFailToEachListener() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OffersInit.getInstance().create(host);
        assertEquals(Arrays.asList(
                "OW.InitFail OfferWall SDK not initialized",
                "RV.InitFail VideoRewarded SDK not initialized",
                "OW.InitFail NonIncent OfferWall SDK not initialized",
                "SV.InitFail Surveys SDK not initialized",
                "VL.FatalError 0 Videolab SDK not initialized"), events.lines);
        assertTrue(server.requests().isEmpty());
    }
}
