/*
 * Callbacks for rewarded video: init result, availability changes, playback start and each
 * credited amount.
 */
package com.veldavex.sdk.interfaces;

public interface VideoOfferListener {
    public void onOTRVideosInitSuccess();
    public void onOTRVideosInitFail(String result);
    public void onOTRVideoAvailability(boolean isAvailable);
    public void onOTRVideoStart();
    public void onOTRVideoCredited(double amount);
}
