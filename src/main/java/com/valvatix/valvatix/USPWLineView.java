package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.render.ImageProcessor;
import app.render.ImageProcessor.Point;
import app.render.ScanData;
import app.render.ScanFrame;

/**
 * The PW Doppler line over the B image, dashed from the first to the last sample of its scan line,
 * with the sample volume: a bar across the line at each end of the gate.
 */
public class USPWLineView extends View {

    /** In view pixels: the line's ends, and the gate's ends. */
    private Point lineStart, lineEnd, gateStart, gateEnd;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHalf;

    public USPWLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USPWLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(0xFF009966);
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        gatePaint.setStrokeWidth(3);
        gatePaint.setColor(0xFF00CC88);
        barHalf = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void update(ScanFrame f, boolean redraw) {
        setLine(f, f.pw.line, f.pw.scaleIndex, f.pw.scaleIndex + f.pw.volume, redraw);
    }

    /**
     * Maps the line and the gate (samples first..last of that line) to the view through the PW
     * processor, which the viewer has prepared and loaded for this frame.
     */
    protected void setLine(ScanData data, int line, float first, float last, boolean redraw) {
        ImageProcessor processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        lineStart = processor.dataToView(new Point(line, 0));
        lineEnd = processor.dataToView(new Point(line, data.info.size.height - 1));
        gateStart = processor.dataToView(new Point(line, first));
        gateEnd = processor.dataToView(new Point(line, last));
        if (redraw) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineStart == null) {
            return;
        }
        canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);
        // Unit vector across the line.
        float dx = lineEnd.x - lineStart.x, dy = lineEnd.y - lineStart.y;
        float length = (float) Math.hypot(dx, dy);
        if (length == 0) {
            return;
        }
        float nx = -dy / length * barHalf, ny = dx / length * barHalf;
        canvas.drawLine(gateStart.x - nx, gateStart.y - ny, gateStart.x + nx, gateStart.y + ny, gatePaint);
        canvas.drawLine(gateEnd.x - nx, gateEnd.y - ny, gateEnd.x + nx, gateEnd.y + ny, gatePaint);
    }
}
