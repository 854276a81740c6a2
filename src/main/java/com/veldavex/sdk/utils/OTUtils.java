/*
 * Static helpers for the SDK: checking country codes, opening URLs in an external or in-app
 * browser, filling the user ID into offer URLs, handing out view IDs, setting up the image loader,
 * and wrappers that branch on API level for colors and runtime permissions. The only state held
 * here is the atomic view-ID counter. The advertising ID is cached in AAIDTask's static field, so
 * getAAID starts a task only while that field is empty. The String overload of openInWebBrowser
 * checks and parses its input, then passes it to the Uri overload.
 */
package com.veldavex.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.veldavex.sdk.exception.OTException;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.veldavex.sdk.imageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.veldavex.sdk.ui.activity.WebViewActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class OTUtils {
    /**
     * Holds the next ID to hand out; it starts at 1 so that 0 is never returned.
     */
    static private final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static boolean isValidIsoCountry(String countryCode) {
        // The set is rebuilt on each call. getISOCountries returns upper-case two-letter codes, so
        // "us" gives false while "US" gives true; a null code also gives false.
        Set<String> isoCountries = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));
        return isoCountries.contains(countryCode);
    }

    public static void openInWebBrowser(Context context, String url) {
        OTLog.d("openInWebBrowser() url: " + url);
        if (!TextUtils.isEmpty(url)) {
            openInWebBrowser(context, Uri.parse(url));
        } else {
            OTLog.e("openInWebBrowser() empty ulr: " + url);
        }
    }

    public static void openInWebBrowser(Context context, Uri uri) {
        if (uri != null) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Without a browser that can take ACTION_VIEW, startActivity throws
                // ActivityNotFoundException, and the catch turns that into a toast.
                context.startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No application can handle this request."
                        + " Please install a web browser", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            OTLog.e("openInWebBrowser() url null");
        }
    }

    public static void openInAppBrowser(Context context, Uri uri) {
        Intent myIntent = new Intent(context, WebViewActivity.class);
        // The URL is passed as a string extra under WebViewActivity.URL_KEY.
        myIntent.putExtra(WebViewActivity.URL_KEY, uri.toString());
        context.startActivity(myIntent);
    }

    public static String normalizeOfferUrl(String offerUrl, String userId) {
        if (offerUrl != null && userId != null) {
            // Replaces every "[USER_ID]" token, so "a?u=[USER_ID]" with "42" becomes "a?u=42". If
            // either argument is null, the method returns null.
            return offerUrl.replace("[USER_ID]", userId);
        }
        return null;
    }

    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            // The compare-and-set loop retries whenever another thread moved the counter first.
            // With the counter at 0x00FFFFFF, the call returns 0x00FFFFFF and stores 1.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void throwOTExceptionToLog(OTException exception) {
        try {
            // Throwing and then catching at once only routes the exception to OTLog. A null
            // argument makes the throw raise a NullPointerException, which this catch does not
            // handle.
            throw exception;
        } catch (OTException e) {
            OTLog.e(e);
        }
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.memoryCache(new WeakMemoryCache());
        builder.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
        builder.diskCacheSize(10 * 1024 * 1024);
        builder.diskCacheFileCount(100);
        // Hands the built configuration to the shared ImageLoader instance.
        ImageLoader.getInstance().init(builder.build());
    }

    public static int getColorWrapper(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the Context method resolves the color through the theme; older levels
            // fall back to Resources.getColor.
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    public static boolean isGrantedPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = context.checkSelfPermission(permission);
            return hasPermission == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 permissions are granted at install time, so the method reports them as
        // granted.
        return true;
    }

    public static void requestPermissions(Activity activity, String permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wraps the single permission in an array. Below API 23 nothing is requested.
            activity.requestPermissions(new String[]{permissions}, requestCode);
        }
    }

    public static void getAAID(Context context) {
        // Passes no callback, so this only fills AAIDTask.AAID.
        getAAID(context, null);
    }

    public static void getAAID(Context context, AAIDTask.OnAAIDCallback callback) {
        if (TextUtils.isEmpty(AAIDTask.AAID)) {
            AAIDTask aaidTask = new AAIDTask(context, callback);
            aaidTask.execute();
        } else {
            if (callback != null) {
                // When an ID is already cached, the callback runs at once on the calling thread.
                callback.onAAIDCallback(AAIDTask.AAID);
            }
        }
    }

    public static boolean isDependenciesConnected(Context context) {
        try {
            // Finding the class by name proves that the advertising-ID library is on the
            // classpath. If it is missing, a dialog is shown and the method returns false.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // ads id library imported
            return true;
        } catch (ClassNotFoundException e) {
            AlertDialog alertDialog = OTDialogHelper.getInfoDialog(context, "Error!", "VeldaVex SDK "
                + "requires Google Mobile Ads to be integrated. Following statement - compile "
                + "'com.google.android.gms:play-services-ads:x.x.x' - should be added to "
                + "dependencies section in build.gradle");
            OTDialogHelper.show(alertDialog);
            return false;
        }
    }
}
