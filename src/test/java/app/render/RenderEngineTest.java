/*
 * Robolectric tests of RenderEngine on a RenderScript context. One checks that a polar sample
 * converted to rotated screen coordinates and back is unchanged for a linear probe; the other
 * checks that a second configure with larger geometry changes the size of the rendered bitmap.
 * Each test builds a fresh engine, with setup called before configure.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import androidx.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The renderer's geometry and its buffers when the geometry changes. */
@RunWith(RobolectricTestRunner.class)
public class RenderEngineTest {
    /**
     * One shared 256-entry int array, passed as the mask argument of every configure call.
     */
    private static final int[] MASK = new int[256];

    private static RenderEngine engine() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        RenderEngine engine = new RenderEngine();
        // Each test gets its own engine and RenderScript context, so configuration never carries
        // over between tests.
        engine.setup(rs, new KernelScript(rs));
        return engine;
    }

    @Test
    public void linearProbeTiltIsShearedAndUnshearedAlike() {
        RenderEngine engine = engine();
        // a linear probe: tilt 99999 and a 40 mm aperture
        engine.configure(99999, 40 / 99999.0, 780000.0 * 512 / 40, 128, 512, 640, 480, 512, MASK, 0);
        // the deepest sample of the last line, steered 12 degrees, goes back where it came from
        RenderEngine.PolarPoint p = new RenderEngine.PolarPoint();
        p.angle = 127;
        p.distance = 511;
        // The same 12-degree rotation is used both ways; the 1e-6 tolerance allows only
        // floating-point error.
        RenderEngine.PolarPoint back = engine.toPolarRotated(engine.toScreenRotated(p, 12), 12);
        assertEquals(127, back.angle, 1e-6);
        assertEquals(511, back.distance, 1e-6);
    }

    @Test
    public void bandsRenderAtTheSizeOfTheLatestConfigure() {
        RenderEngine engine = engine();
        engine.configure(20, 1.0, 780000.0 * 64 / 40, 16, 64, 100, 80, 64, MASK, 0);
        engine.prepareOutputs();
        // Rendering once at the first size allocates buffers that the second configure has to
        // replace; each byte array holds lines times samples (16*64, then 32*128).
        engine.renderBands(new byte[16 * 64], 0, 63, 0, 15, 0);
        engine.configure(20, 1.0, 780000.0 * 128 / 40, 32, 128, 200, 160, 128, MASK, 0);
        engine.prepareOutputs();
        Bitmap b = engine.renderBands(new byte[32 * 128], 0, 127, 0, 31, 0);
        // The bitmap takes the width and height of the last configure (200 x 160), not those of
        // the first (100 x 80).
        assertEquals(200, b.getWidth());
        assertEquals(160, b.getHeight());
    }
}
