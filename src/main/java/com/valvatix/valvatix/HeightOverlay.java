/*
 * Measures a vertical distance with two horizontal dashed lines placed by the first two taps;
 * further taps are ignored. draw renders each placed line and, once both exist, a label with their
 * gap converted by scaleX to millimetres. findChild selects only a line near the touch, and
 * getIcon returns that line's marker.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.DecimalFormat;

import app.render.ImageProcessor;

public class HeightOverlay extends Sprite {
    // A ruler to measure the height.

    protected Icon startMarker = null;
    protected Icon endMarker = null;
    protected Icon selectedMarker = null;

    @Override
    public boolean isLocked() { return true; }
    @Override
    public boolean isMovable() { return !(startMarker == null || endMarker == null); }

    /**
     * Existing markers keep the bitmap from when they were created, so this pushes the new one to
     * them.
     */
    @Override
    public void setImages(Bitmap _image, Bitmap _image_selected)
    {
        super.setImages(_image, _image_selected);
        if (startMarker != null) startMarker.bitmap = image;
        if (endMarker != null) endMarker.bitmap = image;
    }

    @Override
    public void clear()
    {
        selectedMarker = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorGreenDark));
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] {10,10,10,10}, 2));
        Path P = new Path();

        if (startMarker != null)
        {
            P.moveTo(0, startMarker.y);
            P.lineTo(canvas.getWidth(), startMarker.y);
            canvas.drawPath(P, paint);

            if (endMarker != null)
            {
                P = new Path();
                P.moveTo(0, endMarker.y);
                P.lineTo(canvas.getWidth(), endMarker.y);
                canvas.drawPath(P, paint);

                drawHeightLabel(canvas);

            }
        }
    }

    @Override
    public void onTouch(ImageProcessor.Point point)
    {
        Icon icon = null;
        if (startMarker == null)
        {
            icon = new Icon(point.x, point.y, index);
            startMarker = icon;
        }
        else if (endMarker == null)
        {
            icon = new Icon(point.x, point.y, index);
            endMarker = icon;
        }
        else
        {
            return;
        }
        // Both markers share the sprite's normal and hover bitmaps.
        icon.bitmap = image;

        icon.selectedBitmap = hoverImage;
        selectedMarker = null;
    }

    @Override
    public Icon getIcon() { return selectedMarker; }

    @Override
    public MarkItem findChild(ImageProcessor.Point point)
    {
        // Each hit test starts with no marker selected.
        selectedMarker = null;
        if (endMarker != null)
        {
            // A touch within 4 density units vertically of the line selects it; the end line is
            // tested first and wins where the two overlap.
            if (Math.abs(point.y - endMarker.y) < MyApplication.getDensity()*4) selectedMarker = endMarker;
            if (selectedMarker != null) return this;
        }

        if (startMarker != null)
        {
            if (Math.abs(point.y - startMarker.y) < MyApplication.getDensity()*4) selectedMarker = startMarker;
            if (selectedMarker != null) return this;
        }

        // A miss never falls back to the sprite bounds, so the overlay itself cannot be selected
        // by touch.
        selectedMarker = null;
        selected = false;
        return null;
    }

    private void drawHeightLabel(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorYellowDark));
        paint.setStrokeWidth(2);
        paint.setTextSize(18*MyApplication.getFontScale());

        DecimalFormat Fmt = new DecimalFormat("##0.00");

        if (startMarker != null && endMarker != null) {
            // Example: lines at y 100 and 220 with scaleX 0.25 give 120 * 0.25 = 30.00 mm; the
            // absolute value makes tap order irrelevant.
            float h = Math.abs(endMarker.y-startMarker.y);
            h = h*scaleX;
            String label = MyApplication.getInstance().getString(R.string.human_bm_height) + ": " + Fmt.format(h) + "mm";
            canvas.drawText(label, bounds.left + MarkItem.markSize/2, (float)(bounds.top + padding*0.7), paint);
        }
    }
}
