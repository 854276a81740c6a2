package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.R;
import com.veldavex.sdk.StandInTest;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

public class OfferWallTest extends WallTestBase {

    @Test
    public void showOfferWallListsTheServersOffersAndClosesWithTheCloseButton() {
        Activity wall = openOfferWall().get();
        assertEquals("[OW.Opened]", events.toString());
        assertEquals("Earn Coins", text(wall, R.id.header_title));
        assertEquals("My Coins", text(wall, R.id.user_info_btn));
        assertEquals(View.VISIBLE, wall.findViewById(R.id.user_info_btn).getVisibility());
        assertEquals(2, list(wall).getCount());
        View row = row(wall, 1);
        assertEquals("Daily Puzzle", text(row, R.id.name));
        assertEquals("Solve 3 puzzles", text(row, R.id.description));
        assertEquals("15", text(row, R.id.amount));
        assertEquals("Coins", text(row, R.id.currency_name));
        waitFor("the offer image", () -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
        waitForRequest("/api/register_impression");
        assertEquals("user-1", lastRequest("/api/register_impression").q("USER_ID"));

        wall.findViewById(R.id.header_close_btn).performClick();
        waitForEvent("OW.Closed");
        assertEquals("[OW.Opened, OW.Closed]", events.toString());
    }

    @Test
    public void showOfferWallNonIncentListsTheCpiOffersToItsOwnListenerAndClosesOnBack() {
        StandInTest.Recorder ni = new StandInTest.Recorder();
        OffersInit.getInstance().setOfferWallNIListener(ni);
        OTOfferWallNonIncentSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().showOfferWallNonIncent(host());
        ActivityController<VeldaVexWallActivity> wall = next(VeldaVexWallActivity.class);
        waitFor("the offers", () -> list(wall.get()).getCount() > 0);
        assertEquals("payout_type=cpi", "cpi", lastRequest("/api").q("payout_type"));
        assertEquals("Recommended Apps", text(wall.get(), R.id.header_title));
        assertEquals(1, list(wall.get()).getCount());
        assertEquals("Shop App", text(row(wall.get(), 0), R.id.name));
        assertEquals(View.GONE, wall.get().findViewById(R.id.user_info_btn).getVisibility());

        wall.get().onBackPressed();
        waitFor("OW.Closed", () -> ni.has("OW.Closed"));
        assertEquals("[OW.Opened, OW.Closed]", ni.toString());
        assertEquals("[]", events.toString());
    }

    @Test
    public void aServerErrorShowsTheErrorViewAndTryAgainLoadsTheWall() throws Exception {
        server.data().put("raw_replies", new JSONObject().put("/api", "{\"error_desc\":\"Offers are paused\"}"));
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().showOfferWall(host());
        Activity wall = next(VeldaVexWallActivity.class).get();
        View errorView = wall.findViewById(R.id.error_view);
        waitFor("the error view", () -> errorMessage(wall) != null);
        assertEquals("Offers are paused", errorMessage(wall));

        server.data().remove("raw_replies");
        ((ViewGroup) errorView).getChildAt(1).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        waitFor("the offers", () -> list(wall).getCount() == 2);
    }

    @Test
    public void comingBackToTheWallReloadsItWithoutDoublingTheList() {
        ActivityController<? extends Activity> wall = openOfferWall();
        wall.pause().stop().restart().start().resume();
        finishTasks();
        assertEquals(2, server.requests("/api").size());
        assertEquals(2, list(wall.get()).getCount());
    }

    @Test
    public void closingTheWallCancelsItsPendingLoad() {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().showOfferWall(host());
        ActivityController<VeldaVexWallActivity> wall;
        synchronized (server) { // the stand-in answers one request at a time, under its own lock
            wall = next(VeldaVexWallActivity.class);
            wall.pause().stop().destroy();
        }
        finishTasks();
        assertEquals("", text(wall.get(), R.id.header_title));
    }

    @Test
    public void anUnreadableReplyIsLoggedAndAnUnreachableServerShowsAnError() throws Exception {
        server.data().put("raw_replies", new JSONObject().put("/api", "<html>busy</html>"));
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().showOfferWall(host());
        Activity wall = next(VeldaVexWallActivity.class).get();
        waitFor("the error view", () -> errorMessage(wall) != null);
        assertEquals("Sorry, there are no offers for your location at the moment, try again later", errorMessage(wall));
        waitForRequest("/surveys_api/v1/log_error");
        assertEquals("<html>busy</html>", lastRequest("/surveys_api/v1/log_error").fields.get("response"));

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ((ViewGroup) wall.findViewById(R.id.error_view)).getChildAt(1).performClick();
        waitFor("the error view", () -> errorMessage(wall) != null);
    }

    private static String errorMessage(Activity wall) {
        ViewGroup errorView = wall.findViewById(R.id.error_view);
        return errorView.getVisibility() == View.VISIBLE ? ((TextView) errorView.getChildAt(0)).getText().toString() : null;
    }
}
