/*
 * Runs the videolab module through showVideolab and the VideolabActivity it starts. That screen's
 * VideoLabLogic_v6 session asks for data, an index, a feed url and a feed, then creates a session
 * and reports progress and completion through the Recorder. Other tests cover a server value of cm
 * 0, clicks before any screen exists, a refused secret, missing settings and OfferList parsing.
 * Sessions run their own threads, so after every test the screen is closed and the test waits
 * until no thread that started during it still runs VideoLabLogic_v6 code.
 */
package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.ui.activity.VideolabActivity;
import com.veldavex.sdk.videolab.OfferList;
import com.veldavex.sdk.videolab.ReadWriteProxy;
import com.veldavex.sdk.videolab.VL_Offer;
import com.veldavex.sdk.videolab.VideoLabLogic;
import com.veldavex.sdk.videolab.VideoLabLogic_v6;
import com.veldavex.standin.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** showVideolab opens the WebView screen that VideoLabLogic_v6 drives. */
public class VideolabTest extends StandInTest {
    private ActivityController<VideolabActivity> screen;
    private final Set<Thread> earlier = Thread.getAllStackTraces().keySet();

    /** Closing the screen ends the session (closing()); its threads must be gone before the next test. */
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Frames of nested classes count too, since their class names start with the outer class
        // name.
        waitFor("the session's threads to end", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
                t -> !earlier.contains(t.getKey()) && Arrays.stream(t.getValue()).anyMatch(
                        f -> f.getClassName().startsWith(VideoLabLogic_v6.class.getName()))));
    }

    private void openScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OffersInit.getInstance().showVideolab(host);
        // Building from the intent that showVideolab started gives the screen exactly the extras
        // the SDK put in.
        screen = Robolectric.buildActivity(VideolabActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void aSessionIsCreatedWatchedFulfilledAndCompleted() throws Exception {
        JSONObject vl = server.data().getJSONObject("videolab").put("cm", 2);
        JSONArray feed = vl.getJSONArray("feed");
        // A copy of the second offer becomes a third offer with id 3 and its own click url, so the
        // test can see the page move on to it.
        feed.put(new JSONObject(feed.getJSONObject(1).toString()).put("id", "3").put("click_url", "/page/clip-3"));
        feed.getJSONObject(0).put("click_url", "/page/clip-1?next=/page/clip-2?x=1");  // a query that holds a "?"
        for (int i = 0; i < feed.length(); i++) {
            feed.getJSONObject(i).put("tos", "1");
        }
        // Reaches the same stored values the session uses: last_click is seeded here and
        // last_conversion is read at the end.
        ReadWriteProxy dates = new ReadWriteProxy(RuntimeEnvironment.getApplication());
        dates.write("last_click", "2024#0#1#0#0#0");  // an earlier run's click
        OTVideoLabSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        openScreen();

        // The first "VL.CreateSuccess 0" sits at index 0. An index above 2 can only be the session
        // created after the completion, index 4 in the list asserted next.
        waitFor("a new session after the conversion", () -> events.lines.lastIndexOf("VL.CreateSuccess 0") > 2);
        assertEquals(Arrays.asList("VL.CreateSuccess 0", "VL.Fulfill 50", "VL.Completed", "VL.Fulfill 100",
                "VL.CreateSuccess 0"), events.lines.subList(0, 5));
        List<Request> requests = server.requests();
        // The first six requests in order: the data call with the three ids in its path, then the
        // index, the feed url, the feed, create and fulfill.
        String[] chain = {"/videolab/get_data_sdk/app-1/secret-1/user-1", "/ws/2/videolab/index/vl-app-1-user-1/user-1/",
                "/ws/2/videolab/get_feed_url/", "/ws/2/videolab/feed/", "/ws/2/videolab/create/", "/ws/2/videolab/fulfill/"};
        for (int i = 0; i < chain.length; i++) {
            assertTrue(requests.get(i).path, requests.get(i).path.startsWith(chain[i]));
        }
        // The relative click url is joined to the feed's host with both '?' characters kept, so
        // the nested query is sent unchanged.
        assertEquals("http://videos.example/page/clip-1?next=/page/clip-2?x=1", requests.get(4).fields.get("click_url"));
        assertFalse(dates.read("last_conversion").isEmpty());
        // The WebView is the second child of the screen's root layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) layout.getChildAt(1);
        assertEquals("StandInAgent/1.0", page.getSettings().getUserAgentString());
        waitFor("the third offer's page", () -> "http://videos.example/page/clip-3".equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void aSessionWithNoSecondsToWatchReportsFullProgress() throws Exception {
        server.data().getJSONObject("videolab").put("cm", 0);
        OTVideoLabSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        openScreen();
        waitForEvent("VL.CreateSuccess");
        // With cm 0 the first session is reported at 100 percent.
        assertEquals("VL.CreateSuccess 100", events.lines.get(0));
    }

    @Test
    public void clickBeforeTheScreenIsShownStartsTheCounterWithoutFailing() {
        // Built by hand with nulls and no screen attached. The two clicks and the visibility
        // change must neither throw nor report anything.
        VideoLabLogic_v6 logic = new VideoLabLogic_v6("secret-1", "app-1", "user-1", null, null, 1, 1, 1, 1, "sdk", "1");
        logic.setListener(events);
        logic.click();
        logic.click();
        logic.UIChanged(VideoLabLogic.UIVisibility.unvisible);
        assertTrue(events.lines.isEmpty());
    }

    @Test
    public void aServerFailureReachesFatalError() {
        OTVideoLabSettings.getInstance().configInit("app-1", "wrong-secret", "user-1");
        openScreen();
        waitForEvent("VL.FatalError");
        // The wrong secret is refused with HTTP 403, and the failure reaches
        // onOTVideolabFatalError with code 1.
        assertEquals("[VL.FatalError 1 get data call failedjava.io.IOException: HTTP 403]", events.toString());
    }

    @Test
    public void showVideolabWithoutSettingsReportsNotInitialized() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OffersInit.getInstance().showVideolab(host);
        // Without configInit the call fails at once with code 0, starts no activity and sends no
        // request.
        assertEquals("[VL.FatalError 0 Videolab SDK not initialized]", events.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void offerListTakesTheFeedsOffersInOrder() throws Exception {
        // An offer with only an id still parses, and the numeric id 1 comes back as the string
        // "1".
        OfferList list = new OfferList("{offers:[{id:1,title:'A',click_url:'http://x/a',tos:'2'},{id:'2'}]}");
        assertEquals(2, list.getSize());
        // getOffer takes offers from the front and each call lowers getSize by one: 2 before, 0
        // after two calls. The first offer's missing body reads as an empty string.
        VL_Offer first = list.getOffer();
        assertEquals("1|A|http://x/a|2|", first.id + "|" + first.title + "|" + first.clickURL + "|" + first.tos + "|" + first.body);
        assertEquals("2", list.getOffer().id);
        assertEquals(0, list.getSize());
        try {
            new OfferList("{\"status\":\"error\"}");
            fail("a feed without offers must not parse");
        } catch (JSONException expected) {
        }
    }
}
