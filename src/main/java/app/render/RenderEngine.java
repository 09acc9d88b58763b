/*
 * Turns sample data into coloured ARGB bitmaps with RenderScript, and converts points between a
 * polar grid (fractional column index, distance) and bitmap pixels, with an optional rotation.
 * setup supplies the RenderScript context and kernel. configure then derives the scales and
 * origin, allocates the bitmaps and input buffers, and builds the unrotated map. prepareOutputs
 * builds the four rotated maps. Each render call stores its window and orientation in fields,
 * uploads samples and palettes where needed, and runs a task on the thread pool while it blocks;
 * the task bounds the pixel region with toScreenRotated, projects through the map for that
 * orientation and colorizes into the shared result bitmap, which every call overwrites.
 */
package app.render;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * Renders sample data into bitmaps with RenderScript.
 */
public class RenderEngine {
    // Color tables
    public static int[][] rgbTableNear = new int[][]{
            {0, 2, 159}, {0, 8, 160}, {0, 14, 160}, {0, 20, 161}, {0, 27, 162}, {0, 33, 163},
            {0, 40, 164}, {0, 47, 165}, {0, 54, 166}, {0, 61, 167}, {0, 67, 168}, {0, 72, 168},
            {0, 77, 169}, {0, 82, 170}, {0, 87, 171}, {0, 92, 172}, {0, 97, 173}, {0, 102, 173},
            {0, 107, 173}, {0, 112, 173}, {0, 117, 173}, {0, 121, 173}, {0, 126, 173}, {0, 131, 173},
            {0, 136, 173}, {0, 141, 173}, {0, 145, 173}, {0, 150, 173}, {0, 155, 173}, {0, 160, 173},
            {0, 165, 173}, {0, 169, 173}, {0, 172, 171}, {0, 173, 167}, {0, 173, 162}, {0, 173, 157},
            {0, 173, 152}, {0, 173, 148}, {0, 173, 143}, {0, 173, 138}, {0, 173, 133}, {0, 173, 128},
            {0, 173, 124}, {0, 173, 119}, {0, 173, 114}, {0, 173, 109}, {0, 173, 104}, {0, 173, 100},
            {0, 173, 95}, {0, 173, 90}, {0, 173, 85}, {0, 173, 80}, {0, 173, 76}, {0, 173, 71},
            {0, 173, 66}, {0, 173, 61}, {0, 173, 56}, {0, 173, 52}, {0, 173, 47}, {0, 173, 43},
            {1, 173, 39}, {3, 173, 35}, {5, 173, 32}, {6, 173, 31}};

    /**
     * Second 64-entry RGB table; renderAudioWithMode binds it as the primary palette when flip is
     * true and as the secondary palette otherwise.
     */
    public static int[][] rgbTableFar = new int[][]{
            {132, 2, 0}, {134, 4, 0}, {139, 8, 0}, {144, 12, 0}, {148, 17, 0}, {150, 22, 0},
            {151, 27, 0}, {152, 32, 0}, {153, 37, 0}, {154, 42, 0}, {155, 46, 0}, {156, 49, 0},
            {157, 51, 0}, {158, 53, 0}, {159, 55, 0}, {160, 57, 0}, {161, 59, 0}, {162, 62, 0},
            {163, 64, 0}, {164, 66, 0}, {165, 68, 0}, {166, 70, 0}, {167, 72, 0}, {168, 74, 0},
            {169, 76, 0}, {170, 79, 0}, {171, 81, 0}, {172, 84, 1}, {172, 87, 3}, {173, 90, 4},
            {174, 92, 5}, {175, 95, 6}, {176, 98, 8}, {177, 101, 9}, {178, 103, 10}, {179, 106, 12},
            {180, 109, 13}, {181, 112, 14}, {182, 114, 16}, {183, 117, 17}, {184, 120, 18}, {185, 123, 20},
            {186, 125, 21}, {187, 128, 22}, {188, 131, 24}, {189, 133, 25}, {190, 136, 27}, {191, 139, 28},
            {192, 141, 30}, {193, 144, 31}, {194, 146, 33}, {195, 149, 34}, {196, 151, 36}, {197, 154, 37},
            {198, 157, 39}, {199, 159, 40}, {200, 162, 42}, {201, 164, 43}, {202, 167, 45}, {203, 169, 46},
            {204, 171, 48}, {205, 174, 50}, {206, 176, 51}, {207, 179, 53}};

    /**
     * 128 RGB triples, flattened into tableAllocW on the first bands render after each configure
     * and bound as the gradient palette.
     */
    public static int[][] rgbTableGradient = new int[][]{
            {145, 13, 0}, {146, 13, 0}, {147, 14, 0}, {149, 14, 0}, {151, 15, 0}, {152, 16, 0}, {154, 16, 0},
            {155, 17, 0}, {157, 17, 0}, {159, 18, 0}, {160, 19, 0}, {162, 19, 0}, {164, 21, 0}, {166, 22, 0},
            {168, 22, 0}, {169, 24, 0}, {171, 25, 0}, {172, 26, 0}, {174, 26, 0}, {176, 28, 0}, {178, 29, 0},
            {180, 30, 0}, {181, 32, 0}, {183, 32, 0}, {185, 34, 0}, {187, 34, 0}, {189, 36, 0}, {191, 38, 0},
            {193, 39, 0}, {195, 40, 0}, {197, 41, 0}, {198, 43, 0}, {199, 44, 0}, {200, 46, 0}, {201, 47, 0},
            {202, 48, 0}, {203, 50, 0}, {204, 52, 0}, {205, 54, 0}, {206, 56, 0}, {207, 58, 0}, {207, 60, 0},
            {208, 62, 0}, {209, 64, 0}, {209, 66, 0}, {210, 68, 0}, {211, 70, 0}, {211, 72, 0}, {212, 74, 0},
            {212, 76, 0}, {213, 78, 0}, {214, 80, 0}, {214, 82, 0}, {215, 84, 0}, {216, 86, 0}, {216, 88, 0},
            {217, 90, 0}, {217, 92, 0}, {217, 94, 0}, {218, 96, 0}, {219, 98, 0}, {220, 100, 0}, {220, 102, 0},
            {221, 104, 0}, {221, 106, 0}, {222, 108, 0}, {222, 110, 0}, {223, 112, 0}, {224, 114, 0}, {225, 116, 0},
            {225, 118, 0}, {225, 120, 0}, {226, 122, 0}, {227, 124, 0}, {227, 126, 0}, {228, 128, 0}, {228, 130, 0},
            {229, 132, 0}, {229, 134, 0}, {229, 136, 0}, {230, 138, 0}, {230, 140, 0}, {231, 142, 0}, {231, 144, 0},
            {231, 146, 0}, {232, 148, 0}, {232, 150, 0}, {233, 152, 0}, {233, 154, 0}, {233, 156, 0}, {233, 159, 0},
            {234, 163, 0}, {235, 167, 0}, {235, 170, 0}, {236, 174, 0}, {237, 178, 0}, {237, 182, 0}, {238, 186, 0},
            {239, 191, 0}, {239, 195, 0}, {240, 199, 0}, {241, 203, 0}, {241, 207, 0}, {241, 211, 0}, {241, 216, 0},
            {241, 220, 0}, {241, 224, 0}, {241, 228, 0}, {241, 233, 0}, {241, 233, 0}, {242, 235, 0}, {242, 237, 0},
            {243, 241, 0}, {243, 243, 0}, {243, 243, 0}, {244, 244, 0}, {244, 244, 0}, {245, 245, 0}, {245, 245, 0},
            {246, 246, 0}, {246, 246, 5}, {247, 247, 10}, {247, 247, 16}, {247, 247, 22}, {248, 248, 30},
            {249, 249, 36}, {250, 250, 42}, {251, 251, 48}};

    // Allocation bound to the display bitmap
    protected Allocation displayAllocation;

    // Display bitmap
    protected Bitmap displayBitmap;

    // Parameters
    protected double tiltAngle;
    /**
     * Angular span across all columns, used in radians by Math.sin and Math.cos; column 0 maps to
     * -viewAngle/2 and column width-1 to +viewAngle/2.
     */
    protected double viewAngle;
    /**
     * Distance per bitmap pixel, set by configure to span / bitmapHeight and possibly raised in
     * mode 1; polarToPoint divides by it.
     */
    protected double pixelScale;
    /**
     * Set in configure as 780000 / range; polarToPoint multiplies a point's distance by it.
     */
    protected double unitScale;
    /**
     * Must be nonzero when configure runs, because unitScale is derived by dividing by it.
     */
    protected double range;

    // Context
    private RenderScript renderScript;
    /**
     * Kernel that receives every allocation and runs every pass; set by setup, which has to come
     * before configure because configure calls into it immediately.
     */
    private KernelScript script;

    // Map fields
    protected MapField mapZero;
    /**
     * Filled by prepareOutputs at rotation -7; render tasks use it only when orientation is
     * exactly -7.
     */
    protected MapField mapMinus7;
    /**
     * Filled at rotation 7; used only when orientation is exactly 7.
     */
    protected MapField mapPlus7;
    /**
     * Built at rotation -12; used for every negative orientation other than -7, so -3 and -20 both
     * project through it.
     */
    protected MapField mapNegative;
    /**
     * Built at rotation 12; used for every positive orientation other than 7.
     */
    protected MapField mapPositive;

    // Image size
    protected int width;
    /**
     * Together with width, sizes inputAlloc and both sample allocations at width * height entries;
     * width also sets the angular step per column.
     */
    protected int height;

    // Bitmap size
    protected int bitmapWidth;
    /**
     * Divides span to give pixelScale, and caps the fill region at bitmapHeight - 2.
     */
    protected int bitmapHeight;

    // Bitmap output
    protected Bitmap resultBitmap;

    /**
     * Bound to resultBitmap; both render tasks colorize into it and copy it back, so the audio and
     * bands paths return the same Bitmap object.
     */
    protected Allocation resultAllocation;

    // Origin in bitmap coordinates
    protected Point origin;

    /**
     * configure adds unitScale * slotCount to the span, so this count sets how much distance fits
     * into the bitmap height.
     */
    protected int slotCount;

    // Allocation for input data
    protected Allocation inputAlloc;

    // Color table allocations
    protected Allocation tableAllocA;

    /**
     * Secondary palette, holding whichever 64-entry table was not made primary.
     */
    protected Allocation tableAllocB;

    /**
     * Signed 8-bit samples for the audio path, allocated anew on every renderAudioWithMode call.
     */
    protected Allocation sampleAlloc;

    /**
     * Unsigned samples for the bands path. When null, the bands buffers and gradient palette are
     * rebuilt on the next bands render; configure sets it to null.
     */
    protected Allocation sampleAllocU8;

    /**
     * 256 unsigned 32-bit entries copied from configure's mask and bound as the lookup table.
     */
    protected Allocation lookupAlloc;

    // Intermediate render allocations
    protected Allocation indexAlloc;

    /**
     * Gradient palette: 128 entries of three ints.
     */
    protected Allocation tableAllocW;

    /**
     * Signed layer that the audio pass projects samples into; its row stride is what setStride
     * receives on that path.
     */
    protected Allocation outAlloc1;

    /**
     * Signed output; the audio pass clears it, fills it and colorizes it into resultAllocation.
     */
    protected Allocation outAlloc2;

    /**
     * Unsigned counterpart of outAlloc2 for the bands path.
     */
    protected Allocation indexOutAlloc;

    // Tasks
    private UploadParamsTask uploadTask = null;

    // Cached trigonometry
    private int cachedAngleDeg = 0;
    /**
     * Sine and cosine for cachedAngleDeg, used by toScreenRotated; starting at 0 degrees keeps the
     * initial values consistent with the cached angle.
     */
    private double cachedSin = Math.sin(0);
    private double cachedCos = Math.cos(0);
    /**
     * A separate cache for toPolarRotated, so calls to the two methods with different orientations
     * do not overwrite each other's values; it also holds tan for the shear case.
     */
    private int cachedAngleDeg2 = 0;
    private double cachedSin2 = Math.sin(0);
    private double cachedCos2 = Math.cos(0);
    private double cachedTan2 = Math.tan(0);

    // Render window
    private int startX;
    /**
     * Written by the render methods before their task starts and read inside the task; the tasks
     * use startX and startY as distances and endX and endY as column indices.
     */
    private int startY;
    private int endX;
    private int endY;
    /**
     * Rotation in degrees; selects the map and the rotation applied to the window corners.
     */
    private int orientation;

    /**
     * Leaves the scales at zero; setup and then configure must run before any conversion or
     * render, since polarToPoint divides by pixelScale.
     */
    public RenderEngine() {
        tiltAngle = 0;
        viewAngle = 0;
        range = 0;
        width = 0;
        height = 0;
        bitmapWidth = 0;
        bitmapHeight = 0;
        slotCount = 0;
        origin = new Point();
    }

    /**
     * Returns the live origin object, which configure updates in place, so a held reference
     * follows later configures.
     */
    public Point getOrigin() {
        return origin;
    }

    /**
     * Maps a column index and distance to bitmap pixels around origin, using the scales set by
     * configure.
     */
    public Point polarToPoint(PolarPoint A) {
        // tiltAngle is added as a distance offset before dividing by pixelScale; distance 100,
        // unitScale 10, tiltAngle 500 and pixelScale 5 give tst = 1500 / 5 = 300 pixels.
        double len = A.distance * unitScale + tiltAngle;
        double tst = len / pixelScale;

        // For negative tiltAngle, tst is negated here and y is negated again below, so only x
        // changes sign compared with the positive case.
        if (tiltAngle < 0) {
            tst = -tst;
        }

        // Column 0 maps to -viewAngle/2 and column width-1 to +viewAngle/2; width 101 and
        // viewAngle 1.0 give 0.01 radians per column, and column 50 gives angle 0.
        double scaleTurn = viewAngle / (double) (width - 1);
        double ang = (double) scaleTurn * (A.angle - ((double) (width - 1) / 2));
        // sin goes to x and cos goes to y, so angle 0 points along the y axis from the origin.
        double x = tst * Math.sin(ang);
        double y = tst * Math.cos(ang);

        Point A_ = new Point();
        A_.x = x + origin.x;
        A_.y = y + origin.y;

        if (tiltAngle < 0) {
            A_.y = -y + origin.y;
        }

        return A_;
    }

    /**
     * Passes mode 1, which setQuality turns into quality 1.
     */
    public Bitmap renderAudioCoarse(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation, boolean flip) {
        return renderAudioWithMode(fileResponse, startX, startY, endX, endY, rotation, 1, flip);
    }

    /**
     * Passes mode 4, which falls to setQuality's default, quality 2.
     */
    public Bitmap renderAudioFine(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation, boolean flip) {
        return renderAudioWithMode(fileResponse, startX, startY, endX, endY, rotation, 4, flip);
    }

    /**
     * Uploads signed samples and both 64-entry palettes, then runs SecondaryRenderTask on the
     * thread pool and waits for it. configure must have run first; prepareOutputs must also have
     * run for any nonzero orientation. An exception from the task is only printed, and
     * resultBitmap is returned either way.
     */
    public Bitmap renderAudioWithMode(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation, int highLow, boolean flip) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.orientation = rotation;

        sampleAlloc = Allocation.createSized(renderScript, Element.I8(renderScript), width * height); // Raw data input

        // Color table
        int A[] = new int[64 * 3]; // 64 entries, 3 channels each
        // flip swaps the two tables: with flip the far table becomes primary and the near table
        // secondary; without flip it is the reverse.
        if (flip) {
            for (int i = 0; i < 64; i++) {
                A[i * 3 + 0] = rgbTableFar[i][0]; // Red
                A[i * 3 + 1] = rgbTableFar[i][1]; // Green
                A[i * 3 + 2] = rgbTableFar[i][2]; // Blue
            }
        } else {
            for (int i = 0; i < 64; i++) {
                A[i * 3 + 0] = rgbTableNear[i][0]; // Red
                A[i * 3 + 1] = rgbTableNear[i][1]; // Green
                A[i * 3 + 2] = rgbTableNear[i][2]; // Blue
            }
        }

        tableAllocA = Allocation.createSized(renderScript, Element.I32(renderScript), 3 * 64);
        // The array contents are copied into the allocation here, so refilling A for the second
        // table below leaves this palette unchanged.
        tableAllocA.copy1DRangeFrom(0, 3 * 64, A);
        script.setPrimaryPalette(tableAllocA);

        if (flip) {
            for (int i = 0; i < 64; i++) {
                A[i * 3 + 0] = rgbTableNear[i][0]; // Red
                A[i * 3 + 1] = rgbTableNear[i][1]; // Green
                A[i * 3 + 2] = rgbTableNear[i][2]; // Blue
            }
        } else {
            for (int i = 0; i < 64; i++) {
                A[i * 3 + 0] = rgbTableFar[i][0]; // Red
                A[i * 3 + 1] = rgbTableFar[i][1]; // Green
                A[i * 3 + 2] = rgbTableFar[i][2]; // Blue
            }
        }

        tableAllocB = Allocation.createSized(renderScript, Element.I32(renderScript), 3 * 64);
        tableAllocB.copy1DRangeFrom(0, 3 * 64, A);
        script.setSecondaryPalette(tableAllocB);

        // Both signed buffers share this bitmap-sized type and are allocated anew on every call.
        Type A1 = Type.createXY(renderScript, Element.I8(renderScript), bitmapWidth, bitmapHeight); // Extra memory for rendering

        outAlloc1 = Allocation.createTyped(renderScript, A1);
        // The kernel receives this allocation's row stride in bytes.
        script.setStride((int) outAlloc1.getStride());

        outAlloc2 = Allocation.createTyped(renderScript, A1);

        // Copies height * (endY - endX + 1) bytes from the start of fileResponse; that count must
        // fit both fileResponse and the width * height allocation. For example, height 512 with
        // endX 10 and endY 73 copies 32768 bytes.
        sampleAlloc.copy1DRangeFrom(0, height * (endY - endX + 1), fileResponse); // Copy data

        script.setSignedSamples(sampleAlloc);
        script.setSignedLayer(outAlloc1);
        script.setSignedOutput(outAlloc2);

        try {
            SecondaryRenderTask shPrim = new SecondaryRenderTask();
            shPrim.setQuality(highLow);
            shPrim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            // get blocks until doInBackground finishes, so resultBitmap is complete when this
            // method returns; interruption or a failure in the task ends up in the catch.
            shPrim.get(); // Wait for signal
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Passes mode 1, which becomes quality 1.
     */
    public Bitmap renderBands(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation) {
        return renderBandsWithMode(fileResponse, startX, startY, endX, endY, rotation, 1);
    }

    /**
     * Passes mode 4, which becomes quality 2.
     */
    public Bitmap renderBandsFine(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation) {
        return renderBandsWithMode(fileResponse, startX, startY, endX, endY, rotation, 4);
    }

    /**
     * Uploads unsigned samples, building the bands buffers and gradient palette only when
     * configure has reset them. It then runs PrimaryRenderTask and waits for it. It returns the
     * same resultBitmap object as the audio path.
     */
    public Bitmap renderBandsWithMode(byte[] fileResponse, int startX, int startY, int endX, int endY, int rotation, int highLow) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.orientation = rotation;

        // These allocations are made on the first call after each configure and reused until the
        // next one. The gradient palette is uploaded with them.
        if (sampleAllocU8 == null) {
            sampleAllocU8 = Allocation.createSized(renderScript, Element.U8(renderScript), width * height); // Raw data input

            tableAllocW = Allocation.createSized(renderScript, Element.I32(renderScript), 3 * 128);

            int B[] = new int[128 * 3]; // 128 entries, 3 channels each
            // Flattens the table as R, G, B per entry, so entry i occupies indices 3i to 3i+2.
            for (int i = 0; i < 128; i++) {
                B[i * 3 + 0] = rgbTableGradient[i][0]; // Red
                B[i * 3 + 1] = rgbTableGradient[i][1]; // Green
                B[i * 3 + 2] = rgbTableGradient[i][2]; // Blue
            }

            tableAllocW = Allocation.createSized(renderScript, Element.I32(renderScript), 3 * 128);
            tableAllocW.copy1DRangeFrom(0, 3 * 128, B);
            script.setGradientPalette(tableAllocW);

            Type A3 = Type.createXY(renderScript, Element.U8(renderScript), bitmapWidth, bitmapHeight); // Extra memory for rendering

            indexAlloc = Allocation.createTyped(renderScript, A3);
            // setStride is one kernel setting that renderAudioWithMode also writes; this path
            // writes it only when its buffers are rebuilt.
            script.setStride((int) indexAlloc.getStride());
            indexOutAlloc = Allocation.createTyped(renderScript, A3);
        }

        // Same byte count rule as the audio path: height * (endY - endX + 1) must fit fileResponse
        // and the width * height buffer.
        sampleAllocU8.copy1DRangeFrom(0, height * (endY - endX + 1), fileResponse);

        // These bindings are repeated on every call because the buffers may have just been rebuilt
        // above.
        script.setUnsignedSamples(sampleAllocU8);
        script.setUnsignedLayer(indexAlloc);
        script.setUnsignedOutput(indexOutAlloc);

        try {
            PrimaryRenderTask shPrim = new PrimaryRenderTask();
            shPrim.setQuality(highLow);
            shPrim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            shPrim.get(); // Wait for signal
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Copies width * height bytes from data into inputAlloc and runs CopyBitmapTask, blocking
     * until it ends, to render through mapZero into displayBitmap. Exceptions are swallowed. The
     * same Bitmap object is returned on every call until configure changes the size.
     */
    public Bitmap updateFrame(byte[] data) {
        try {
            inputAlloc.copy1DRangeFrom(0, width * height, data);

            script.setFrameInput(inputAlloc);
            script.setInputWidth(width);
            script.setInputHeight(height);

            CopyBitmapTask shPrim = new CopyBitmapTask();
            shPrim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            shPrim.get(); // Wait for signal
        } catch (Exception ex) {
        }

        return displayBitmap;
    }

    /**
     * Stores the geometry and derives unitScale, pixelScale and origin. It recreates the bitmaps
     * when their size changes, remakes the input and lookup buffers, and builds mapZero in
     * UploadParamsTask, waiting for it. mask must supply at least 256 values. true is returned
     * also when the try block was left by an exception.
     */
    public boolean configure(double _tiltAngle, double _viewAngle, double _range, int _width, int _height, int _bitmapWidth, int _bitmapHeight, int _slotCount, int[] mask, int mode) {
        tiltAngle = _tiltAngle;
        viewAngle = _viewAngle;
        range = _range;
        width = _width;
        height = _height;
        bitmapWidth = _bitmapWidth;
        bitmapHeight = _bitmapHeight;
        slotCount = _slotCount;

        script.setBitmapWidth(bitmapWidth);
        script.setBitmapHeight(bitmapHeight);

        // This is double division, so a range of 0 gives Infinity rather than an exception.
        unitScale = 780000 / range; // Units per sample

        // Distance that the bitmap height has to cover: tiltAngle * (1 - cos(viewAngle/2)) plus
        // unitScale * slotCount. With tiltAngle 0, unitScale 10, slotCount 400 and bitmapHeight
        // 800, span is 4000 and pixelScale is 5.
        double span = (this.tiltAngle * (1 - Math.cos(viewAngle / 2)) + unitScale * slotCount);

        // Negative tiltAngle uses -tiltAngle - unitScale * slotCount in the cosine term instead.
        if (tiltAngle < 0) {
            span = (-tiltAngle - unitScale * slotCount) * (1 - Math.cos(viewAngle / 2)) + unitScale * slotCount;
        }

        pixelScale = span / (double) bitmapHeight;

        // Only mode 1 changes pixelScale. If the chord 2 * tiltAngle * sin(viewAngle/2) is wider
        // than the bitmap at the current scale, pixelScale grows until the chord spans exactly
        // bitmapWidth pixels. Other modes keep the height-based scale.
        switch (mode) {
            case 1:
                if (2 * tiltAngle * Math.sin(viewAngle / 2) > pixelScale * bitmapWidth) {
                    pixelScale = 2 * tiltAngle * Math.sin(viewAngle / 2) / (double) bitmapWidth;
                }
                break;
        }

        // Horizontal centre, for example 319.5 for bitmapWidth 640, so column (width-1)/2 lands in
        // the middle.
        origin.x = (double) (bitmapWidth - 1) / 2;
        // Negative for positive tiltAngle. At distance 0 in an edge column, polarToPoint gives y =
        // tiltAngle * cos(viewAngle/2) / pixelScale + origin.y = 0, so that point sits on row 0.
        origin.y = -tiltAngle * Math.cos(viewAngle / 2) / pixelScale;

        // With negative tiltAngle, the centre column at distance 0 gives -(-tiltAngle /
        // pixelScale) + origin.y = 0, placing it on row 0.
        if (tiltAngle < 0) {
            origin.y = -tiltAngle / pixelScale;
        }

        // The bands buffers are sized for the old geometry: renderBandsWithMode makes them anew.
        sampleAllocU8 = null;

        try {
            // Both bitmaps and their allocations are recreated together, only when missing or when
            // the size has changed; otherwise the existing objects are kept.
            if (displayBitmap == null) {
                displayBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                displayAllocation = Allocation.createFromBitmap(renderScript, displayBitmap); // Display
                resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                resultAllocation = Allocation.createFromBitmap(renderScript, resultBitmap); // Output
            } else {
                if (displayBitmap.getWidth() != bitmapWidth || displayBitmap.getHeight() != bitmapHeight) {
                    displayBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    displayAllocation = Allocation.createFromBitmap(renderScript, displayBitmap); // Display
                    resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    resultAllocation = Allocation.createFromBitmap(renderScript, resultBitmap); // Output
                }
            }

            // Create input allocation
            inputAlloc = Allocation.createSized(renderScript, Element.U8(renderScript), width * height); // Raw data input

            // inputAlloc is remade on every configure, so it has to be rebound.
            script.setFrameInput(inputAlloc);

            lookupAlloc = Allocation.createSized(renderScript, Element.U32(renderScript), 256); // Conversion table

            // Copies exactly 256 values from mask.
            lookupAlloc.copy1DRangeFrom(0, 256, mask);
            script.setLookupTable(lookupAlloc);

            // mapZero is rebuilt at the new size on every configure, while the rotated maps change
            // only in prepareOutputs; after a size change, prepareOutputs has to run again before
            // rotated renders.
            mapZero = MapField.create2D(renderScript, bitmapWidth, bitmapHeight); // Base map

            // The geometry upload and base map run on a pool thread; get waits, so mapZero is
            // ready when configure returns.
            uploadTask = new UploadParamsTask();
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            uploadTask.get(); // Wait for signal
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Reverses polarToPoint. It scales the pixel offset from origin back to distance, takes the
     * angle as atan of x over y, and turns that angle back into a fractional column index. With
     * width 101 and viewAngle 1.0, angle 0 gives column 50.
     */
    public PolarPoint toPolar(Point A) {
        double xx = (double) (A.x - origin.x) * pixelScale;
        double yy = (double) (A.y - origin.y) * pixelScale;
        double length = Math.sqrt(xx * xx + yy * yy);
        double angle = Math.atan(xx / yy);

        // Mirrors polarToPoint's handling of negative tiltAngle: length and angle change sign
        // before the tilt offset is removed.
        if (tiltAngle < 0) {
            length = -length;
            angle = -angle;
        }

        // Undoes len = distance * unitScale + tiltAngle from polarToPoint.
        double distance = (length - tiltAngle) / unitScale;
        double len = viewAngle / (double) (width - 1.0);
        angle = (angle + viewAngle / 2) / len;
        PolarPoint P = new PolarPoint();
        P.angle = angle;
        P.distance = distance;
        return P;
    }

    /**
     * Maps a polar point to pixels, then rotates it by orientation degrees, caching the trig per
     * orientation. In the non-shear branch it sets A.distance to 0, which changes the caller's
     * PolarPoint.
     */
    public Point toScreenRotated(PolarPoint A, int orientation) {
        Point A_ = polarToPoint(A);

        if (orientation != cachedAngleDeg) {
            cachedAngleDeg = orientation;
            double rad = (double) orientation / 180 * Math.PI;
            cachedCos = Math.cos(rad);
            cachedSin = Math.sin(rad);
        }

        // For tiltAngle of 99999 or more, the point is sheared instead of rotated: x moves by -y *
        // sin and y becomes y * cos, where y is measured from row 0 and includes origin.y.
        if (tiltAngle >= 99999) {
            double len = A_.y;
            double tst = (double) orientation / 180 * Math.PI;
            double x = len * Math.sin(tst);
            double y = len * Math.cos(tst);
            A_.x = A_.x - x;
            A_.y = y;
        } else {
            // The pivot is the point at distance 0 in the same column, and the offset from it is
            // rotated; for orientation 90, an offset (a, b) becomes (-b, a).
            A.distance = 0;
            Point Base_0 = polarToPoint(A);
            double a = A_.x - Base_0.x;
            double b = A_.y - Base_0.y;

            if (tiltAngle < 0) {
                A_.x = Base_0.x + a * cachedCos - b * cachedSin;
                A_.y = Base_0.y + a * cachedSin + b * cachedCos;
            } else {
                A_.x = Base_0.x + a * cachedCos - b * cachedSin;
                A_.y = Base_0.y + a * cachedSin + b * cachedCos;
            }
        }

        return A_;
    }

    /**
     * Reverses toScreenRotated by finding the unrotated pixel position and passing it to toPolar.
     * It keeps its own trig cache, which also holds tan for the shear case.
     */
    public PolarPoint toPolarRotated(Point A, int orientation) {
        Point A_ = new Point();

        if (orientation != cachedAngleDeg2) {
            cachedAngleDeg2 = orientation;
            double rad = (double) orientation / 180 * Math.PI;
            cachedSin2 = Math.sin(rad);
            cachedCos2 = Math.cos(rad);
            cachedTan2 = Math.tan(rad);
        }

        // Undoes the shear from toScreenRotated (tiltAngle of 99999 or more). y is divided by cos
        // and x is shifted by y * tan of the orientation.
        if (tiltAngle >= 99999) {
            // An orientation of 90 or -90 makes cachedCos2 zero, and this division then gives an
            // infinite or NaN y.
            double side = A.y / cachedCos2;
            double top = A.y * cachedTan2;
            A_.x = A.x + top;
            A_.y = side;
        } else {
            // depth is the pixel radius of the distance-0 arc around origin. drop = depth *
            // sin(orientation) feeds the angle that locates the pivot O on that arc.
            if (tiltAngle < 0) {
                double depth = -tiltAngle / pixelScale;
                double drop = depth * cachedSin2;
                double len = Math.sqrt((A.x - origin.x) * (A.x - origin.x) + (A.y - origin.y) * (A.y - origin.y));
                double rad = (double) orientation / 180 * Math.PI;
                double ang;

                // acos needs |drop / len| <= 1, so a point closer to origin than |drop| pixels
                // gives NaN.
                if (rad >= 0) {
                    ang = Math.PI / 2 - rad - Math.acos(drop / len);
                } else {
                    ang = rad + Math.PI / 2 - Math.acos(-drop / len);
                    ang = -ang;
                }

                // The offset from origin is rotated by ang and then scaled to length depth, which
                // places O on the distance-0 arc.
                double a = A_.x = A.x - origin.x;
                double b = A_.y = A.y - origin.y;
                A_ = new Point();
                A_.x = a * Math.cos(ang) - b * Math.sin(ang);
                A_.y = a * Math.sin(ang) + b * Math.cos(ang);
                Point O = new Point();
                O.x = A_.x * depth / len + origin.x;
                O.y = A_.y * depth / len + origin.y;
                a = A_.x = A.x - O.x;
                b = A_.y = A.y - O.y;
                // Rotates A about O by -orientation, the reverse of toScreenRotated's rotation
                // about its pivot.
                A_.x = O.x + a * cachedCos2 - b * (-cachedSin2);
                A_.y = O.y + a * (-cachedSin2) + b * cachedCos2;
            } else {
                // Positive tilt uses asin instead of acos and rotates by -ang; the same |drop /
                // len| <= 1 limit applies.
                double depth = tiltAngle / pixelScale;
                double drop = depth * cachedSin2;
                double len = Math.sqrt((A.x - origin.x) * (A.x - origin.x) + (A.y - origin.y) * (A.y - origin.y));
                double rad = (double) orientation / 180 * Math.PI;
                double ang;

                if (rad >= 0) {
                    ang = rad - Math.asin(drop / len);
                } else {
                    ang = rad + Math.asin(-drop / len);
                }

                double a = A_.x = A.x - origin.x;
                double b = A_.y = A.y - origin.y;
                A_ = new Point();
                A_.x = a * Math.cos(-ang) - b * Math.sin(-ang);
                A_.y = a * Math.sin(-ang) + b * Math.cos(-ang);
                Point O = new Point();
                O.x = A_.x * depth / len + origin.x;
                O.y = A_.y * depth / len + origin.y;
                a = A_.x = A.x - O.x;
                b = A_.y = A.y - O.y;
                A_.x = O.x + a * cachedCos2 - b * (-cachedSin2);
                A_.y = O.y + a * (-cachedSin2) + b * cachedCos2;
            }
        }

        return toPolar(A_);
    }

    /**
     * Must run before configure and before any render: every allocation is created on rs, and
     * every pass goes through sr.
     */
    public void setup(RenderScript rs, KernelScript sr) {
        renderScript = rs;
        script = sr;
    }

    /**
     * Allocates the four rotated maps at the current bitmap size and fills them in ScriptBindTask,
     * waiting for it; configure must run first to set that size. Errors are printed, and true is
     * returned regardless.
     */
    public boolean prepareOutputs() {
        try {
            mapMinus7 = MapField.create2D(renderScript, bitmapWidth, bitmapHeight); // -7 degree map
            mapPlus7 = MapField.create2D(renderScript, bitmapWidth, bitmapHeight); // 7 degree map

            mapNegative = MapField.create2D(renderScript, bitmapWidth, bitmapHeight); // -12 degree map
            mapPositive = MapField.create2D(renderScript, bitmapWidth, bitmapHeight); // 12 degree map

            ScriptBindTask shPrim = new ScriptBindTask();
            shPrim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            shPrim.get(); // Wait for signal
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Pixel coordinates kept as doubles, so conversions keep subpixel positions.
     */
    public static class Point {
        double x;

        double y;
    }

    /**
     * angle is a fractional column index from 0 to width-1; distance counts unitScale steps beyond
     * the tiltAngle offset.
     */
    public static class PolarPoint {
        double angle;

        double distance;
    }

    /**
     * Renders the frame input through mapZero into displayAllocation and copies it into
     * displayBitmap, running on a pool thread while updateFrame waits.
     */
    private class CopyBitmapTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer[] objects) {
            script.renderFrame(mapZero.getAllocation(), displayAllocation);
            // Copy allocation to bitmap
            displayAllocation.copyTo(displayBitmap);
            return 0;
        }
    }

    /**
     * Sends the derived geometry as longs and floats, then computes mapZero in place, using the
     * same allocation as input and output; it reads fields that configure sets before starting it.
     */
    private class UploadParamsTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer[] objects) {
            // Setup
            script.setupGeometry((long) width, (long) height, (float) tiltAngle, (float) viewAngle, (float) pixelScale, (float) unitScale, (float) origin.x, (float) origin.y);
            script.computeBaseMap(mapZero.getAllocation(), mapZero.getAllocation());
            return 0;
        }
    }

    /**
     * setRotation is one kernel setting read by computeRotatedMap, so each set has to come
     * directly before its compute; the four pairs run in order on a single thread.
     */
    private class ScriptBindTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer[] objects) {
            // Bind for -7 deg
            script.setRotation(-7);
            script.computeRotatedMap(mapMinus7.getAllocation(), mapMinus7.getAllocation());

            // Bind for 7 deg
            script.setRotation(7);
            script.computeRotatedMap(mapPlus7.getAllocation(), mapPlus7.getAllocation());

            // Bind for -12 deg
            script.setRotation(-12);
            script.computeRotatedMap(mapNegative.getAllocation(), mapNegative.getAllocation());

            // Bind for 12 deg
            script.setRotation(12);
            script.computeRotatedMap(mapPositive.getAllocation(), mapPositive.getAllocation());
            return 0;
        }
    }

    /**
     * Bands pass: bounds the pixel region from the rotated window corners, clears the output,
     * projects unsigned samples through the map for the orientation, fills the region, then
     * colorizes into resultBitmap.
     */
    private class PrimaryRenderTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * This default of 2 applies only if setQuality is never called.
         */
        private int quality = 2;

        @Override
        protected Integer doInBackground(Integer[] objects) {
            PolarPoint A1 = new PolarPoint();
            PolarPoint A2 = new PolarPoint();
            PolarPoint A3 = new PolarPoint();
            PolarPoint A4 = new PolarPoint();
            PolarPoint A5 = new PolarPoint();
            // Window corners, pairing distances startX and startY with columns endX and endY; A5
            // is the centre column at distance startY.
            A1.distance = startX;
            A1.angle = endY;
            A2.distance = startY;
            A2.angle = endX;
            A3.distance = startX;
            A3.angle = endX;
            A4.distance = startY;
            A4.angle = endY;
            A5.distance = startY;
            A5.angle = width / 2;
            Point B1 = toScreenRotated(A1, orientation);
            Point B2 = toScreenRotated(A2, orientation);
            Point B3 = toScreenRotated(A3, orientation);
            Point B4 = toScreenRotated(A4, orientation);
            Point B5 = toScreenRotated(A5, orientation);
            // The minima and maxima over corner pairs give the box edges, which become the fill
            // limits below.
            double rightside = B3.x < B2.x ? B3.x : B2.x;
            double leftside = B1.x > B4.x ? B1.x : B4.x;
            double upside = B3.y < B1.y ? B3.y : B1.y;
            double downside = B2.y > B4.y ? B2.y : B4.y;

            // When the column range contains column width/2, the centre point at distance startY
            // can lie lower than the corners, so downside takes it too; width/2 is integer
            // division, for example 127 for width 255.
            if (endX <= width / 2 && endY >= width / 2) {
                downside = downside > B5.y ? downside : B5.y;
            }

            // Adding 0.9999999 before truncating rounds positive values up, so 3.2 becomes 4 and
            // 3.0 stays 3; rightside and upside round up, while leftside and downside truncate.
            int rightside_i = (int) (rightside + (double) 0.9999999);
            int leftside_i = (int) leftside;
            int upside_i = (int) (upside + (double) 0.9999999);
            int downside_i = (int) downside;
            // Keeps the region inside the bitmap with a one-pixel margin: at least 1, and at most
            // bitmapWidth - 2 or bitmapHeight - 2, for example 638 for width 640.
            rightside_i = rightside_i < 1 ? 1 : rightside_i;
            upside_i = upside_i < 1 ? 1 : upside_i;
            leftside_i = leftside_i > bitmapWidth - 1 - 1 ? bitmapWidth - 1 - 1 : leftside_i;
            downside_i = downside_i > bitmapHeight - 1 - 1 ? bitmapHeight - 1 - 1 : downside_i;
            // The kernel receives the window and height before the projection that reads them.
            script.setRenderWindow(startX, startY, endX, endY, orientation, height);
            script.clearUnsignedOutput(indexOutAlloc, indexOutAlloc);

            // 0 uses mapZero and exactly -7 or 7 use their own maps. Any other negative uses the
            // -12 map and any other positive the 12 map, so orientation 5 goes through
            // mapPositive.
            if (orientation == 0) {
                script.projectUnsignedSamples(mapZero.getAllocation(), indexAlloc);
            } else if (orientation == -7) {
                script.projectUnsignedSamples(mapMinus7.getAllocation(), indexAlloc);
            } else if (orientation < 0) {
                script.projectUnsignedSamples(mapNegative.getAllocation(), indexAlloc);
            } else if (orientation == 7) {
                script.projectUnsignedSamples(mapPlus7.getAllocation(), indexAlloc);
            } else if (orientation > 0) {
                script.projectUnsignedSamples(mapPositive.getAllocation(), indexAlloc);
            }

            // Fills only within the clamped box, using the quality chosen by setQuality.
            script.fillUnsignedRegion(rightside_i < 1 ? 1 : rightside_i,
                    leftside_i > bitmapWidth - 1 - 1 ? bitmapWidth - 1 - 1 : leftside_i,
                    upside_i < 1 ? 1 : upside_i,
                    downside_i > bitmapHeight - 1 - 1 ? bitmapHeight - 1 - 1 : downside_i, quality, 1);

            // Colorize and copy to the result bitmap
            script.colorizeUnsigned(indexOutAlloc, resultAllocation);
            // The copy back runs on this thread, so the bitmap is filled before get returns in the
            // caller.
            resultAllocation.copyTo(resultBitmap);
            return 0;
        }

        /**
         * Maps the requested mode onto three levels: 0 stays 0, 1 and 2 become 1, and anything
         * else, including 4 from the fine calls and negative values, becomes 2.
         */
        public void setQuality(int highLow) {
            switch (highLow) {
                case 0:
                    quality = 0;
                    break;

                case 1:
                case 2:
                    quality = 1;
                    break;

                default:
                    quality = 2;
                    break;
            }
        }
    }

    /**
     * Signed counterpart of PrimaryRenderTask for the audio path, with the same window bounding
     * and map choice but working on outAlloc1 and outAlloc2.
     */
    private class SecondaryRenderTask extends AsyncTask<Integer, Integer, Integer> {
        private int quality = 2;

        @Override
        protected Integer doInBackground(Integer[] objects) {
            // Called first, before any corner or window work.
            script.prepareSignedPass();

            PolarPoint A1 = new PolarPoint();
            PolarPoint A2 = new PolarPoint();
            PolarPoint A3 = new PolarPoint();
            PolarPoint A4 = new PolarPoint();
            PolarPoint A5 = new PolarPoint();
            // Same corner layout as the bands pass: startX and startY serve as distances, endX and
            // endY as columns.
            A1.distance = startX;
            A1.angle = endY;
            A2.distance = startY;
            A2.angle = endX;
            A3.distance = startX;
            A3.angle = endX;
            A4.distance = startY;
            A4.angle = endY;
            A5.distance = startY;
            A5.angle = width / 2;
            Point B1 = toScreenRotated(A1, orientation);
            Point B2 = toScreenRotated(A2, orientation);
            Point B3 = toScreenRotated(A3, orientation);
            Point B4 = toScreenRotated(A4, orientation);
            Point B5 = toScreenRotated(A5, orientation);
            double rightside = B3.x < B2.x ? B3.x : B2.x;
            double leftside = B1.x > B4.x ? B1.x : B4.x;
            double upside = B3.y < B1.y ? B3.y : B1.y;
            double downside = B2.y > B4.y ? B2.y : B4.y;

            // Same centre-column check as the bands pass, again using integer width/2.
            if (endX <= width / 2 && endY >= width / 2) {
                downside = downside > B5.y ? downside : B5.y;
            }

            // Same rounding and one-pixel clamping as the bands pass.
            int rightside_i = (int) (rightside + (double) 0.9999999);
            int leftside_i = (int) leftside;
            int upside_i = (int) (upside + (double) 0.9999999);
            int downside_i = (int) downside;
            rightside_i = rightside_i < 1 ? 1 : rightside_i;
            upside_i = upside_i < 1 ? 1 : upside_i;
            leftside_i = leftside_i > bitmapWidth - 1 - 1 ? bitmapWidth - 1 - 1 : leftside_i;
            downside_i = downside_i > bitmapHeight - 1 - 1 ? bitmapHeight - 1 - 1 : downside_i;
            script.setRenderWindow(startX, startY, endX, endY, orientation, height);
            script.clearSignedOutput(outAlloc2, outAlloc2);

            // Same map choice: exact 0, -7 and 7 have their own maps, other negatives use -12 and
            // other positives use 12.
            if (orientation == 0) {
                script.projectSignedSamples(mapZero.getAllocation(), outAlloc1);
            } else if (orientation == -7) {
                script.projectSignedSamples(mapMinus7.getAllocation(), outAlloc1);
            } else if (orientation < 0) {
                script.projectSignedSamples(mapNegative.getAllocation(), outAlloc1);
            } else if (orientation == 7) {
                script.projectSignedSamples(mapPlus7.getAllocation(), outAlloc1);
            } else if (orientation > 0) {
                script.projectSignedSamples(mapPositive.getAllocation(), outAlloc1);
            }

            script.fillSignedRegion(rightside_i < 1 ? 1 : rightside_i,
                    leftside_i > bitmapWidth - 1 - 1 ? bitmapWidth - 1 - 1 : leftside_i,
                    upside_i < 1 ? 1 : upside_i,
                    downside_i > bitmapHeight - 1 - 1 ? bitmapHeight - 1 - 1 : downside_i, quality, 1);
            // Colorizes into resultAllocation, the same target the bands pass uses, so the last
            // render of either kind wins.
            script.colorizeSigned(outAlloc2, resultAllocation);
            resultAllocation.copyTo(resultBitmap);
            return 0;
        }

        /**
         * Same three-level mapping as PrimaryRenderTask.setQuality.
         */
        public void setQuality(int highLow) {
            switch (highLow) {
                case 0:
                    quality = 0;
                    break;

                case 1:
                case 2:
                    quality = 1;
                    break;

                default:
                    quality = 2;
                    break;
            }
        }

    }
}
