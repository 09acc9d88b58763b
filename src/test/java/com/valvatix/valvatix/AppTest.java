/*
 * Base for the app's Robolectric UI tests. launch builds and resumes MainActivity and waits for
 * the SDK thread, run advances the paused main looper in 100 ms steps, idleUntil polls a
 * condition, and small helpers read text, click views, send touches and pick examinations.
 * Subclasses call launch or start first, because the other helpers use the activity it stores, and
 * stop tears it down after each test.
 */
package com.valvatix.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity as the launcher does and lets the simulated probe run. The clock is
 * Robolectric's: run(seconds) advances it, and the probe's frames arrive as it goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts MainActivity; the SDK starts on a thread of its own (initSdk): it has registered on return. */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // deviceController is set from another thread, so the looper is idled until it appears;
        // the 100 ms after that is wall-clock time, because the SDK thread runs in real time, not
        // on the looper clock.
        idleUntil(() -> activity.deviceController != null);
        long registered = System.currentTimeMillis() + 100;
        idleUntil(() -> System.currentTimeMillis() > registered);
        return activity;
    }

    /** Starts MainActivity and lets the probe connect and scan. */
    MainActivity start() {
        launch();
        // run(2) is 20 looper steps of 100 ms each.
        run(2);
        return activity;
    }

    /** Advances the clock in frame steps; the SDK starts on a thread of its own, so real time passes too. */
    void run(double seconds) {
        // There are seconds*10 steps of 100 ms; for example run(0.45) runs i = 0..4 (while i <
        // 4.5), which is five steps or 0.5 s of looper time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep per step lets the SDK thread deliver the frames for that
                // step.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper until `done`, while other threads work (up to 20 s of real time). */
    static void idleUntil(BooleanSupplier done) {
        // At most 2000 tries of about 10 ms bound the wait; on timeout it returns without failing,
        // so callers check the condition again afterwards.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            // idle runs only the tasks already due, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and metaState is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The popup window shown last. */
    static android.widget.PopupWindow popup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // performClick may post work; idling runs it before the caller inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an examination from the list of the probe's examinations. */
    void examination(String name) {
        click(R.id.btn_examinations);
        android.widget.ListView list = (android.widget.ListView) popup().getContentView();
        // Scans the adapter items in order and stops at the first one equal to name.
        int position = 0;
        while (!name.equals(list.getAdapter().getItem(position))) position++;
        shadowOf(list).performItemClick(position);
        // 0.3 s lets the new preset reach the next frames.
        run(0.3);
    }

    @After
    public void stop() {
        // No controller means the test ended before launch, so there is nothing to tear down.
        if (controller == null) return;
        controller.pause().stop().destroy();
        // The activity's UI timer is never cancelled (startUiTimer) and keeps refreshing its
        // buttons in later tests: leave it in the state of a disconnected screen.
        activity.connected = activity.isActive = false;
        // Runs the callbacks posted by the teardown and the flag change.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
