/*
 * Callbacks the SDK sends the host about the offer wall: the init result, opening, credits and
 * closing.
 */
package com.veldavex.sdk.interfaces;

public interface OfferWallListener {
    void onOTOfferWallInitSuccess();
    void onOTOfferWallInitFail(String result);
    void onOTOfferWallOpened();
    /**
     * newAmount is what was credited since the last check, totalAmount the user's total.
     */
    void onOTOfferWallCredited(double newAmount, double totalAmount);
    void onOTOfferWallClosed();
}
