package com.veldavex.sdk.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavex.sdk.OTOfferWallSettings;
import com.veldavex.sdk.StandInTest;
import com.veldavex.sdk.sdk.OffersInit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

/** Helpers of the wall, user-info and missing-form tests: the host opens the wall, the user taps rows. */
public abstract class WallTestBase extends StandInTest {
    protected Activity host;

    protected Activity host() {
        if (host == null) host = Robolectric.buildActivity(Activity.class).setup().get();
        return host;
    }

    /** The activity the SDK started last, checked to be of that class, created and shown. */
    protected <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(host().getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** showOfferWall with app-1's offer wall settings, the wall opened and its offers listed. */
    protected ActivityController<? extends Activity> openOfferWall() {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        OffersInit.getInstance().showOfferWall(host());
        ActivityController<? extends Activity> wall = next(com.veldavex.sdk.ui.activity.VeldaVexWallActivity.class);
        waitFor("the offers", () -> list(wall.get()).getCount() > 0);
        return wall;
    }

    /** Waits until the AsyncTasks queued so far (they run one after another) are done, then idles. */
    protected static void finishTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("the queued tasks", done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ListView list(Activity a) {
        return a.findViewById(com.veldavex.sdk.R.id.offer_list);
    }

    /** Row i of the activity's list, as the list shows it. */
    protected static View row(Activity a, int i) {
        ListView list = list(a);
        return list.getAdapter().getView(i, null, list);
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
