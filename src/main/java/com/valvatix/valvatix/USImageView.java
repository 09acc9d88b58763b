/*
 * Holds one bitmap and draws it on black; the bitmap is either rendered from a ScanData by a
 * shared ImageProcessor or handed in by showBitmap. Each show call replaces the whole display
 * state: showScanData resets rotation and left-right mirroring, while showBitmap sets all of them.
 * onDraw applies the flip, then the mirror, then the bitmap's own rotation. The green marker is
 * drawn inside the flip and mirror but outside the rotation.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.render.ImageProcessor;
import app.render.ScanData;

/**
 * The B image: the bitmap the processor renders for this view (or one given ready-made), drawn on
 * black, upside down when the image is reverted, with an optional green marker.
 */
public class USImageView extends View {

    protected Bitmap bitmap;
    /** The image is shown upside down (mirrored about the view's horizontal centre line). */
    protected boolean flipped = false;
    private boolean flipFlop = false;
    private float degree = 0;
    private ImageProcessor.Point greenPoint;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float greenRadius;

    public USImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        greenPaint.setColor(getResources().getColor(R.color.colorGreenDark));
        greenRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    /**
     * Renders a frame with the viewer's processor (mode 0 B/Color: "GENERAL_VIEW_DSCOR", mode 2
     * PW and B/M: "BM_VIEW_DSCOR"), which the viewer has already prepared for this view's size.
     * revert shows the image upside down.
     */
    public void showScanData(ScanData data, int mode, boolean ready, boolean revert) {
        // Any mode other than 2 uses the general processor.
        ImageProcessor processor = ImageProcessor.getInstance(mode == 2 ? "BM_VIEW_DSCOR" : "GENERAL_VIEW_DSCOR");
        processor.load(data);
        bitmap = processor.render(data);
        // A rendered frame is never rotated or mirrored left to right, even if an earlier
        // showBitmap call set either.
        degree = 0;
        flipFlop = false;
        flipped = revert;
        invalidate();
    }

    /**
     * Shows a ready bitmap at the top left, rotated by degree about its centre; flip turns it
     * upside down and flipFlop mirrors it left to right.
     */
    public void showBitmap(Bitmap bitmap, float degree, boolean flip, boolean flipFlop) {
        this.bitmap = bitmap;
        this.degree = degree;
        this.flipped = flip;
        this.flipFlop = flipFlop;
        invalidate();
    }

    /**
     * A small green marker at this view point (in image coordinates, so it turns with the image);
     * null removes it.
     */
    protected void setGreenPoint(ImageProcessor.Point point) {
        greenPoint = point;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        canvas.save();
        if (flipped) {
            // Flip mirrors about the horizontal centre line and flipFlop about the vertical one;
            // with both set, the image is turned 180 degrees.
            canvas.scale(1, -1, 0, getHeight() / 2f);
        }
        if (flipFlop) {
            canvas.scale(-1, 1, getWidth() / 2f, 0);
        }
        if (bitmap != null) {
            canvas.save();
            // The rotation is about the bitmap's centre, not the view's, so a bitmap smaller than
            // the view turns in place at the top left.
            canvas.rotate(degree, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            canvas.drawBitmap(bitmap, 0, 0, imagePaint);
            canvas.restore();
        }
        // This is drawn after the inner restore, so the marker is flipped and mirrored but not
        // rotated.
        if (greenPoint != null) {
            canvas.drawCircle(greenPoint.x, greenPoint.y, greenRadius, greenPaint);
        }
        canvas.restore();
    }
}
