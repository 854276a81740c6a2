/*
 * Forwards broadcast callback intents to the OffersInit singleton. The CALLBACK_TYPE extra selects
 * the event. A close is routed by the current wall type, and a rewarded video passes its amount
 * on.
 */
package com.veldavex.sdk.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldavex.sdk.model.enums.MonetizationToolEnum;

public class VeldaVexReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.veldavex_video.sdk.CALLBACK_INTENT";
    public static final String CALLBACK_TYPE = "com.veldavex.callback_type";
    public static final String OW_OPENED = "OW_OPENED";
    public static final String OW_CLOSED = "OW_CLOSED";
    public static final String VIDEO_REWARDED = "VIDEO_REWARDED";
    public static final String VIDEO_REWARDED_AMOUNT = "VIDEO_REWARDED_AMOUNT";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        CharSequence callbackType = intent.getCharSequenceExtra(CALLBACK_TYPE);
        // Callback types other than OW_CLOSED and VIDEO_REWARDED match no case and are ignored.
        switch (callbackType.toString()) {
            case OW_CLOSED:
                // Only OFFER_WALL reaches the offer wall callback; every other wall type,
                // including SURVEYS, takes the non-incentive branch.
                if (OffersInit.getInstance().getWallType() == MonetizationToolEnum.OFFER_WALL)
                    OffersInit.getInstance().offerWallCallback(
                            OffersInit.OfferWallEnum.CLOSED);
                else OffersInit.getInstance().offerWallNICallback(
                        OffersInit.OfferWallNIEnum.CLOSED);
                break;
            case VIDEO_REWARDED:
                // A missing amount extra yields 0.0, so the video callback still fires with zero.
                double amount = intent.getDoubleExtra(VIDEO_REWARDED_AMOUNT, 0f);
                OffersInit.getInstance().videoCallback(
                        OffersInit.VideoRewardedEnum.VIDEO_REWARDED, amount
                );
                break;
        }
    }
}
