/*
 * Tests MainActivity from launch to live B-mode imaging: the no-probe viewer before the probe
 * connects, the probe's label and default examination afterwards, the effect of the gain, depth,
 * TGC and image controls on labels and on the brightness of the displayed bitmap, freeze and
 * resume, and examination presets. brightness averages a centre band of the current bitmap, so
 * tests compare it before and after a control changes the next frames.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, the probe, live B-mode imaging and its controls, freeze, examinations. */
public class MainActivityTest extends AppTest {

    /** Mean gray of the B image rows from..to (fractions of its height), on the centre line region. */
    private double brightness(float from, float to) {
        Bitmap b = ((USImageView) activity.findViewById(R.id.enhance_image)).bitmap;
        long sum = 0;
        int n = 0;
        // Samples every second row and column, over rows from..to of the height and the middle
        // fifth of the width (2/5 to 3/5).
        for (int y = (int) (b.getHeight() * from); y < b.getHeight() * to; y += 2) {
            for (int x = b.getWidth() * 2 / 5; x < b.getWidth() * 3 / 5; x += 2) {
                // The low byte is the blue channel, which is the gray level of a gray pixel; for
                // example 0xFF808080 gives 128.
                sum += b.getPixel(x, y) & 0xff;
                n++;
            }
        }
        // When the range holds no sample, n is 0 and the result is NaN.
        return sum / (double) n;
    }

    @Test
    public void startsWithTheNoProbeViewerThenTheProbeScans() {
        launch();
        run(0.5);
        // Half a second in, the probe has not connected yet, so the no-probe viewer shows its
        // clock label.
        assertTrue(activity.currentMode instanceof NullViewer);
        assertTrue(text(R.id.null_timelabel).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        run(2);
        assertTrue(activity.connected);
        assertEquals("SX-1C 2417", text(R.id.wifilabel));
        assertEquals("Abdomen", text(R.id.btn_examinations));
        assertTrue(activity.currentMode instanceof EnhanceViewer);
        assertTrue(activity.frames.size() > 5);
        assertEquals("Live", text(R.id.enhance_live_label));
        assertTrue(text(R.id.enhance_gainlabel).startsWith("GN: 60"));
        assertEquals("D: 160mm", text(R.id.enhance_zoomlabel));
        assertTrue(text(R.id.enhance_mi_label).startsWith("MI"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // a fan: the top corners of the image stay black, its centre shows tissue
        Bitmap b = ((USImageView) activity.findViewById(R.id.enhance_image)).bitmap;
        // A corner pixel lies outside the fan.
        assertEquals(Color.BLACK, b.getPixel(2, 2));
        assertTrue(brightness(0.7f, 0.9f) > 40);

        // the viewer shown moves to another container and back
        BaseViewer.show(new FrameLayout(activity), activity.currentMode, MainActivity.patientView);
        BaseViewer.show(activity.imageArea, activity.currentMode, MainActivity.patientView);
        assertEquals(activity.imageArea, activity.currentMode.getRootView().getParent());
    }

    @Test
    public void toolbarStartsWithoutFramesAndAnUnlistedProbeStaysAway() {
        // The probe model comes from this system property; the app does not accept ZZ-9, so it
        // never connects, and finally clears the property so later tests see the default probe.
        System.setProperty("valvatix.probe", "ZZ-9");
        try {
            launch();
            // the views are bound, the UI timer has not ticked: nothing to save yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertFalse(activity.saveImageButton.isEnabled());
            assertFalse(activity.saveVideoButton.isEnabled());
            run(2);
            assertFalse(activity.connected);
            assertTrue(activity.currentMode instanceof NullViewer);
        } finally {
            System.clearProperty("valvatix.probe");
        }
    }

    @Test
    public void gainDepthAndImageControlsChangeTheNextFrames() {
        start();
        double before = brightness(0.6f, 0.95f);
        click(R.id.button_gain_add);
        click(R.id.button_gain_add);
        click(R.id.button_gain_add);
        run(0.3);
        // Three presses from 60 give 66, so each press adds 2, and one minus press gives 64.
        assertTrue(text(R.id.enhance_gainlabel).startsWith("GN: 66"));
        // The deeper rows must be brighter than before by more than 10 gray levels.
        assertTrue(brightness(0.6f, 0.95f) > before + 10);
        click(R.id.button_gain_minus);
        run(0.3);
        assertTrue(text(R.id.enhance_gainlabel).startsWith("GN: 64"));

        // One zoom press moves the depth from 160 to 200 mm.
        click(R.id.button_zoom);
        run(0.3);
        assertEquals("D: 200mm", text(R.id.enhance_zoomlabel));
        click(R.id.button_dynamicrange);
        click(R.id.button_imageenhance);
        click(R.id.button_harmonic);
        run(0.3);
        assertEquals("DR: 70", text(R.id.enhance_dr));
        assertEquals("ENH: 2", text(R.id.enhance_enh));
        assertEquals("F: H5.0 MHz", text(R.id.enhance_f));
    }

    @Test
    public void tgcBarsChangeTheGainOfTheirBand() {
        start();
        double deep = brightness(0.85f, 0.98f), shallow = brightness(0.1f, 0.2f);
        click(R.id.pop_layout);
        SeekBar last = popup().getContentView().findViewById(R.id.pop_seek8);
        // pop_seek8 is the last TGC bar; setting it to 255 brightens the deepest band by more than
        // 20, while the shallow rows stay within 8 gray levels.
        last.setProgress(255);
        run(0.3);
        assertTrue(brightness(0.85f, 0.98f) > deep + 20);
        assertEquals(shallow, brightness(0.1f, 0.2f), 8);
    }

    @Test
    public void freezeStopsTheFramesAndRunResumesThem() {
        start();
        click(R.id.button_frezz);
        run(0.5);
        int frozen = activity.frames.size();
        assertEquals("Freeze", text(R.id.enhance_live_label));
        assertFalse(activity.isActive);
        run(1);
        // While frozen, one more second adds no frames.
        assertEquals(frozen, activity.frames.size());
        assertTrue(activity.playButton.isEnabled());

        click(R.id.button_frezz);
        run(1);
        assertTrue(activity.isActive);
        assertEquals("Live", text(R.id.enhance_live_label));
        // One second is ten 100 ms steps, and at least 9 frames must be stored after resuming.
        assertTrue(activity.frames.size() >= 9);
    }

    @Test
    public void examinationPresetsAndTheObstetricLmpLabel() {
        start();
        assertEquals(View.GONE, activity.lmpLabel.getVisibility());
        // examination picks a preset by its adapter item text; cardiac gives H5.0 MHz, and
        // obstetric gives 3.5 MHz, shows the LMP label and marks the patient obstetric.
        examination("cardiac");
        assertEquals("F: H5.0 MHz", text(R.id.enhance_f));
        examination("obstetric");
        assertEquals("F: 3.5 MHz", text(R.id.enhance_f));
        assertEquals("Obstetric", text(R.id.btn_examinations));
        assertEquals(View.VISIBLE, activity.lmpLabel.getVisibility());
        assertTrue(activity.currentPatient.obstetric);
        // Depth stays at 160 mm after these preset changes.
        assertEquals("D: 160mm", text(R.id.enhance_zoomlabel));
    }
}
