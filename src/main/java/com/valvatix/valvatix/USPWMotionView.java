package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.render.ScanFrame;

/**
 * The PW spectrum band: the sweep (lines of 128 velocity bins, oldest first) as a gray image from
 * left to right over the view's width minus 160 px, velocity up, with the zero line. The baseline
 * index 0..4 puts zero velocity at index/4 of the height (the measures put it at
 * 0.6 + index/10 of the viewer, whose lower 40 % this view fills); what leaves the band at one
 * edge comes back at the other, as the velocities alias.
 */
public class USPWMotionView extends View {

    protected static final int BINS = 128;
    /** Width, at the right, that the sweep leaves free; PwViewer's time scale counts on it. */
    protected static final int MARGIN = 160;

    private Bitmap sweep;
    private int baseLineIndex = 2;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint();

    public USPWMotionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USPWMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
    }

    public void update(ScanFrame f, boolean redraw) {
        setSweep(f.pw.samples, redraw);
    }

    /**
     * One column per line; bin b goes to row (128 - b) mod 128, so zero velocity (bin 64) sits on
     * row 64, positive velocities above it, and the Nyquist limits meet at the top row.
     */
    protected void setSweep(byte[] bins, boolean redraw) {
        int count = bins.length / BINS;
        if (count == 0) {
            sweep = null;
        } else {
            int[] pixels = new int[count * BINS];
            for (int line = 0; line < count; line++) {
                for (int b = 0; b < BINS; b++) {
                    int gray = bins[line * BINS + b] & 0xFF;
                    pixels[((BINS - b) % BINS) * count + line] = Color.rgb(gray, gray, gray);
                }
            }
            sweep = Bitmap.createBitmap(pixels, count, BINS, Bitmap.Config.ARGB_8888);
        }
        if (redraw) {
            invalidate();
        }
    }

    public int getBaseLineIndex() {
        return baseLineIndex;
    }

    public void setBaseLineIndex(int index) {
        baseLineIndex = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - MARGIN;
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float zero = height * baseLineIndex / 4f;
        if (sweep != null) {
            // Row 64 of the sweep goes to the zero line; the copies above and below wrap it.
            float shift = zero - height / 2;
            canvas.save();
            canvas.clipRect(0, 0, width, height);
            for (int k = -1; k <= 1; k++) {
                float top = shift + k * height;
                canvas.drawBitmap(sweep, null, new RectF(0, top, width, top + height), imagePaint);
            }
            canvas.restore();
        }
        float y = Math.min(zero, height - 1);
        canvas.drawLine(0, y, width, y, linePaint);
    }
}
