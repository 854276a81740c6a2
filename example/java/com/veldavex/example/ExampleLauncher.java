/*
 * Keeps a stack of activity controllers with the host at the bottom. open pushes a screen the SDK
 * started, top pops screens that finished themselves, and back and close act on the entry above
 * the host. After every action, settle runs the main looper until both the server's request count
 * and the host's callback count stop changing. Each job then yields a PNG of the top screen and
 * the callbacks that arrived since the previous job. Failures are collected and raised only after
 * everything has been printed.
 */
package com.veldavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldavex.sdk.R;
import com.veldavex.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example host app. Robolectric is the Android device here and runs code only through a
 * JUnit runner, so this is a JUnit class; example/run starts it with the job names in the system
 * property example.jobs (it is not named like a test, so `mvn test` leaves it out). It starts the
 * stand-in ad server with example/data.json, opens ExampleHostActivity (which starts the SDK),
 * taps the button of each job, opens the screens the SDK starts, lets the work finish, writes a PNG
 * of the screen on top to example/out/ and prints the callbacks the host's listeners received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleLauncher {
    /**
     * Upper bound for one settle call: 15000 ms unless the system property example.wait gives
     * another value.
     */
    static final long MAX_WAIT_MS = Long.getLong("example.wait", 15000);

    /**
     * Index 0 is always the host: top never removes it, and back and close refuse to act when it
     * is alone.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private AdServer server;
    private ExampleHostActivity host;

    @Test
    public void run() throws Exception {
        // Jobs are split on whitespace, so "offerwall back" runs two jobs. An empty property
        // yields one empty name, which no button carries, so that job fails as unknown.
        String[] jobs = System.getProperty("example.jobs", "init").trim().split("\\s+");
        File out = new File("example/out");
        out.mkdirs();
        for (File old : out.listFiles((dir, name) -> name.endsWith(".png"))) old.delete();

        // The server is started and routed before the host is built, because the host starts the
        // SDK in onCreate.
        server = AdServer.start(0, new File("example/data.json"));
        server.routeSdkHere();
        // Failed jobs are recorded instead of thrown, so later jobs still run and still get a
        // snapshot.
        List<String> failed = new ArrayList<>(), shots = new ArrayList<>();
        try {
            ActivityController<ExampleHostActivity> hostScreen = Robolectric.buildActivity(ExampleHostActivity.class).setup();
            host = hostScreen.get();
            screens.add(hostScreen);
            settle();
            // Index of the first callback not yet printed, so each job prints only the callbacks
            // that arrived during it.
            int printed = 0;
            for (int i = 0; i < jobs.length; i++) {
                String job = jobs[i];
                System.out.println("\n[example] ===== job " + job + " =====");
                try {
                    // A job named init matches no branch and only settles, which snapshots the
                    // state reached so far.
                    if (job.equals("back")) {
                        back();
                    } else if (job.equals("close")) {
                        close();
                    } else if (job.equals("videoend")) {
                        for (VideoView video : views(top().getWindow().getDecorView(), VideoView.class)) {
                            // Completes every VideoView on the top screen by calling its
                            // completion listener directly, with no player.
                            shadowOf(video).getOnCompletionListener().onCompletion(null); // the device's player reaches the end
                        }
                    } else if (!job.equals("init")) {
                        // Back is tried first, and the close button only when Back fails. The loop
                        // ends once only the host is left or a screen resists both, and the button
                        // is then clicked regardless.
                        while (screens.size() > 1 && (back() || close())) { } // the user returns to the host app
                        View button = host.getWindow().getDecorView().findViewWithTag(job);
                        if (button == null) throw new IllegalArgumentException("unknown job " + job);
                        button.performClick();
                    }
                    settle();
                    // Opening a screen can start further screens, so intents are drained and
                    // opened one by one, with a settle after each, until none is pending.
                    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                        open(next);
                        settle();
                    }
                } catch (Throwable e) {
                    failed.add(job + ": " + e);
                    System.out.println("[example] job " + job + " FAILED:");
                    e.printStackTrace(System.out);
                }
                Activity top = top();
                // Names are numbered from 1 and zero-padded: a third job named video gives
                // 03-video.png, so a name sort keeps run order.
                File png = new File(out, String.format("%02d-%s.png", i + 1, job));
                snapshot(top, png);
                shots.add(png + "  (" + top.getClass().getSimpleName() + ")");
                for (; printed < host.callbacks.size(); printed++) {
                    System.out.println("[example] callback: " + host.callbacks.get(printed));
                }
            }
        } finally {
            server.stop();
        }
        System.out.println("\n[example] ===== callbacks the host's listeners received =====");
        // Iterating a synchronized list needs its lock held, since listener threads may still add
        // to it.
        synchronized (host.callbacks) {
            for (String line : host.callbacks) System.out.println("  " + line);
        }
        System.out.println("[example] ===== screens after each job (PNG) =====");
        for (String shot : shots) System.out.println("  " + shot);
        // Thrown only after all output is printed, so a failed run still shows every callback and
        // snapshot.
        if (!failed.isEmpty()) throw new AssertionError("jobs failed: " + failed);
    }

    /** Opens a screen the SDK started, as Android would; an intent for another app is only shown. */
    private void open(Intent intent) throws ClassNotFoundException {
        // An intent without a component addresses another app by action and data. It is printed
        // and no screen is pushed.
        if (intent.getComponent() == null) {
            System.out.println("[example] the SDK asks Android to open " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        System.out.println("[example] opening " + intent.getComponent().getShortClassName());
        // A class that is not an Activity makes asSubclass throw, which the calling job records as
        // a failure.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        // The screen below is paused before the new one is set up and stopped afterwards,
        // following Android's order when one activity covers another.
        below.pause();
        screens.add(Robolectric.buildActivity(type, intent).setup());
        below.stop();
    }

    /** Presses Back on the SDK's screen on top; true if that closed it. */
    private boolean back() {
        if (screens.size() < 2) return false;
        Activity top = top();
        System.out.println("[example] back on " + top.getClass().getSimpleName());
        top.onBackPressed();
        return closed(top);
    }

    /** Taps the close button of the SDK's screen on top; true if that closed it. */
    private boolean close() {
        if (screens.size() < 2) return false;
        Activity top = top();
        // Searches the whole view tree and taps only the first shown view carrying either close
        // id; hidden ones are passed over.
        for (View view : views(top.getWindow().getDecorView(), View.class)) {
            if (view.isShown() && (view.getId() == R.id.header_close_btn || view.getId() == R.id.closeBtn)) {
                System.out.println("[example] close button on " + top.getClass().getSimpleName());
                view.performClick();
                return closed(top);
            }
        }
        return false;
    }

    private boolean closed(Activity screen) {
        settle();
        // top pops finished screens first, so a screen that finished itself is no longer the one
        // returned.
        boolean closed = top() != screen;
        if (!closed) System.out.println("[example] " + screen.getClass().getSimpleName() + " stays open");
        return closed;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The screen on top, after closing the screens that finished themselves. */
    private Activity top() {
        // Walks from the top down to index 1, destroying screens that are finishing. The screen
        // beneath is restarted and resumed only when the removed one was on top. With host, A and
        // B, if B is finishing then B goes and A resumes; if only A is finishing, B stays on top
        // and nothing resumes.
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(i);
                if (i == screens.size()) screens.get(i - 1).restart().resume();
            }
        }
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper, with real time passing, until no callback, request or message came for a while. */
    private void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + MAX_WAIT_MS;
        int quiet = 0, requests = -1, callbacks = -1;
        // The counts start at -1, so the first round is never quiet. Each round idles the looper,
        // sleeps 50 ms of real time so worker threads can progress, then advances the looper clock
        // 50 ms to run delayed messages. Twelve unchanged rounds in a row end the wait, which is
        // at least 0.6 s of sleep. MAX_WAIT_MS ends it without error.
        while (quiet < 12 && System.currentTimeMillis() < end) {
            main.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            main.idleFor(Duration.ofMillis(50));
            boolean same = server.requests().size() == requests && host.callbacks.size() == callbacks;
            quiet = same ? quiet + 1 : 0;
            requests = server.requests().size();
            callbacks = host.callbacks.size();
        }
    }

    private static void snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, which a root not yet laid out has, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
