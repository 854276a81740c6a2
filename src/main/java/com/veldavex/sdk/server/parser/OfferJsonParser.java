/*
 * Turns offer-server replies into SDK values: an init status check, the currency name, the offer
 * count, ad credit amounts and the offer list. Most readers fetch the "response" object through
 * JsonParser.getSection and treat its absence as invalid JSON. parseOffers walks the "offers"
 * array through parseSingleOffer, which reads each field with a default, builds its countries
 * through parseCountries and its category through parseSingleCategory, and drops entries it cannot
 * use rather than failing the whole list.
 */
package com.veldavex.sdk.server.parser;

import android.text.TextUtils;

import com.veldavex.sdk.dev.PrintHelper;
import com.veldavex.sdk.error.ErrorCode;
import com.veldavex.sdk.error.ErrorMessage;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Category;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.utils.OTLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferJsonParser {

    /**
     * Passes only when status is exactly "Success", which is then returned; any other or missing
     * status throws an OTException carrying the server's error_desc, and if error_desc is also
     * absent getString throws JSONException instead.
     */
    private String parseInit(JSONObject jObject) throws JSONException, OTException {
        if (jObject != null && jObject.has("status") && jObject.getString("status").equals("Success")) {
            return jObject.getString("status");
        } else {
            throw new OTException(ErrorCode.FROM_SERVER, jObject.getString("error_desc"), ErrorLevel.ERROR);
        }
    }

    public String parseInitialization(String json) throws JSONException, OTException {
        JSONObject jObject = new JSONObject(json);
        return parseInit(jObject);
    }

    public String parseCurrencyName(String json) throws JSONException {
        JsonParser jParser = new JsonParser();
        JSONObject jObjectData = jParser.getSection(new JSONObject(json), "response");
        if (jObjectData == null) throw new JSONException(ErrorMessage.INVALID_JSON);
        // A missing currency_name yields an empty string rather than an error.
        String currencyName = jObjectData.optString("currency_name");
        return currencyName;
    }

    public int parseOffersCount(String json) throws JSONException {
        JsonParser jParser = new JsonParser();
        JSONObject jObjectData = jParser.getSection(new JSONObject(json), "response");
        if (jObjectData == null) throw new JSONException(ErrorMessage.INVALID_JSON);
        // A missing or non-numeric offers_count reads as 0.
        int offersCount = jObjectData.optInt("offers_count");
        return offersCount;
    }

    /**
     * Returns exactly two values from the first "results" entry, new_amount then total_amount; a
     * missing value comes back as NaN. A reply without that entry throws JSONException.
     */
    public ArrayList<Double> parseAdCredits(String json) throws JSONException {
        JsonParser jParser = new JsonParser();
        JSONObject jObjectData = jParser.getSection(new JSONObject(json), "response");
        if (jObjectData == null) throw new JSONException(ErrorMessage.INVALID_JSON);
        ArrayList<Double> dataList = new ArrayList<>();
        JSONArray jsonArray = jObjectData.getJSONArray("results");
        JSONObject jObject = jsonArray.getJSONObject(0);
        dataList.add(jObject.optDouble("new_amount"));
        dataList.add(jObject.optDouble("total_amount"));
        return dataList;
    }

    public ArrayList<Offer> parseOffers(String json) throws JSONException, OTException {
        JSONObject jObject = new JSONObject(json);
        return parseOffers(jObject);
    }

    public ArrayList<Offer> parseOffers(JSONObject jObject) throws OTException, JSONException {
        ArrayList<Offer> offers = new ArrayList<Offer>();
        JsonParser jParser = new JsonParser();
        JSONObject jObjectData = jParser.getSection(jObject, "response");
        // Without a response section the reply is classed by error_desc: a non-empty one becomes a
        // server OTException, otherwise the reply counts as invalid JSON.
        if (jObjectData == null) {
            String error_desc = jObject.optString("error_desc");
            if (TextUtils.isEmpty(error_desc)) {
                throw new JSONException(ErrorMessage.INVALID_JSON);
            } else {
                throw new OTException(ErrorCode.FROM_SERVER, error_desc, ErrorLevel.ERROR);
            }
        }
        // A missing offers array is not an error and yields an empty list.
        JSONArray jsonArray = jObjectData.optJSONArray("offers");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object entry comes back null; parseSingleOffer then fails inside its try
                // and returns null, so the entry is skipped.
                JSONObject offerObject = jsonArray.optJSONObject(i);
                Offer o = parseSingleOffer(offerObject);
                if (o != null) {
                    offers.add(o);
                }
            }
        }
        return offers;
    }

    private Offer parseSingleOffer(JSONObject offerObject) {
        Offer offer = null;
        try {
            String device = offerObject.optString("device");
            // Defaults of -1 mark missing values; a missing offer_id in particular fails the check
            // below, so the offer is dropped.
            long offerId = offerObject.optLong("offer_id", -1);
            String offerName = offerObject.optString("offer_name");
            String offerDescription = offerObject.optString("offer_desc");
            String previewUrl = offerObject.optString("preview_url");
            String offerUrl = offerObject.optString("offer_url");
            double payOut = offerObject.optDouble("payout", -1);
            double amount = offerObject.optDouble("amount",  -1);
            String imageUrl = offerObject.optString("image_url");

            JSONArray countriesJsonArray = offerObject.optJSONArray("countries");
            ArrayList<String> countries = parseCountries(countriesJsonArray);

            String promotionPlatform = offerObject.optString("platform");
            String callToAction = offerObject.optString("call_to_action");
            String videoUrl = offerObject.optString("video_url");
            // Each flag is true only for the exact value 1; a missing key reads as 0 and gives
            // false.
            boolean cpvAutoRedirect = 1 == offerObject.optInt("CPV_auto_redirect");
            boolean rvAutoRedirect = 1 == offerObject.optInt("rv_auto_redirect");
            String bannerUrl = offerObject.optString("banner_url");
            boolean rvDisplayFullBanner = 1 == offerObject.optInt("rv_display_full_banner");

            JSONObject categoryObject = offerObject.optJSONObject("category");
            Category category = parseSingleCategory(categoryObject);
            // An offer is kept only with a non-negative id and a non-empty name, e.g. offer_id 42
            // with offer_name "Quiz" passes, while the same entry without offer_name returns null;
            // other fields may still be empty or -1.
            if (offerId >= 0 && !TextUtils.isEmpty(offerName)) {
                offer = new Offer(offerId, offerName, offerDescription, previewUrl, offerUrl,
                        payOut, amount, imageUrl, countries, promotionPlatform, category, device, callToAction, videoUrl,
                        cpvAutoRedirect, rvAutoRedirect, bannerUrl, rvDisplayFullBanner);

                OTLog.d("Response offer : " + PrintHelper.toString(offer));
            }
        } catch (Exception e) {
            OTLog.e(e);
        }
        return offer;
    }

    private ArrayList<String> parseCountries(JSONArray countriesJsonArray) {
        ArrayList<String> countries = new ArrayList<String>();
        if (countriesJsonArray != null) {
            for (int i = 0; i < countriesJsonArray.length(); i++) {
                try {
                    // Elements are stored by their string form, so a numeric element such as 5
                    // becomes "5".
                    countries.add(countriesJsonArray.get(i).toString());
                } catch (JSONException e) {
                    OTLog.e(e);
                }
            }
        }
        return countries;
    }

    private Category parseSingleCategory(JSONObject categoryObject) {
        Category category = null;
        try {
            if (categoryObject != null) {
                long categoryId = -1;
                String categoryName = null;

                // The category object maps the category id (as key) to its name; only the first entry is used
                @SuppressWarnings("unchecked")
                Iterator<String> keys = categoryObject.keys();
                if (keys.hasNext()) {
                    String key = keys.next();
                    // A non-numeric key throws NumberFormatException, caught below, giving no
                    // category; a key "12" mapped to "Games" gives Category(12, "Games").
                    categoryId = Long.parseLong(key);
                    categoryName = categoryObject.optString(key);
                }

                // An empty object leaves id -1 and name null, so no category is built.
                if (categoryId >= 0 && !TextUtils.isEmpty(categoryName)) {
                    category = new Category(categoryId, categoryName);
                }
            }
        } catch (Exception e) {
            OTLog.e(e);
        }
        return category;
    }

}
