/*
 * Reads user result history from a reply: parseResults walks the "results" array in the "response"
 * section and turns each usable entry into a Result through parseSingleResult, while
 * parseCurrencyName reads the currency name from the same section. Entry and list failures are
 * logged and swallowed, so only malformed top-level text reaches the caller of parseResults as
 * JSONException.
 */
package com.veldavex.sdk.server.parser;

import android.text.TextUtils;

import com.veldavex.sdk.model.Result;
import com.veldavex.sdk.utils.DateTime;
import com.veldavex.sdk.utils.OTLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoJsonParser {

    public String parseCurrencyName(String json) throws JSONException {
        JsonParser jParser = new JsonParser();
        JSONObject jObjectData = jParser.getSection(new JSONObject(json), "response");
        String currencyName = jObjectData.optString("currency_name");
        return currencyName;
    }

    public ArrayList<Result> parseResults(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        return parseResults(jObject);
    }

    private ArrayList<Result> parseResults(JSONObject jObject) {
        ArrayList<Result> resultList = new ArrayList<Result>();
        // Any exception, such as a missing response section, is logged and returns whatever
        // entries were collected so far, possibly none.
        try {
            JsonParser jParser = new JsonParser();
            JSONObject jObjectData = jParser.getSection(jObject, "response");
            JSONArray jsonArray = jObjectData.optJSONArray("results");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObjectElement = jsonArray.optJSONObject(i);
                    Result r = parseSingleResult(jObjectElement);
                    if (r != null) {
                        resultList.add(r);
                    }
                }
            }
        } catch (Exception e) {
            OTLog.e(e);
        }
        return resultList;
    }

    private Result parseSingleResult(JSONObject jObjectElement) {
        Result r = null;
        try {
            String offer_name = jObjectElement.optString("offer_name");
            String click_status = jObjectElement.optString("click_status");
            // A missing default_payout becomes -1, a missing amount NaN and a missing offer_id 0.
            double default_payout = jObjectElement.optDouble("default_payout", -1);
            String timestamp = jObjectElement.optString("timestamp");
            long offer_id = jObjectElement.optLong("offer_id");
            String sec_token = jObjectElement.optString("sec_token");
            double amount = jObjectElement.optDouble("amount");

            // Only offer_name is required; the raw timestamp string is kept in the Result
            // alongside its converted Date.
            if (!TextUtils.isEmpty(offer_name)) {
                Date date = DateTime.convertEdtToLocal(timestamp);
                r = new Result(timestamp, offer_name, default_payout, click_status, date, offer_id, sec_token, amount);
            }
        } catch (Exception e) {
            OTLog.e(e);
        }
        return r;
    }
}
