/*
 * Builds readable multi-line strings from Category, Offer and OTException values for debug output.
 * The Offer form embeds the Category form, and every method returns null rather than a string when
 * it is given null.
 */
package com.veldavex.sdk.dev;

import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Category;
import com.veldavex.sdk.model.Offer;

import java.util.ArrayList;

public class PrintHelper {
    /**
     * Produces one line ending in a newline, such as "serverId: 5 name: Games\n".
     */
    public static String toString(Category category) {
        if (category != null) {
            return "serverId: " + category.getServerId() + " name: " + category.getName() + "\n";
        }
        return null;
    }

    public static String toString(Offer offer) {
        if (offer != null) {
            // The category line embeds toString(Category), which already ends in a newline, so a
            // blank line follows it; a null category prints "category: null".
            String offerString = "===== " + Offer.TAG + " =====\n"
                    + "serverId: " + offer.getServerId() + "\n"
                    + "name: " + offer.getName() + "\n"
                    + "description: " + offer.getDescription() + "\n"
                    + "previewUrl: " + offer.getPreviewUrl() + "\n"
                    + "url: " + offer.getUrl() + "\n"
                    + "payout: " + offer.getPayout() + "\n"
                    + "amount: " + offer.getAmount() + "\n"
                    + "imageUrl: " + offer.getImageUrl() + "\n"
                    + "platform: " + offer.getPlatform() + "\n"
                    + "device: " + offer.getDevice() + "\n"
                    + "category: " + toString(offer.getCategory()) + "\n";
            // Each country gets a leading space, so ["US", "DE"] prints "countries:  US DE" with
            // two spaces after the colon; an empty list prints nothing after the label.
            ArrayList<String> countries = offer.getCountries();
            if (countries != null) {
                String countriesString = "";
                for (int i = 0; i < countries.size(); i++) {
                    countriesString = countriesString + " " + countries.get(i);
                }
                offerString = offerString + "countries: " + countriesString + "\n";
            } else {
                offerString = offerString + "countries: null\n";
            }
            // The leading newline puts a blank line between the last field and the closing banner.
            offerString = offerString + "\n===== /" + Offer.TAG + " =====";
            return offerString;
        }
        return null;
    }

    /**
     * Produces a single line; the message part is never null because OTException replaces a null
     * message with an empty string.
     */
    public static String toString(OTException exception) {
        if (exception != null) {
            return "errorCode: " + exception.getCode()
                    + ", errorMessage: " + exception.getMessage()
                    + ", errorLevel: " + exception.getErrorLevel();
        }
        return null;
    }
}
