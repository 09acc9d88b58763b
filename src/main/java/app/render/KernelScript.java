/*
 * Turns line-major sample data into bitmap pixels on the CPU, with every kernel reading the sizes,
 * geometry and allocations that the setters store in fields. setupGeometry, and setRotation for
 * the rotated map, fix the geometry. computeBaseMap or computeRotatedMap then fills a MapField
 * with the line and sample each pixel shows, and renderFrame draws the frame input through that
 * map and the lookup table. The window paths reuse a map in a fixed order: clear, project window
 * samples into a byte array, fill to smooth a layer into the output, then colorize. For signed
 * data, prepareSignedPass must run after the palettes are bound and before colorizeSigned.
 */
package app.render;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import java.util.Arrays;

/**
 * RenderEngine's compute kernels, run as plain Java on the CPU.
 * Input samples are line-major: sample s of line l is at l * height + s (line = column index,
 * sample = distance in samples). Maps (MapField) give for each bitmap pixel the line and sample it
 * shows, or none. Layers and outputs hold one byte per bitmap pixel at y * stride + x, 0 meaning
 * nothing there. RGBA allocations hold one colour int (0xAARRGGBB) per pixel, row by row.
 */
public class KernelScript {
    /**
     * Opaque black, also ORed into every palette colour so that palette colours always come out
     * fully opaque.
     */
    private static final int BLACK = 0xFF000000;

    // Sizes
    private int stride;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Samples per line in frameInput, so line l starts at byte l * inputHeight; inputWidth is the
     * number of lines.
     */
    private int inputWidth;
    private int inputHeight;

    // Geometry (see RenderEngine.polarToPoint)
    private int lines;
    private int samples;
    private double tiltAngle;
    private double viewAngle;
    private double pixelScale;
    private double unitScale;
    private double originX;
    private double originY;
    private int rotation;

    // Frame path
    private Allocation frameInput;
    private Allocation lookupTable;

    // Palettes: 3 ints (r, g, b) per entry
    private Allocation primaryPalette;
    private Allocation secondaryPalette;
    private Allocation gradientPalette;

    // Colour of each signed sample value (index: value & 0xFF), built by prepareSignedPass
    private final int[] signedColors = new int[256];

    // Window paths
    private Allocation signedSamples;
    private Allocation signedLayer;
    private Allocation signedOutput;
    private Allocation unsignedSamples;
    private Allocation unsignedLayer;
    private Allocation unsignedOutput;

    // Render window: samples nearSample..farSample of lines firstLine..lastLine; the window data
    // holds lineLength samples per line, starting with firstLine.
    private int nearSample;
    private int farSample;
    private int firstLine;
    private int lastLine;
    /**
     * Samples stored per line in the window data; project steps lineLength bytes from one line to
     * the next, counted from firstLine.
     */
    private int lineLength;

    /**
     * rs is the context the kernels belong to; the CPU kernels keep no state in it.
     */
    public KernelScript(RenderScript rs) {
    }

    public void setPrimaryPalette(Allocation a) {
        primaryPalette = a;
    }

    public void setSecondaryPalette(Allocation a) {
        secondaryPalette = a;
    }

    public void setGradientPalette(Allocation a) {
        gradientPalette = a;
    }

    /**
     * 256 colour ints (0xAARRGGBB), one per sample value.
     */
    public void setLookupTable(Allocation a) {
        lookupTable = a;
    }

    /**
     * Row stride (bytes) of the layer and output allocations.
     */
    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setBitmapWidth(int w) {
        bitmapWidth = w;
    }

    public void setBitmapHeight(int h) {
        bitmapHeight = h;
    }

    public void setInputWidth(int w) {
        inputWidth = w;
    }

    public void setInputHeight(int h) {
        inputHeight = h;
    }

    public void setSignedSamples(Allocation a) {
        signedSamples = a;
    }

    public void setSignedLayer(Allocation a) {
        signedLayer = a;
    }

    public void setSignedOutput(Allocation a) {
        signedOutput = a;
    }

    public void setUnsignedSamples(Allocation a) {
        unsignedSamples = a;
    }

    public void setUnsignedLayer(Allocation a) {
        unsignedLayer = a;
    }

    public void setUnsignedOutput(Allocation a) {
        unsignedOutput = a;
    }

    public void setFrameInput(Allocation a) {
        frameInput = a;
    }

    /**
     * Draws the frame input through map into out: bilinear between the four nearest samples, then
     * the lookup table. Pixels that show no input are opaque black.
     */
    public void renderFrame(Allocation map, Allocation out) {
        // The map holds two floats per pixel at 2 * i and the output one int per pixel at i, both
        // packed without stride.
        float[] m = map.getFloats();
        int[] rgba = out.getInts();
        byte[] in = frameInput.getBytes();
        int[] lut = lookupTable.getInts();
        int n = bitmapWidth * bitmapHeight;

        for (int i = 0; i < n; i++) {
            float line = m[2 * i];

            // Only the line is tested, because fillMap always writes -1 to both floats of a pixel
            // together.
            if (line < 0) {
                rgba[i] = BLACK;
                continue;
            }

            float sample = m[2 * i + 1];
            int l0 = (int) line;
            int s0 = (int) sample;
            // At the last line or sample the neighbour is the cell itself, so its weight falls
            // back onto the same value and the index stays inside the input.
            int l1 = l0 < inputWidth - 1 ? l0 + 1 : l0;
            int s1 = s0 < inputHeight - 1 ? s0 + 1 : s0;
            float fl = line - l0;
            float fs = sample - s0;
            int a = l0 * inputHeight;
            int b = l1 * inputHeight;
            float v0 = (in[a + s0] & 0xFF) * (1 - fs) + (in[a + s1] & 0xFF) * fs;
            float v1 = (in[b + s0] & 0xFF) * (1 - fs) + (in[b + s1] & 0xFF) * fs;
            rgba[i] = lut[(int) (v0 * (1 - fl) + v1 * fl + 0.5f)];
        }
    }

    /**
     * w lines by h samples; the rest as RenderEngine holds them (angles in radians, pixelScale in
     * units per pixel, unitScale in units per sample, origin in bitmap pixels).
     */
    public void setupGeometry(long w, long h, float tilt, float viewAngle, float pixelScale, float unitScale, float originX, float originY) {
        lines = (int) w;
        samples = (int) h;
        tiltAngle = tilt;
        this.viewAngle = viewAngle;
        this.pixelScale = pixelScale;
        this.unitScale = unitScale;
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * Fills the map with the inverse of RenderEngine.polarToPoint.
     */
    public void computeBaseMap(Allocation in, Allocation out) {
        // Always builds the unrotated map; the angle stored by setRotation has no effect here.
        fillMap(out.getFloats(), 0);
    }

    /**
     * Degrees, for computeRotatedMap.
     */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    /**
     * Fills the map with the inverse of RenderEngine.toScreenRotated at the rotation set last.
     */
    public void computeRotatedMap(Allocation in, Allocation out) {
        fillMap(out.getFloats(), rotation);
    }

    private void fillMap(float[] m, int degrees) {
        double rad = (double) degrees / 180 * Math.PI;
        // Shear mode applies only to a nonzero rotation with tiltAngle at least 99999. It undoes
        // the shear below, then treats every beam as unturned: beta is 0 and psi is not added.
        boolean shear = degrees != 0 && tiltAngle >= 99999;
        double tan = Math.tan(rad);
        double cos = Math.cos(rad);
        double perLine = viewAngle / (lines - 1);
        // Radius of the base points (sample 0) around the origin, in pixels
        double r = Math.abs(tiltAngle) / pixelScale;
        // Below the origin for negative tilt: mirrored in y, the rotation turns the other way
        double psi = tiltAngle < 0 ? -rad : rad;
        double sinPsi = Math.sin(psi);
        double cosPsi = Math.cos(psi);

        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                double qx = x - originX;
                double qy = y - originY;

                if (shear) {
                    // Undo the shear of toScreenRotated: y was scaled by cos, x moved by y * sin
                    qx = x + y * tan - originX;
                    qy = y / cos - originY;
                }

                if (tiltAngle < 0) {
                    // Mirroring y lets the rest of the loop treat negative tilt like positive
                    // tilt; the sample sign is flipped back at the end.
                    qy = -qy;
                }

                // A point is base + t * (beam direction): base = r at angle theta, beam turned by
                // psi. Its distance from the beam line through the origin fixes theta.
                double len = Math.sqrt(qx * qx + qy * qy);
                double sinBeta = shear ? 0 : r * sinPsi / len;
                int i = 2 * (y * bitmapWidth + x);

                // |sinBeta| exceeds 1 when len < r * |sinPsi|. At len 0 it is infinite or NaN, and
                // the negated test catches every one of these cases, since NaN fails each
                // comparison.
                if (!(Math.abs(sinBeta) <= 1)) {
                    m[i] = -1;
                    m[i + 1] = -1;
                    continue;
                }

                double beta = Math.asin(sinBeta);
                // Unrotated example: r = 10 px and a pixel 30 px straight below the origin (qx 0,
                // qy 30) give beta 0 and theta 0. Then t = 30 - 10 = 20 px, sample = 20 *
                // pixelScale / unitScale, and line = (viewAngle / 2) / perLine = (lines - 1) / 2,
                // the middle line.
                double theta = Math.atan2(qx, qy) + (shear ? 0 : psi) - beta;
                double t = len * Math.cos(beta) - r * (shear ? 1 : cosPsi);
                double sample = (tiltAngle < 0 ? -t : t) * pixelScale / unitScale;
                double line = (theta + viewAngle / 2) / perLine;

                // A theta beyond the view angle or a distance beyond the last sample becomes -1,
                // which renderFrame and project treat as no input.
                if (line >= 0 && line <= lines - 1 && sample >= 0 && sample <= samples - 1) {
                    m[i] = (float) line;
                    m[i + 1] = (float) sample;
                } else {
                    m[i] = -1;
                    m[i + 1] = -1;
                }
            }
        }
    }

    /**
     * startX..startY: first and last sample; endX..endY: first and last line; height: samples per
     * line in the window data. The orientation is already chosen by the map the projection gets.
     */
    public void setRenderWindow(int startX, int startY, int endX, int endY, int orientation, int height) {
        nearSample = startX;
        farSample = startY;
        firstLine = endX;
        lastLine = endY;
        lineLength = height;
    }

    public void clearUnsignedOutput(Allocation in, Allocation out) {
        // Zeroes every byte, padding included, so pixels that fill leaves untouched read as
        // nothing.
        Arrays.fill(out.getBytes(), (byte) 0);
    }

    /**
     * Writes into out, for every pixel, the unsigned sample its map cell shows inside the window,
     * else 0.
     */
    public void projectUnsignedSamples(Allocation map, Allocation out) {
        project(map, unsignedSamples, out);
    }

    /**
     * Smooths the unsigned layer into the output over x minX..maxX, y minY..maxY (see fill).
     */
    public void fillUnsignedRegion(int minX, int maxX, int minY, int maxY, int quality, int minCount) {
        fill(unsignedLayer, unsignedOutput, minX, maxX, minY, maxY, quality, minCount, false);
    }

    /**
     * Colours the unsigned values: v to gradient entry v / 2; 0 stays transparent.
     */
    public void colorizeUnsigned(Allocation in, Allocation out) {
        int[] colors = new int[256];

        // Starting at 1 leaves colors[0] as 0, which is fully transparent. v 255 reads entry 127,
        // so the gradient palette must hold 128 entries.
        for (int v = 1; v < 256; v++) {
            colors[v] = color(gradientPalette, v >> 1);
        }

        colorize(in, out, colors);
    }

    /**
     * Builds the colours of the signed values from the palettes bound now: v > 0 to primary entry
     * v / 2, v < 0 to secondary entry -v / 2 (at most 63), 0 transparent.
     */
    public void prepareSignedPass() {
        for (int i = 0; i < 256; i++) {
            // The cast sign-extends, so i 200 becomes v -56 stored at index 200; colorize derives
            // the same index from a byte -56 with & 0xFF.
            int v = (byte) i;

            if (v > 0) {
                signedColors[i] = color(primaryPalette, v >> 1);
            } else if (v < 0) {
                // -v >> 1 reaches 64 only for v -128, so the cap keeps the secondary palette
                // within entries 0..63. v 127 gives primary entry 63.
                signedColors[i] = color(secondaryPalette, Math.min(-v >> 1, 63));
            } else {
                signedColors[i] = 0;
            }
        }
    }

    public void clearSignedOutput(Allocation in, Allocation out) {
        Arrays.fill(out.getBytes(), (byte) 0);
    }

    /**
     * Writes into out, for every pixel, the signed sample its map cell shows inside the window, else
     * 0.
     */
    public void projectSignedSamples(Allocation map, Allocation out) {
        project(map, signedSamples, out);
    }

    /**
     * Smooths the signed layer into the output over x minX..maxX, y minY..maxY (see fill).
     */
    public void fillSignedRegion(int minX, int maxX, int minY, int maxY, int quality, int minCount) {
        fill(signedLayer, signedOutput, minX, maxX, minY, maxY, quality, minCount, true);
    }

    public void colorizeSigned(Allocation in, Allocation out) {
        colorize(in, out, signedColors);
    }

    private void project(Allocation map, Allocation source, Allocation out) {
        float[] m = map.getFloats();
        byte[] src = source.getBytes();
        byte[] dst = out.getBytes();

        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                int i = 2 * (y * bitmapWidth + x);
                byte v = 0;

                if (m[i] >= 0) {
                    // Nearest sample
                    int line = (int) (m[i] + 0.5f);
                    int sample = (int) (m[i + 1] + 0.5f);

                    if (line >= firstLine && line <= lastLine && sample >= nearSample && sample <= farSample) {
                        // Only the line is made relative to firstLine; the sample indexes each
                        // stored line from 0, so lineLength must exceed farSample.
                        v = src[(line - firstLine) * lineLength + sample];
                    }
                }

                // Every bitmap pixel is written, with 0 outside the window, so nothing from an
                // earlier pass survives in out.
                dst[y * stride + x] = v;
            }
        }
    }

    /**
     * Each pixel of the region that has a value in the layer gets the mean of the nonzero values (for
     * signed ones, those of its own sign) within quality pixels around it (quality 0: itself, 1: 3 x 3, 2: 5 x 5), if at least minCount
     * of them are nonzero. Other pixels of the output keep what they hold.
     */
    private void fill(Allocation layer, Allocation output, int minX, int maxX, int minY, int maxY, int quality, int minCount, boolean signed) {
        byte[] src = layer.getBytes();
        byte[] dst = output.getBytes();

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // The region must lie inside the bitmap, because only the neighbourhood is clamped
                // and x and y are not.
                byte c = src[y * stride + x];

                if (c == 0) {
                    continue;
                }

                int sum = 0;
                int count = 0;

                // Reading only from layer and writing only to output keeps every mean based on
                // unsmoothed values, whatever the visiting order.
                for (int yy = Math.max(0, y - quality); yy <= Math.min(bitmapHeight - 1, y + quality); yy++) {
                    for (int xx = Math.max(0, x - quality); xx <= Math.min(bitmapWidth - 1, x + quality); xx++) {
                        byte b = src[yy * stride + xx];

                        // Signed: only values of the centre's sign, so opposite flows do not cancel
                        if (b != 0 && (!signed || (b > 0) == (c > 0))) {
                            // Signed bytes are summed as -128..127. Unsigned ones are masked to
                            // 0..255, so 200 counts as 200 and not -56.
                            sum += signed ? b : b & 0xFF;
                            count++;
                        }
                    }
                }

                if (count >= minCount) {
                    // Example with quality 1: nonzero neighbours 10, 20 and 30 give 60 / 3 = 20
                    // when minCount <= 3; otherwise the output keeps its value. Signed -3 and -4
                    // give -3.5, which Math.round turns into -3.
                    dst[y * stride + x] = (byte) Math.round((float) sum / count);
                }
            }
        }
    }

    private void colorize(Allocation in, Allocation out, int[] colors) {
        byte[] src = in.getBytes();
        int[] rgba = out.getInts();

        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                // The byte is masked to 0..255 to index the colour table. The output is packed at
                // y * bitmapWidth + x, while the source is read through stride.
                rgba[y * bitmapWidth + x] = colors[src[y * stride + x] & 0xFF];
            }
        }
    }

    private static int color(Allocation palette, int entry) {
        int[] p = palette.getInts();
        // Entry e reads ints 3e..3e + 2. Each component must be 0..255, because it is shifted and
        // ORed without masking.
        return BLACK | p[3 * entry] << 16 | p[3 * entry + 1] << 8 | p[3 * entry + 2];
    }
}
