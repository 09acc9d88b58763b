/*
 * Lets the user place an ellipse with three touches and measures its circumference. onTouch fills
 * the start, end and side cursors in that order. draw shows the dashed axis until the side cursor
 * exists, then the rotated ellipse. findChild sets activeCursor to the cursor under a touch, or
 * selects the whole measurement. semiAxis and otherSemiAxis turn the cursor positions into the two
 * semi-axes in pixels, which both draw and computeCircumference use; subclasses draw the label
 * through drawAreaText.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import app.render.ImageProcessor.Point;

/**
 * Ellipse measurement: the first two touches place the ends of one axis, the third a point whose
 * distance from that axis gives the other semi-axis. computeCircumference() returns the circumference (mm),
 * which FetalAgeMeasure reads as the head circumference.
 */
public abstract class AreaMeasurement extends Sprite {

    protected Icon startCursor = null;
    protected Icon endCursor = null;
    protected Icon sideCursor = null;
    protected Icon activeCursor = null;

    @Override
    public void clear() {
        // Drops only the selection; the placed cursors stay.
        activeCursor = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (startCursor != null && endCursor != null) {
            Paint pen = new Paint();
            pen.setStrokeWidth(2);
            pen.setColor(Color.WHITE);
            pen.setStyle(Style.STROKE);
            pen.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
            if (sideCursor == null) {
                // Until the third point, the axis alone.
                canvas.drawLine(startCursor.x, startCursor.y, endCursor.x, endCursor.y, pen);
            } else {
                // The oval is centred on the midpoint of the first axis and rotated to that axis's
                // angle, so half-width a lies along the axis and b across it.
                float cx = (startCursor.x + endCursor.x) / 2;
                float cy = (startCursor.y + endCursor.y) / 2;
                float a = semiAxis();
                float b = otherSemiAxis();
                float degrees = (float) Math.toDegrees(Math.atan2(endCursor.y - startCursor.y, endCursor.x - startCursor.x));
                canvas.save();
                canvas.rotate(degrees, cx, cy);
                canvas.drawOval(new RectF(cx - a, cy - b, cx + a, cy + b), pen);
                canvas.restore();
            }
        }

        if (startCursor != null) {
            startCursor.draw(canvas, startCursor == activeCursor);
        }
        if (endCursor != null) {
            endCursor.draw(canvas, endCursor == activeCursor);
        }
        if (sideCursor != null) {
            sideCursor.draw(canvas, sideCursor == activeCursor);
        }

        drawAreaText(canvas);
    }

    @Override
    public void onTouch(Point pos) {
        // Every touch builds a cursor, but it is kept only while one of the three slots is free.
        Icon cursor = new Icon(pos.x, pos.y, index);
        if (startCursor == null) {
            startCursor = cursor;
        } else if (endCursor == null) {
            endCursor = cursor;
        } else if (sideCursor == null) {
            sideCursor = cursor;
        } else {
            // All three points are placed; the cursors can only be moved.
            return;
        }
        cursor.bitmap = image;
        cursor.selectedBitmap = hoverImage;
        activeCursor = null;
    }

    @Override
    public Icon getIcon() {
        return activeCursor;
    }

    @Override
    public MarkItem findChild(Point pos) {
        // The last placed cursor is tested first, so it wins where cursors overlap.
        Icon[] cursors = {sideCursor, endCursor, startCursor};
        for (Icon cursor : cursors) {
            if (cursor != null) {
                // activeCursor holds the result of the last cursor tested, so a miss on all three
                // leaves it null before the label test.
                activeCursor = cursor.nearestHit(pos);
                if (activeCursor != null) {
                    return this;
                }
            }
        }
        // A hit on the label area selects the whole measurement.
        if (isHit(pos)) {
            selected = true;
            return this;
        }
        activeCursor = null;
        selected = false;
        return null;
    }

    @Override
    public boolean isMovable() {
        // Complete once all three points are placed.
        return startCursor != null && endCursor != null && sideCursor != null;
    }

    @Override
    public boolean isHighlight() {
        return false;
    }

    @Override
    public void setImages(Bitmap img, Bitmap hover) {
        super.setImages(img, hover);
        if (startCursor != null) {
            // Existing cursors get only the new normal bitmap; their selectedBitmap keeps the
            // hover image set when they were placed.
            startCursor.bitmap = image;
        }
        if (endCursor != null) {
            endCursor.bitmap = image;
        }
        if (sideCursor != null) {
            sideCursor.bitmap = image;
        }
    }

    /** Half the distance between the first two cursors (px). */
    private float semiAxis() {
        return (float) Math.hypot(endCursor.x - startCursor.x, endCursor.y - startCursor.y) / 2;
    }

    /** Distance (px) of the third cursor from the line through the first two. */
    private float otherSemiAxis() {
        float dx = endCursor.x - startCursor.x;
        float dy = endCursor.y - startCursor.y;
        float length = (float) Math.hypot(dx, dy);
        if (length == 0) {
            // When start and end coincide there is no axis direction, so the side cursor's
            // distance from the start stands in.
            return (float) Math.hypot(sideCursor.x - startCursor.x, sideCursor.y - startCursor.y);
        }
        // The cross product of the axis with start-to-side, divided by the axis length. For
        // example, axis (0,0)-(100,0) and side (30,40) give |100 * 40 - 0| / 100 = 40 px.
        return Math.abs(dx * (sideCursor.y - startCursor.y) - dy * (sideCursor.x - startCursor.x)) / length;
    }

    /**
     * The ellipse's circumference in mm (Ramanujan's approximation, times scaleX mm/px), or 0
     * until all three points are placed. For example semi-axes of 50 px at 0.2 mm/px give
     * 2·π·50·0.2 = 62.8 mm.
     */
    protected float computeCircumference() {
        if (!isMovable()) {
            return 0;
        }
        double a = semiAxis(), b = otherSemiAxis();
        // A flat ellipse with a 50 and b 0 gives π (150 - √7500) ≈ 199.2 px, near the 4a = 200 of
        // the axis walked both ways.
        double c = Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
        return (float) c * scaleX;
    }

    /** The label of the measure (FetalAgeMeasure: HC with the gestational age and due date). */
    public abstract void drawAreaText(Canvas canvas);
}
