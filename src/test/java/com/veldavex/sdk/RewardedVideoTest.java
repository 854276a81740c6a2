package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.sdk.TimeHandleHelper;
import com.veldavex.sdk.ui.activity.VideoActivity;
import com.veldavex.standin.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RewardedVideoTest extends StandInTest {
    /**
     * The activity every test passes to OffersInit and inspects for started activities.
     */
    private Activity host;

    @Before
    public void configureVideos() {
        // TimeHandleHelper outlives a test while the test clock starts over: let the first result through.
        TimeHandleHelper.VIDEO_MIN_CALL_INTERVAL = 0;
        OTVideoRewardedSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        OffersInit.getInstance().create(host);
        // Waits for the first availability result so no test races the initial offers_count call.
        waitForEvent("RV.Availability");
    }

    @After
    public void restoreInterval() {
        TimeHandleHelper.VIDEO_MIN_CALL_INTERVAL = 1000;
    }

    private JSONObject videoOffer() throws Exception {
        return server.data().getJSONArray("offers").getJSONObject(0);
    }

    private VideoActivity showVideo() {
        OffersInit.getInstance().showVideoOffer(host);
        waitForEvent("RV.Start");
        // Builds the VideoActivity from the intent the host just started, running it through
        // create, start and resume.
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static void complete(VideoActivity video) {
        // Fires the VideoView's completion listener directly, as if playback ended; the idle then
        // runs anything it posted to the main looper.
        shadowOf((VideoView) video.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void availabilityFollowsTheServersVideoCountAtCreateAndOnTheTimer() throws Exception {
        assertTrue(events.has("RV.Availability true"));
        Request count = lastRequest("/api/offers_count");
        assertEquals("user-1 app-1 1", count.q("USER_ID") + " " + count.q("appid") + " " + count.q("ShowRewardedVideoOnly"));

        // With its video_url removed the offer no longer counts as a video, so the next timer run
        // reports false.
        videoOffer().remove("video_url");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeHandleHelper.VIDEO_TIMER_INTERVAL));
        waitForEvent("RV.Availability false");
        // One count at create and one from the timer.
        assertEquals(2, server.requests("/api/offers_count").size());
    }

    @Test
    public void availabilityResultsCloserThanTheMinimumIntervalAreReportedOnce() throws Exception {
        // Restores the real minimum gap for this test only; configureVideos set it to 0.
        TimeHandleHelper.VIDEO_MIN_CALL_INTERVAL = 1000;
        videoOffer().remove("video_url");
        OffersInit.getInstance().getVideoOffersAvailability();
        waitFor("a second count", () -> server.requests("/api/offers_count").size() == 2);
        // Gives the second result time to arrive and be posted; it is then dropped because it came
        // within 1000 ms of the first.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.has("RV.Availability false"));

        // Advancing the main looper clock past the interval lets the next result through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        OffersInit.getInstance().getVideoOffersAvailability();
        waitForEvent("RV.Availability false");
    }

    @Test
    public void showVideoOfferPlaysTheFirstVideoOfferAndReportsStart() throws Exception {
        // Adding banner_url is what the VISIBLE banner check below depends on.
        videoOffer().put("banner_url", "/img/banner.png");
        VideoActivity video = showVideo();
        // The last request to the /api path is the offers fetch behind showVideoOffer.
        Request offers = lastRequest("/api");
        assertEquals("user-1 1", offers.q("USER_ID") + " " + offers.q("ShowRewardedVideoOnly"));
        assertEquals("Video Quest", ((TextView) video.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.banner).getVisibility());
        assertEquals("http://www.veldavex.com/video/quest.mp4",
                shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
        assertEquals(View.GONE, video.findViewById(R.id.installLayout).getVisibility());
    }

    @Test
    public void showVideoOfferWithoutVideoOffersShowsToastAndNoCallback() throws Exception {
        // With no video offer available, showVideoOffer shows a toast, starts no activity and
        // reports no Start event.
        videoOffer().remove("video_url");
        OffersInit.getInstance().showVideoOffer(host);
        waitFor("the no-videos toast", () -> ShadowToast.showedToast("No Available Videos, Try Again Later"));
        assertFalse(events.has("RV.Start"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void completedVideoRegistersImpressionCreditsTheAmountAndShowsInstallScreen() {
        VideoActivity video = showVideo();
        complete(video);
        // The credit comes from completion alone; no install click is needed.
        waitForEvent("RV.Credited 30.0");
        waitForRequest("/api/register_impression");
        Request r = lastRequest("/api/register_impression");
        assertEquals("11 user-1 app-1", r.q("offer_id") + " " + r.q("USER_ID") + " " + r.q("appid"));
        assertEquals(View.VISIBLE, video.findViewById(R.id.installLayout).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.closeBtn).getVisibility());
        // replay: the video plays again over the install screen, which comes back at its end with no second reward
        video.findViewById(R.id.restartBtn).performClick();
        assertEquals(View.GONE, video.findViewById(R.id.installLayout).getVisibility());
        assertTrue(((VideoView) video.findViewById(R.id.video_view)).isPlaying());
        complete(video);
        assertEquals(View.VISIBLE, video.findViewById(R.id.installLayout).getVisibility());
        assertEquals(1, events.lines.stream().filter(l -> l.startsWith("RV.Credited")).count());
        // Closing happens only through the close button, not at video end.
        assertFalse(video.isFinishing());
        video.findViewById(R.id.closeBtn).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void installButtonLogsFinishVideoAndOpensTheOfferUrlWithGaid() {
        VideoActivity video = showVideo();
        complete(video);
        // A click anywhere on the install layout counts as the install action.
        video.findViewById(R.id.installLayout).performClick();
        Intent browser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The click URL gets the user id, the advertising id and playVideo=0 appended.
        assertEquals("http://www.veldavex.com/click/11?u=user-1&gaid=test-gaid&playVideo=0", browser.getDataString());
        assertTrue(video.isFinishing());
        waitForRequest("/api/log_event");
        Request log = lastRequest("/api/log_event");
        // The finish_video log is a form POST, so its values are read from the fields rather than
        // the query.
        assertEquals("finish_video 11 app-1 user-1", log.fields.get("event_name") + " " + log.fields.get("offer_id")
                + " " + log.fields.get("app_id") + " " + log.fields.get("pub_user_id"));
    }

    @Test
    public void autoRedirectOfferOpensTheOfferUrlWhenTheVideoEnds() throws Exception {
        // rv_auto_redirect 1 skips the install screen: the offer URL opens as soon as the video
        // ends.
        videoOffer().put("rv_auto_redirect", 1);
        VideoActivity video = showVideo();
        complete(video);
        assertEquals("http://www.veldavex.com/click/11?u=user-1&gaid=test-gaid&playVideo=0",
                shadowOf(video).getNextStartedActivity().getDataString());
        assertTrue(video.isFinishing());
        assertEquals(View.GONE, video.findViewById(R.id.installLayout).getVisibility());
    }

    @Test
    public void missingVideoUrlShowsErrorAndClosesWithoutCrashing() {
        // Built from a bare intent with no offer extras, and only created, so the empty URL is
        // caught in onCreate.
        ActivityController<VideoActivity> video =
                Robolectric.buildActivity(VideoActivity.class, new Intent(host, VideoActivity.class)).create();
        assertEquals("Error: empty video Url", ShadowToast.getTextOfLatestToast());
        assertTrue(video.get().isFinishing());
        video.destroy();
    }
}
