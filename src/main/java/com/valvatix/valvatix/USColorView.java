/*
 * Draws the colour overlay bitmap at the view's top left and, once corners are set, the outline of
 * the colour box over it. The caller supplies the bitmap, the four corners and, for convex boxes,
 * the origin. setRectArea and setSectorArea also choose which outline onDraw builds. When flip is
 * set, the bitmap and the outline are both mirrored vertically.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.render.ImageProcessor.Point;

/**
 * The colour (or PDI) overlay over the B image, and the outline of the colour box: a rectangle for
 * linear probes, a ring sector around the apex for convex ones. The outline is dashed while the
 * box is being resized and solid while it is being moved.
 */
public class USColorView extends View {

    private Bitmap colorImage;
    /**
     * These stay null until a set...Area call, and onDraw draws no outline until then.
     */
    private Point topLeft, topRight, bottomLeft, bottomRight;
    private Point origin;
    private boolean sector = false;
    /**
     * Only setSectorArea turns this on; setRectArea always clears it.
     */
    private boolean flip = false;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public USColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2);
        boxPaint.setColor(Color.WHITE);
    }

    /**
     * The overlay is already sized and aligned to this view; the scales (mm per pixel) are not
     * needed for that.
     */
    public void setColorImage(Bitmap image, float scaleX, float scaleY) {
        colorImage = image;
        invalidate();
    }

    /** Corners of a rectangular (linear) colour box, in view pixels. */
    public void setRectArea(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        // Switching to a rectangle also clears flip, so this view never mirrors a rectangular box.
        sector = false;
        flip = false;
        invalidate();
    }

    /** Apex of the sector, in view pixels; the arcs of a sector box are drawn around it. */
    public void setOrigin(Point origin) {
        this.origin = origin;
        invalidate();
    }

    /**
     * Corners of a sector (convex) colour box, in view pixels. flip draws the overlay and the box
     * upside down, as the B image is drawn when reverted.
     */
    public void setSectorArea(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, boolean flip) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        sector = true;
        this.flip = flip;
        invalidate();
    }

    /** true: resizing (dashed outline); false: moving (solid outline). */
    public void setSizeState(boolean state) {
        // Makes a fresh effect on each call: 10 px dashes with 10 px gaps.
        boxPaint.setPathEffect(state ? new DashPathEffect(new float[]{10, 10}, 0) : null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Mirrors about the horizontal centre line, the same transform USImageView uses when an
        // image is shown upside down.
        if (flip) {
            canvas.scale(1, -1, 0, getHeight() / 2f);
        }
        if (colorImage != null) {
            canvas.drawBitmap(colorImage, 0, 0, imagePaint);
        }
        if (topLeft != null) {
            // A sector box without an origin falls back to straight lines between its corners.
            canvas.drawPath(sector && origin != null ? sectorPath() : rectPath(), boxPaint);
        }
        canvas.restore();
    }

    private Path rectPath() {
        Path path = new Path();
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        path.close();
        return path;
    }

    /** Left edge down, the outer arc to the right, the right edge up, the inner arc back. */
    private Path sectorPath() {
        Path path = new Path();
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        // The path is already at bottomLeft, so the arc starts where the line ended, and arcTo
        // with forceMoveTo false joins them.
        arcTo(path, bottomLeft, bottomRight);
        path.lineTo(topRight.x, topRight.y);
        arcTo(path, topRight, topLeft);
        path.close();
        return path;
    }

    /** Arc around the origin, at the radius of from, from the angle of from to the angle of to. */
    private void arcTo(Path path, Point from, Point to) {
        // The radius is taken from from alone, so to lies on the arc only if both corners are the
        // same distance from the origin.
        float radius = (float) Math.hypot(from.x - origin.x, from.y - origin.y);
        float start = angle(from);
        // Worked: from at 120 degrees and to at 60 give a sweep of −60, so the arc runs back
        // towards smaller angles.
        float sweep = angle(to) - start;
        RectF oval = new RectF(origin.x - radius, origin.y - radius, origin.x + radius, origin.y + radius);
        path.arcTo(oval, start, sweep, false);
    }

    /** Angle (degrees, clockwise from +x as the canvas measures it) of a point seen from the origin. */
    private float angle(Point p) {
        return (float) Math.toDegrees(Math.atan2(p.y - origin.y, p.x - origin.x));
    }
}
