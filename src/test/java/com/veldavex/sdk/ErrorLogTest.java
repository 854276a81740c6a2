/*
 * Checks that when app_init answers with HTML instead of JSON, every configured module reports the
 * no-offers InitFail and posts one log_error request carrying its own user id, the app id, the
 * failed request and the raw reply.
 */
package com.veldavex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.standin.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TreeSet;

public class ErrorLogTest extends StandInTest {

    @Test
    public void unreadableInitRepliesGive1007AndEachIsPostedToLogErrorWithItsModulesCredentials() throws Exception {
        server.data().put("raw_replies", new JSONObject().put("/api/app_init", "<html>busy</html>"));
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "ow-user");
        OTVideoRewardedSettings.getInstance().configInit("app-1", "secret-1", "rv-user");
        OTOfferWallNonIncentSettings.getInstance().configInit("app-1", "secret-1", "ni-user");
        OTSurveySettings.getInstance().configInit("app-1", "secret-1", "sv-user");
        OffersInit.getInstance().create(Robolectric.buildActivity(Activity.class).setup().get());

        waitFor("4 error logs", () -> server.requests("/surveys_api/v1/log_error").size() == 4);
        waitFor("4 InitFail in " + events, () -> events.lines.stream().filter(l -> l.contains("InitFail")).count() == 4);
        String noOffers = "InitFail Sorry, there are no offers for your location at the moment, try again later";
        // Two OW lines, because the non-incent wall's listener records under the same OW prefix.
        assertEquals(2, events.lines.stream().filter(l -> l.equals("OW." + noOffers)).count());
        assertEquals(1, events.lines.stream().filter(l -> l.equals("RV." + noOffers)).count());
        assertEquals(1, events.lines.stream().filter(l -> l.equals("SV." + noOffers)).count());
        TreeSet<String> logs = new TreeSet<>();
        for (Request r : server.requests("/surveys_api/v1/log_error")) {
            String request = r.fields.get("request");
            // The regex keeps only the monetization_tool digit of the logged request, so
            // ".../api/app_init?monetization_tool=3&..." gives "3".
            logs.add(request.replaceAll(".*monetization_tool=(\\d).*", "$1") + " " + r.q("USER_ID") + " " + r.q("appid")
                    + " " + request.contains("/api/app_init?") + " " + r.fields.get("response"));
        }
        // A TreeSet sorts the entries, so the order in which the four worker threads posted does
        // not matter.
        assertEquals("[1 ow-user app-1 true <html>busy</html>, 2 rv-user app-1 true <html>busy</html>, "
                + "3 ni-user app-1 true <html>busy</html>, 4 sv-user app-1 true <html>busy</html>]", logs.toString());
    }
}
