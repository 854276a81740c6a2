/*
 * Polls the server on timers. A lazily made singleton posts its runnables to one main-looper
 * handler. It keeps at most one pending credits run per tool in an EnumMap and one pending
 * availability run in a field. Every method and every run's bookkeeping locks the instance, and a
 * run clears its slot only if it is still the one stored, so a newer schedule is not lost. The
 * intervals are public statics read when a run is posted, so changing them affects only later
 * schedules.
 */
package com.veldavex.sdk.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.veldavex.sdk.model.enums.MonetizationToolEnum;

import java.util.EnumMap;
import java.util.Map;

/**
 * Schedules the SDK's repeated requests on the main looper: one pending credits request per tool,
 * and one pending rewarded-video availability request. Each schedule replaces the pending run of
 * the same kind, so repeated calls never start a second polling chain.
 */
public class TimeHandleHelper {

    /**
     * Delay, in milliseconds, before the credits of a tool are requested again.
     */
    public static long CREDITED_TIMER_INTERVAL = 60 * 1000;
    /**
     * Delay, in milliseconds, before the rewarded-video availability is requested again.
     */
    public static long VIDEO_TIMER_INTERVAL = 60 * 1000;
    /**
     * Availability results closer together than this, in milliseconds, are throttled: only the
     * first is reported.
     */
    public static long VIDEO_MIN_CALL_INTERVAL = 1000;

    private static TimeHandleHelper instance = null;

    /**
     * Runs every scheduled request on the main thread, whatever thread scheduled it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<MonetizationToolEnum, Runnable> creditedRunnables =
            new EnumMap<MonetizationToolEnum, Runnable>(MonetizationToolEnum.class);
    private Runnable videoRunnable;
    /**
     * Uptime of the last startTimer call, or -1 before the first.
     */
    private long lastVideoTimerStart = -1;

    public static synchronized TimeHandleHelper getInstance() {
        if (instance == null)
            instance = new TimeHandleHelper();
        return instance;
    }

    /**
     * Requests the credits of toolType after CREDITED_TIMER_INTERVAL. A run still pending for the
     * same tool is cancelled first.
     */
    public synchronized void startCreditedTimer(final MonetizationToolEnum toolType) {
        Runnable pending = creditedRunnables.remove(toolType);
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TimeHandleHelper.this) {
                    // A run can start just as a new schedule replaces it; the identity check keeps
                    // that newer entry in the map.
                    if (creditedRunnables.get(toolType) == this) {
                        creditedRunnables.remove(toolType);
                    }
                }
                // Called after leaving the lock, so the request is not made while other schedules
                // are blocked.
                RequestHandler.getInstance().getOfferWallAdCreditsRequest(toolType);
            }
        };
        creditedRunnables.put(toolType, runnable);
        handler.postDelayed(runnable, CREDITED_TIMER_INTERVAL);
    }

    /**
     * Called with each accepted availability result. It requests the availability again after
     * VIDEO_TIMER_INTERVAL, replacing the run still pending. The count does not change the delay.
     */
    public synchronized void startTimer(int count) {
        // Stamped on every call, before the new run is posted, and read by
        // isVideoAvailabilityAllowCall.
        lastVideoTimerStart = SystemClock.uptimeMillis();
        if (videoRunnable != null) {
            handler.removeCallbacks(videoRunnable);
        }
        videoRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TimeHandleHelper.this) {
                    if (videoRunnable == this) {
                        videoRunnable = null;
                    }
                }
                RequestHandler.getInstance().getVideoOffersAvailability();
            }
        };
        handler.postDelayed(videoRunnable, VIDEO_TIMER_INTERVAL);
    }

    /**
     * False while less than VIDEO_MIN_CALL_INTERVAL has passed since the last startTimer call, so
     * a burst of availability results is reported once. True before the first result.
     */
    public synchronized boolean isVideoAvailabilityAllowCall() {
        if (lastVideoTimerStart < 0) {
            return true;
        }
        // With VIDEO_MIN_CALL_INTERVAL at 1000 and the last start at uptime 10000, a check at
        // 10400 gives 400 and returns false; one at 11000 gives 1000 and returns true.
        long elapsed = SystemClock.uptimeMillis() - lastVideoTimerStart;
        // A clock behind the stored start (a reset test clock) counts as a new start.
        return elapsed < 0 || elapsed >= VIDEO_MIN_CALL_INTERVAL;
    }
}
