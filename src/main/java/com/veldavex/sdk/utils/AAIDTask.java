/*
 * Fetches the advertising ID from Google Play services on a background thread, then on the main
 * thread stores any non-empty result in the static AAID and passes the raw result to the callback.
 * The callback gets null when no info object is returned and an empty string when Play services or
 * I/O fail.
 */
package com.veldavex.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AAIDTask extends AsyncTask<Void, Void, String> {
    /**
     * Starts empty and is overwritten only by non-empty results, so a failed fetch leaves any
     * earlier ID in place.
     */
    public static String AAID = "";
    private Context context;
    private OnAAIDCallback onAAIDCallback;

	public AAIDTask(Context context, OnAAIDCallback onAAIDCallback) {
		this.context = context;
		this.onAAIDCallback = onAAIDCallback;
	}

	@Override
	protected String doInBackground(Void... params) {
	    try {
	        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
	        return (adInfo != null) ? adInfo.getId() : null;
		} catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException exception) {
		    return "";
		}
	}

	@Override
    protected void onPostExecute(String aaid) {
		if (!TextUtils.isEmpty(aaid)) {
            AAID = aaid;
        }
		if (onAAIDCallback != null) {
            onAAIDCallback.onAAIDCallback(aaid);
        }
	}

    public interface OnAAIDCallback {
        void onAAIDCallback(String aaid);
    }
}
