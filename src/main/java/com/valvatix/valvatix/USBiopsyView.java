/*
 * Draws a dashed biopsy guide over the B image using the geometry of the last frame. update
 * derives the face length and the centre depth in mm from the shared "GENERAL_VIEW_DSCOR"
 * processor's data-to-view mapping. move nudges the static parameters within those limits, and
 * onDraw maps the parameters back to view pixels through the same processor. The processor must
 * already hold the frame's mapping when update or onDraw run, and nothing is drawn until update
 * has seen at least two lines.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.render.ImageProcessor;
import app.render.ImageProcessor.Point;
import app.render.ScanData;

/**
 * The biopsy guide over the B image. Type 1: a guide line that crosses the probe face at
 * lineParams.position (mm along the face, from the end the guide comes from) at
 * lineParams.angle (degrees to the face). Type 2: a target circle of arbitraryParams.radius
 * (mm) at positionX (mm right of the image's centre line) and positionY (mm deep). The parameters
 * are static, so the B and Enhance viewers share one guide.
 */
public class USBiopsyView extends View {

    public static class LineParams {
        public float position;
        public int angle;
    }

    public static class ArbitraryParams {
        public float positionX;
        public float positionY;
        public float radius;
    }

    public static int biopsyType;
    public static LineParams lineParams;
    public static ArbitraryParams arbitraryParams;

    static {
        // init runs once when the class loads; calling it again resets the guide for every view.
        init();
    }

    /** Geometry of the last frame: lines and samples per line, probe face length and depth in mm. */
    private int lines, samples;
    private float faceLength, depth;
    private boolean fromRight = false;
    private boolean revert = false;
    private boolean enhance = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USBiopsyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USBiopsyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        // 12 px dashes with 8 px gaps; onDraw sets the colour and stroke width on each draw.
        paint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
    }

    /** No guide; a guide line at the face's end at 45 degrees; a 5 mm circle 20 mm deep in the middle. */
    public static void init() {
        biopsyType = 0;
        lineParams = new LineParams();
        lineParams.position = 0;
        lineParams.angle = 45;
        arbitraryParams = new ArbitraryParams();
        arbitraryParams.positionX = 0;
        arbitraryParams.positionY = 20;
        arbitraryParams.radius = 5;
    }

    /** Takes the frame's geometry; the B viewers have prepared and loaded the processor for it. */
    public void update(ScanData data) {
        ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        lines = data.info.size.width;
        samples = data.info.size.height;
        // Lines are evenly spaced along the face (in angle on a convex face, in x on a linear one).
        faceLength = (lines - 1) * distance(processor.dataToView(new Point(0, 0)),
                processor.dataToView(new Point(1, 0))) * processor.getScale();
        // Depth runs along the middle line, from the first sample to sample number samples, then
        // is scaled to mm.
        float middle = (lines - 1) / 2f;
        depth = distance(processor.dataToView(new Point(middle, 0)),
                processor.dataToView(new Point(middle, samples))) * processor.getScale();
        invalidate();
    }

    /** 0 hides the guide, 1 guide line, 2 target circle. */
    public void setBiopsy(int type) {
        biopsyType = type;
        invalidate();
    }

    /**
     * Type 1: 0 up / 1 down turn the line (1 degree flatter / steeper, within 10..80), 2 left /
     * 3 right move where it crosses the face (1 mm). Type 2: 0 up / 1 down move the circle 1 mm
     * shallower / deeper, 4 right / 5 left 1 mm sideways, 2 / 3 make it 1 mm larger / smaller
     * (within 2..30 mm).
     */
    public void move(int direction) {
        if (biopsyType == 1) {
            LineParams p = lineParams;
            switch (direction) {
                // Worked: at angle 10, up leaves it at 10; at 45, down makes it 46.
                case 0: p.angle = Math.max(10, p.angle - 1); break;
                case 1: p.angle = Math.min(80, p.angle + 1); break;
                // The position counts from the end the guide comes from.
                case 2: p.position = limit(p.position + (fromRight ? 1 : -1), 0, faceLength); break;
                case 3: p.position = limit(p.position + (fromRight ? -1 : 1), 0, faceLength); break;
                default: break;
            }
        } else if (biopsyType == 2) {
            ArbitraryParams p = arbitraryParams;
            // Half the view width in mm bounds positionX: an 800 px view at 0.1 mm/px allows −40
            // to 40 mm.
            float halfWidth = getWidth() / 2f * ImageProcessor.getInstance("GENERAL_VIEW_DSCOR").getScale();
            switch (direction) {
                // positionY is clamped to 0..depth, and depth stays 0 until update has run.
                case 0: p.positionY = limit(p.positionY - 1, 0, depth); break;
                case 1: p.positionY = limit(p.positionY + 1, 0, depth); break;
                case 2: p.radius = limit(p.radius + 1, 2, 30); break;
                case 3: p.radius = limit(p.radius - 1, 2, 30); break;
                case 4: p.positionX = limit(p.positionX + 1, -halfWidth, halfWidth); break;
                case 5: p.positionX = limit(p.positionX - 1, -halfWidth, halfWidth); break;
                default: break;
            }
        }
        invalidate();
    }

    /** The guide comes from the right end of the probe face instead of the left. */
    public void setBiopsyR(boolean right) {
        fromRight = right;
        invalidate();
    }

    /** The image is shown upside down. */
    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    /** A thicker, brighter guide. */
    public void setBiopsyEnhance(boolean enhance) {
        this.enhance = enhance;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until update has set at least two lines, because the face direction and
        // faceLength need two lines.
        if (biopsyType == 0 || lines < 2) {
            return;
        }
        ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        float scale = processor.getScale();
        paint.setColor(enhance ? 0xFF00FF66 : 0xFF2EA043);
        paint.setStrokeWidth(enhance ? 4 : 2);

        canvas.save();
        // Mirrors the canvas about the view's horizontal centre line, the same transform
        // USImageView uses, so the guide follows an upside-down image.
        if (revert) {
            canvas.scale(1, -1, 0, getHeight() / 2f);
        }
        if (biopsyType == 1) {
            // Entry on the face, the face direction away from the guide's end, and the beam there.
            float line = (faceLength > 0) ? lineParams.position / faceLength * (lines - 1) : 0;
            if (fromRight) {
                line = (lines - 1) - line;
            }
            Point entry = processor.dataToView(new Point(line, 0));
            // A one-line step centred on the entry gives the face direction at that point, which
            // turns with the face on a convex probe.
            Point along = unit(processor.dataToView(new Point(line - 0.5f, 0)), processor.dataToView(new Point(line + 0.5f, 0)));
            if (fromRight) {
                // Reversed so that along points away from the guide's end, the end from which the
                // angle is measured.
                along.x = -along.x;
                along.y = -along.y;
            }
            Point down = unit(entry, processor.dataToView(new Point(line, samples)));
            // The direction is cos(angle) along the face plus sin(angle) down the beam: at 45
            // degrees each weighs about 0.71, and at 80 it is nearly along the beam.
            double a = Math.toRadians(lineParams.angle);
            float dx = (float) (along.x * Math.cos(a) + down.x * Math.sin(a));
            float dy = (float) (along.y * Math.cos(a) + down.y * Math.sin(a));
            // Long enough to leave the view; the canvas clips it.
            float length = getWidth() + getHeight();
            canvas.drawLine(entry.x, entry.y, entry.x + dx * length, entry.y + dy * length, paint);
        } else if (biopsyType == 2) {
            // Depth 0 on the image's centre line, then mm to pixels.
            Point top = processor.dataToView(new Point((lines - 1) / 2f, 0));
            // The parameters are in mm, so dividing by scale (mm per pixel) gives pixels: 20 mm at
            // 0.1 mm/px lands 200 px below the top of the centre line.
            canvas.drawCircle(top.x + arbitraryParams.positionX / scale, top.y + arbitraryParams.positionY / scale,
                    arbitraryParams.radius / scale, paint);
        }
        canvas.restore();
    }

    private static float limit(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float distance(Point a, Point b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * from and to must differ, since d is the divisor.
     */
    private static Point unit(Point from, Point to) {
        float d = distance(from, to);
        return new Point((to.x - from.x) / d, (to.y - from.y) / d);
    }
}
