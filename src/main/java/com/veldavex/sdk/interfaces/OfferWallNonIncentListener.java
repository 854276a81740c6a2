/*
 * Callbacks for the non-incentive offer wall's init result, opening and closing.
 */
package com.veldavex.sdk.interfaces;

public interface OfferWallNonIncentListener {
    void onOTOfferWallInitSuccess();
    void onOTOfferWallInitFail(String result);
    void onOTOfferWallOpened();
    void onOTOfferWallClosed();
}
