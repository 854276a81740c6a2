package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.enums.MonetizationToolEnum;
import com.veldavex.sdk.ui.activity.MissingActivity;
import com.veldavex.sdk.ui.activity.UserInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserInfoTest extends WallTestBase {

    private JSONArray clicks() throws Exception {
        return server.data().getJSONObject("users").getJSONObject("user-1").getJSONArray("clicks");
    }

    private static JSONObject click(String name, String status, int minutesAgo) throws Exception {
        return new JSONObject().put("offer_id", 12).put("offer_name", name).put("click_status", status)
                .put("amount", 15).put("minutes_ago", minutesAgo);
    }

    private Activity userInfo() {
        Activity screen = next(UserInfoActivity.class).get();
        waitFor("the clicks", () -> list(screen).getCount() > 0);
        return screen;
    }

    /** The offer names of the rows that show the missing-credits button. */
    private static String withMissingButton(Activity screen) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(screen).getCount(); i++) {
            View row = row(screen, i);
            if (row.findViewById(R.id.missing_btn).getVisibility() == View.VISIBLE) names.append(text(row, R.id.offer_name)).append(';');
        }
        return names.toString();
    }

    @Test
    public void myCurrencyListsTheUsersClicksNewestFirstAndOpensTheMissingForm() throws Exception {
        clicks().put(click("Fresh", "pending", 5));
        Activity wall = openOfferWall().get();
        wall.findViewById(R.id.user_info_btn).performClick();
        Activity screen = userInfo();
        assertEquals("Your Coins", text(screen, R.id.header_title));
        assertEquals("Coins", text(screen, R.id.title_currency));
        assertEquals(3, list(screen).getCount());
        View row = row(screen, 1);
        assertEquals("Daily Puzzle", text(row, R.id.offer_name));
        assertEquals("clicked", text(row, R.id.click_status));
        assertEquals("15 Coins", text(row, R.id.amount));
        assertEquals("Fresh", text(row(screen, 0), R.id.offer_name));
        assertEquals("credited", text(row(screen, 2), R.id.click_status));
        assertEquals("Daily Puzzle;", withMissingButton(screen));

        row.findViewById(R.id.missing_btn).performClick();
        Intent form = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(MissingActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(12, form.getLongExtra("bundle_offer_id", 0));
        assertEquals("tok-12-user-1", form.getStringExtra("bundle_sec_token"));
    }

    @Test
    public void theMissingButtonShowsForClickedRowsFrom30MinutesTo14DaysAndNeverForSurveys() throws Exception {
        server.data().getJSONObject("users").getJSONObject("user-1").put("clicks", new JSONArray()
                .put(click("29m", "clicked", 29)).put(click("30m", "clicked", 30)).put(click("14d", "clicked", 14 * 1440))
                .put(click("14d+1m", "clicked", 14 * 1440 + 1)).put(click("Capital", "Clicked", 90)));
        UserInfoActivity.start(host(), "app-1", "secret-1", "user-1", MonetizationToolEnum.OFFER_WALL);
        assertEquals("30m;14d;", withMissingButton(userInfo()));

        UserInfoActivity.start(host(), "app-1", "secret-1", "user-1", MonetizationToolEnum.SURVEYS);
        assertEquals("", withMissingButton(userInfo()));
    }

    @Test
    public void anEmptyCurrencyNameStillListsTheClicks() throws Exception {
        server.data().getJSONArray("apps").getJSONObject(0).put("currency_name", "");
        UserInfoActivity.start(host(), "app-1", "secret-1", "user-1", MonetizationToolEnum.OFFER_WALL);
        Activity screen = userInfo();
        assertEquals("", text(screen, R.id.title_currency));
        assertEquals(2, list(screen).getCount());
    }
}
