// Stand-in for the probe SDK (app.render): turns frames into display bitmaps and maps between the
// view (pixels) and the data (scan line, sample). One processor per key: "GENERAL_VIEW_DSCOR" for the
// B/Color viewers, "BM_VIEW_DSCOR" for PW and B/M. The image fills the view's width or height, top
// centred; the bitmaps come from the project's RenderEngine.
package app.render;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageProcessor {
    public static class Point {
        public float x, y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final Map<String, ImageProcessor> processors = new HashMap<>();

    int viewWidth, viewHeight;
    /** Geometry of the loaded data. */
    int lines = SimulatedProbe.LINES, samples = SimulatedProbe.SAMPLES;
    float depth = 100, sectorAngle = 60, apexRadius = 20, aperture = 40;
    boolean linear;
    /** mm per view pixel, and the view position of the point x = 0 mm, z = 0 mm. */
    float scale = 1, centreX, topY;
    private RenderEngine engine;
    private String configured;
    private static final int[] GRAY = new int[256];

    static {
        for (int i = 0; i < 256; i++) GRAY[i] = 0xff000000 | i * 0x010101;
    }

    public static synchronized ImageProcessor getInstance(String key) {
        ImageProcessor p = processors.get(key);
        if (p == null) processors.put(key, p = new ImageProcessor());
        return p;
    }

    /** Sets the view the images are made for; false when the view has no size yet. */
    public boolean prepare(int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) return false;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        fit();
        return true;
    }

    /** Takes the geometry (lines, samples, depth, probe shape) of a frame. */
    public void load(ScanData data) {
        if (data == null) return;
        ImageFrame f = data.imageFrame;
        lines = data.info.size.width;
        samples = data.info.size.height;
        depth = f.depthTable.depths[data.depthIndex];
        sectorAngle = f.sectorAngle;
        apexRadius = f.apexRadius;
        aperture = f.aperture;
        linear = f.isDual();
        fit();
    }

    private void fit() {
        float half = (float) Math.toRadians(sectorAngle / 2);
        float width = linear ? aperture : 2 * (apexRadius + depth) * (float) Math.sin(half);
        float top = linear ? 0 : apexRadius * ((float) Math.cos(half) - 1);
        float height = depth - top;
        scale = Math.max(width / Math.max(1, viewWidth), height / Math.max(1, viewHeight));
        centreX = viewWidth / 2f;
        topY = -top / scale;
    }

    /** The renderer, configured for the current geometry and view. */
    private RenderEngine engine() {
        String key = lines + "/" + samples + "/" + depth + "/" + linear + "/" + viewWidth + "x" + viewHeight;
        if (engine == null) {
            engine = new RenderEngine();
            engine.setup(RenderSetup.renderScript, new KernelScript(RenderSetup.renderScript));
        }
        if (!key.equals(configured)) {
            float half = (float) Math.toRadians(sectorAngle / 2);
            float height = depth + (linear ? 0 : apexRadius * (1 - (float) Math.cos(half)));
            int bitmapHeight = Math.max(1, Math.min(viewHeight, Math.round(height / scale)));
            double tilt = linear ? 99999 : apexRadius;
            double viewAngle = linear ? aperture / tilt : Math.toRadians(sectorAngle);
            engine.configure(tilt, viewAngle, 780000.0 * samples / depth, lines, samples, viewWidth, bitmapHeight, samples, GRAY, 0);
            engine.prepareOutputs();
            configured = key;
        }
        return engine;
    }

    /** The B image of a frame, for the prepared view. */
    public Bitmap render(ScanData data) {
        load(data);
        return engine().updateFrame(data.samples).copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The gray map of the B image, black at the bottom. */
    public Bitmap getGrayBar(ImageFrame frame) {
        int[] pixels = new int[256];
        for (int i = 0; i < 256; i++) pixels[i] = GRAY[255 - i];
        return Bitmap.createBitmap(pixels, 1, 256, Bitmap.Config.ARGB_8888);
    }

    /** The colour-box velocities over the B image (toward the probe in the near palette, unless flip). */
    public Bitmap renderColor(ColorFrame frame, boolean flip) {
        ColorFrame.ColorMetrics m = frame.metrics;
        byte[] lines = boxLines(frame.velocities, m);
        return engine().renderAudioCoarse(lines, (int) m.top, (int) m.bottom - 1, (int) m.left, (int) m.right, -m.steer, flip)
                .copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The colour-box Doppler power over the B image. */
    public Bitmap renderPdi(PdiFrame frame) {
        ColorFrame.ColorMetrics m = frame.metrics;
        byte[] lines = boxLines(frame.powers, m);
        return engine().renderBands(lines, (int) m.top, (int) m.bottom - 1, (int) m.left, (int) m.right, -m.steer)
                .copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The box values (box lines of box samples) placed into whole lines, as the renderer reads them. */
    private byte[] boxLines(byte[] box, ColorFrame.ColorMetrics m) {
        int count = (int) (m.right - m.left) + 1, top = (int) m.top, length = (int) (m.bottom - m.top);
        byte[] lines = new byte[count * samples];
        for (int l = 0; l < count; l++) System.arraycopy(box, l * length, lines, l * samples + top, length);
        return lines;
    }

    /** The colour bar: toward the probe on top (near palette), away below, black in the middle. */
    public Bitmap getBaseBitmap(ImageFrame frame, boolean flip) {
        int[][] top = flip ? RenderEngine.rgbTableFar : RenderEngine.rgbTableNear;
        int[][] bottom = flip ? RenderEngine.rgbTableNear : RenderEngine.rgbTableFar;
        int[] pixels = new int[128];
        for (int i = 0; i < 64; i++) {
            pixels[63 - i] = rgb(top[i]);
            pixels[64 + i] = rgb(bottom[i]);
        }
        return Bitmap.createBitmap(pixels, 1, 128, Bitmap.Config.ARGB_8888);
    }

    /** The PDI bar: the gradient palette, strongest power on top. */
    public Bitmap getPdiBaseBitmap(ImageFrame frame) {
        int[] pixels = new int[128];
        for (int i = 0; i < 128; i++) pixels[127 - i] = rgb(RenderEngine.rgbTableGradient[i]);
        return Bitmap.createBitmap(pixels, 1, 128, Bitmap.Config.ARGB_8888);
    }

    private static int rgb(int[] c) {
        return 0xff000000 | c[0] << 16 | c[1] << 8 | c[2];
    }

    /** mm per view pixel. */
    public float getScale() {
        return scale;
    }

    /** Size of a view pixel in mm. */
    public float getPixelSize() {
        return scale;
    }

    /** View pixels per mm. */
    public float getZoom() {
        return 1 / scale;
    }

    /** Data (line, sample) to view, with the lines steered by `steer` degrees. */
    public Point scalePoint(Point data, int steer) {
        float u = data.x / (lines - 1) - 0.5f;
        float r = data.y * depth / samples;
        float x, z;
        if (linear) {
            x = u * aperture;
            z = r;
        } else {
            double a = Math.toRadians(u * sectorAngle);
            x = (apexRadius + r) * (float) Math.sin(a);
            z = (apexRadius + r) * (float) Math.cos(a) - apexRadius;
        }
        x += z * (float) Math.tan(Math.toRadians(steer));
        return new Point(centreX + x / scale, topY + z / scale);
    }

    public Point dataToView(Point data) {
        return scalePoint(data, 0);
    }

    /** View to data (line, sample); points outside the image give lines/samples outside the range. */
    public Point toImagePoint(Point view) {
        float x = (view.x - centreX) * scale, z = (view.y - topY) * scale;
        float u, r;
        if (linear) {
            u = x / aperture;
            r = z;
        } else {
            u = (float) Math.toDegrees(Math.atan2(x, z + apexRadius)) / sectorAngle;
            r = (float) Math.hypot(x, z + apexRadius) - apexRadius;
        }
        return new Point((u + 0.5f) * (lines - 1), r * samples / depth);
    }

    /** View to data, as toImagePoint; the axis (0) is the only scan plane of the probe. */
    public Point toScan(Point view, int axis) {
        return toImagePoint(view);
    }

    /** The apex of the sector (for a linear probe, the middle of its face), in view pixels. */
    public Point getOrigin() {
        return new Point(centreX, topY - (linear ? 0 : apexRadius / scale));
    }
}
