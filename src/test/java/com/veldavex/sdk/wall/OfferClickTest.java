package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.OTOfferWallNonIncentSettings;
import com.veldavex.sdk.OTVideoLabSettings;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.ui.activity.VideoActivity;
import com.veldavex.sdk.ui.activity.VideolabActivity;
import com.veldavex.sdk.ui.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;

public class OfferClickTest extends WallTestBase {

    private Intent tap(Activity wall, int row) {
        row(wall, row).performClick();
        return shadowOf(wall.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappingAnOfferOpensItsUrlItsVideoOrVideolab() throws Exception {
        server.data().getJSONArray("offers").put(new JSONObject().put("offer_id", 14).put("offer_name", "VideoLab clips")
                .put("offer_url", "/click/14").put("amount", 3));
        OTVideoLabSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        Activity wall = openOfferWall().get();
        OTOfferWallSettings.getInstance().configSubids("s1");

        Intent browser = tap(wall, 1);
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.veldavex.com/click/12?u=user-1&gaid=test-gaid&subid1=s1", browser.getStringExtra("url"));

        Intent video = tap(wall, 0);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Video Quest", ((Offer) video.getSerializableExtra("offer")).getName());

        assertEquals(VideolabActivity.class.getName(), tap(wall, 2).getComponent().getClassName());
    }

    @Test
    public void onTheNonIncentWallAnOfferWithAVideoOpensItsUrlWithTheNonIncentUserId() throws Exception {
        server.data().getJSONArray("offers").getJSONObject(2).put("video_url", "/video/shop.mp4");
        OTOfferWallNonIncentSettings.getInstance().configInit("app-1", "secret-1", "ni-user");
        OffersInit.getInstance().showOfferWallNonIncent(host());
        Activity wall = next(VeldaVexWallActivity.class).get();
        waitFor("the offers", () -> list(wall).getCount() > 0);
        Intent browser = tap(wall, 0);
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.veldavex.com/click/13?u=ni-user&gaid=test-gaid", browser.getStringExtra("url"));
    }
}
