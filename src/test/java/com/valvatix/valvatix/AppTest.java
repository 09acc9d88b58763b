package com.valvatix.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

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

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(2);
        return activity;
    }

    /** Advances the clock in frame steps; the SDK starts on a thread of its own, so real time passes too. */
    void run(double seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The popup window shown last. */
    static android.widget.PopupWindow popup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        // The activity's UI timer is never cancelled (startUiTimer) and keeps refreshing its
        // buttons in later tests: leave it in the state of a disconnected screen.
        activity.connected = activity.isActive = false;
        shadowOf(Looper.getMainLooper()).idle();
    }
}
