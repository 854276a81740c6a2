/*
 * Holds a queue of offers built from a feed's JSON text or an array, handed out one at a time from
 * the front. The list methods are synchronized, so a size check, a take and a clear from different
 * threads do not interleave inside one call.
 */
package com.veldavex.sdk.videolab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offers still to be shown, in feed order. getOffer takes the next one off the list, so the
 * size reaching 0 is what makes the logic fetch a new feed.
 */
public class OfferList
{
    private final List<VL_Offer> offers = new ArrayList<VL_Offer>();

    /**
     * Parses a feed of the form {"offers":[{"id":..,"title":..,"body":..,"click_url":..,
     * "image_url":..,"domain":..,"bid_price":..,"tos":..,"h":..}, ...]}. Every value is read as a
     * string; a missing one stays "". Throws when the text has no "offers" array.
     */
    public OfferList(String json) throws JSONException
    {
        JSONArray array = new JSONObject(json).getJSONArray("offers");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject item = array.getJSONObject(i);
            VL_Offer offer = new VL_Offer();
            offer.id = item.optString("id", "");
            offer.title = item.optString("title", "");
            offer.body = item.optString("body", "");
            offer.clickURL = item.optString("click_url", "");
            offer.imgURL = item.optString("image_url", "");
            offer.domain = item.optString("domain", "");
            offer.bidP = item.optString("bid_price", "");
            offer.tos = item.optString("tos", "");
            offer.h = item.optString("h", "");
            offers.add(offer);
        }
    }

    public OfferList(VL_Offer[] list)
    {
        // addAll copies the array's elements into the list, so later changes to the array's slots
        // do not reach it; a null array throws.
        offers.addAll(Arrays.asList(list));
    }

    public synchronized int getSize()
    {
        return offers.size();
    }

    /**
     * Takes the next offer off the list. Check getSize first: an empty list throws.
     */
    public synchronized VL_Offer getOffer()
    {
        // remove(0) shifts the rest forward, and getSize followed by getOffer takes the lock
        // twice, so another thread can take the last offer in between.
        return offers.remove(0);
    }

    public synchronized void empty()
    {
        offers.clear();
    }
}
