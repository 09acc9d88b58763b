/*
 * Builds and runs the app's launcher activity through its whole lifecycle, then advances the main
 * looper in simulated 100 ms steps, with short real sleeps between them so work on other threads
 * can post to it. Finally, save draws the window's decor view into a bitmap and writes it out as a
 * PNG.
 */
package com.valvatix.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a user would (README): the manifest's launcher activity,
 * the simulated probe running for -Dseconds (default 5), then a screenshot of the window.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A package with no launcher activity gives a null intent and fails here with a
        // NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Thread.sleep(1000); // the SDK starts on a thread of its own
        long seconds = Long.getLong("seconds", 5);
        // Each pass advances simulated time by 100 ms, so there are seconds * 10 passes; the
        // default of 5 seconds gives 50 passes.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        File png = save(activity.getWindow().getDecorView(), new File("target/start/main-screen.png"));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Draws a view (a window's decor view) into a PNG file. */
    static File save(View view, File file) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Taking the absolute file first means a bare relative name still has a parent folder to
        // create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
