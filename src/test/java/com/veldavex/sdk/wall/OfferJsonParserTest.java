package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.server.parser.OfferJsonParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OfferJsonParserTest {

    @Test
    public void offersNeedAnIdAndANameFlagsAreTrueOnlyFor1AndTheCategoryIsTheFirstPair() throws Exception {
        List<Offer> offers = new OfferJsonParser().parseOffers("{\"response\":{\"offers\":["
                + "{\"offer_id\":1,\"offer_name\":\"A\",\"rv_auto_redirect\":1,\"CPV_auto_redirect\":2,"
                + "\"rv_display_full_banner\":true,\"category\":{\"7\":\"Games\"}},"
                + "{\"offer_name\":\"no id\"},{\"offer_id\":-3,\"offer_name\":\"negative\"},{\"offer_id\":4,\"offer_name\":\"\"},"
                + "{\"offer_id\":\"5\",\"offer_name\":\"B\",\"category\":{\"x\":\"Other\"}}]}}");
        assertEquals(2, offers.size());
        Offer a = offers.get(0), b = offers.get(1);
        assertEquals("A true false false", a.getName() + " " + a.isRvAutoRedirect() + " " + a.isCpvAutoRedirect() + " " + a.isFullBanner());
        assertEquals("7 Games", a.getCategory().getServerId() + " " + a.getCategory().getName());
        assertEquals(-1.0, a.getAmount(), 0);
        assertEquals(5, b.getServerId());
        assertNull(b.getCategory());
    }

    @Test
    public void countCurrencyAndCreditsRepliesWithoutTheirDataAreUnreadable() {
        String error = "{\"status\":\"error\",\"error_desc\":\"Wrong secret key\"}";
        String noResults = "{\"response\":{\"results\":[]}}";
        OfferJsonParser parser = new OfferJsonParser();
        for (Callable<?> parse : Arrays.<Callable<?>>asList(() -> parser.parseOffersCount(error),
                () -> parser.parseCurrencyName(error), () -> parser.parseAdCredits(error), () -> parser.parseAdCredits(noResults))) {
            try {
                parse.call();
                fail();
            } catch (Exception expected) {
                assertEquals(JSONException.class, expected.getClass());
            }
        }
    }

    @Test
    public void aReplyWithNeitherResponseNorErrorDescIsUnreadable() throws Exception {
        try {
            new OfferJsonParser().parseOffers("{\"status\":\"error\"}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
