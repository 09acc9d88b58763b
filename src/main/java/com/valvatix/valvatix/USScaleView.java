package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.render.ImageProcessor;

/**
 * The depth scale beside the image: a tick every 10 mm, a label (mm) every 50 mm, or every 10 mm
 * when 10 mm spans enough pixels, and small triangles at marked depths. The scale shares its top
 * with the image view, so depth 0 is drawn where the processor puts the image's top row.
 */
public class USScaleView extends View {

    private static final String[] PROCESSORS = {"GENERAL_VIEW_DSCOR", "BM_VIEW_DSCOR"};

    private float mmPerPixel = 0;
    private boolean revert = false;
    private float[] marks;
    private int markColor = Color.WHITE;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public USScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(Math.max(1, dp));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics()));
        markPaint.setStyle(Paint.Style.FILL);
    }

    /** mm per view pixel of the image. */
    public void setScale(float mmPerPixel) {
        this.mmPerPixel = mmPerPixel;
        invalidate();
    }

    /** Depth grows upward (the image is shown upside down). */
    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    public void setPixelSize(float mmPerPixel, boolean revert) {
        this.mmPerPixel = mmPerPixel;
        this.revert = revert;
        invalidate();
    }

    /** Triangles at these depths (mm) in this colour (-1 is white). */
    public void setMarks(float[] depths, int argb) {
        marks = depths;
        markColor = argb;
        invalidate();
    }

    /**
     * The view y of depth 0: sample 0 of the middle line, as mapped by the processor that made
     * the image, which is the one whose scale was set here. A convex image starts a little below
     * the view's top, since its outer lines reach higher than the middle one.
     */
    private float zeroY() {
        for (String key : PROCESSORS) {
            ImageProcessor processor = ImageProcessor.getInstance(key);
            if (processor.getScale() == mmPerPixel) {
                // A point below the origin lies on the middle line (the origin itself is ambiguous).
                ImageProcessor.Point origin = processor.getOrigin();
                ImageProcessor.Point middle = processor.toImagePoint(new ImageProcessor.Point(origin.x, origin.y + getHeight()));
                middle.y = 0;
                return processor.dataToView(middle).y;
            }
        }
        return 0;
    }

    /** View y of a depth (mm). */
    private float depthToY(float depth, float zeroY) {
        float y = zeroY + depth / mmPerPixel;
        return revert ? getHeight() - y : y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mmPerPixel <= 0) {
            return;
        }
        float right = getWidth() - dp;
        float zeroY = zeroY();
        float pxPer10mm = 10 / mmPerPixel;
        int labelStep = (pxPer10mm >= 3 * textPaint.getTextSize()) ? 10 : 50;
        float maxDepth = (getHeight() - zeroY) * mmPerPixel;

        canvas.drawLine(right, depthToY(0, zeroY), right, depthToY(maxDepth, zeroY), linePaint);
        for (int depth = 0; depth <= maxDepth; depth += 10) {
            float y = depthToY(depth, zeroY);
            boolean labelled = depth % labelStep == 0;
            float tick = (labelled ? 8 : 4) * dp;
            canvas.drawLine(right - tick, y, right, y, linePaint);
            if (labelled) {
                // Keep the label inside the view at both ends.
                float baseline = y + textPaint.getTextSize() / 3;
                baseline = Math.max(textPaint.getTextSize(), Math.min(getHeight() - 2, baseline));
                canvas.drawText(String.valueOf(depth), right - tick - 2 * dp, baseline, textPaint);
            }
        }

        if (marks != null) {
            markPaint.setColor(markColor);
            float size = 5 * dp;
            for (float depth : marks) {
                float y = depthToY(depth, zeroY);
                // Points at the image, on the right.
                Path triangle = new Path();
                triangle.moveTo(right, y);
                triangle.lineTo(right - 1.6f * size, y - size);
                triangle.lineTo(right - 1.6f * size, y + size);
                triangle.close();
                canvas.drawPath(triangle, markPaint);
            }
        }
    }
}
