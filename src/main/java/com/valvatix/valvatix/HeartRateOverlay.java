/*
 * Measures heart rate on a time-based image with two vertical markers placed by the first two
 * taps; later taps are ignored. draw shows both markers as dashed lines, splits the span between
 * them into five equal parts, and always draws a label. drawHeartRateLabel maps each marker's x to
 * a percent of the canvas width, reads the dates at those positions from the current image, and
 * treats the span as five beats. findChild picks a marker near the touch, else the whole sprite,
 * and getIcon exposes the picked marker.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Date;

import app.render.ImageProcessor;
import app.render.image.LineAlphabarImage;

public class HeartRateOverlay extends Sprite {
    protected Icon startMarker = null;
    protected Icon endMarker = null;
    protected Icon selectedMarker = null;

    @Override
    public boolean isHidden() { return true; }

    @Override
    public boolean isMovable() { return !(startMarker == null || endMarker == null); }

    /**
     * Markers copy the bitmap when they are created, so a new image must be pushed to existing
     * ones here.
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
        if (startMarker == null)
        {
        }
        else
        {
            Paint paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorGreenDark));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[] {10,10,10,10}, 2));
            Path P = new Path();

            if (startMarker != null)
            {
                P.moveTo(startMarker.x, 0);
                P.lineTo(startMarker.x, canvas.getHeight());
                canvas.drawPath(P, paint);
            }

            if (endMarker != null)
            {
                P = new Path();
                P.moveTo(endMarker.x, 0);
                P.lineTo(endMarker.x, canvas.getHeight());
                canvas.drawPath(P, paint);

                paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorYellowDark));
                // Negative when the end marker lies left of the start, which still places the four
                // lines between them.
                float interval = (endMarker.x - startMarker.x) / 5;
                for (int i = 1; i <= 4; i++)
                {
                    P = new Path();
                    P.moveTo(startMarker.x + interval*i, 0);
                    P.lineTo(startMarker.x + interval*i, canvas.getHeight());
                    canvas.drawPath(P, paint);
                }
            }
        }

        // Drawn even with no markers, showing the '-- bpm' placeholder.
        drawHeartRateLabel(canvas);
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
            // A third tap leaves both markers unchanged.
            return;
        }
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
            // A touch within 4 density units horizontally of the line selects it; the end marker
            // is tested first, so it wins where the two overlap.
            if (Math.abs(point.x - endMarker.x) < MyApplication.getDensity()*4) selectedMarker = endMarker;
            if (selectedMarker != null) return this;
        }

        if (startMarker != null)
        {
            if (Math.abs(point.x  - startMarker.x) < MyApplication.getDensity()*4) selectedMarker = startMarker;
            if (selectedMarker != null) return this;
        }

        // Falls back to the sprite's own bounds, selecting the whole overlay.
        if (super.isHit(point))
        {
            selected = true;
            return this;
        }

        selected = false;
        selectedMarker = null;
        selected = false;
        return null;
    }

    private void drawHeartRateLabel(Canvas canvas) {
        String label_hr = MyApplication.getInstance().getResources().getString(R.string.heart_beat) + "-- bpm";
        if (startMarker != null && endMarker != null) {
            // marker positions as percent of the canvas width
            int start_pos = (int)(startMarker.x / (float)canvas.getWidth() * 100 + 0.5f);
            int end_pos = (int)(endMarker.x / (float)canvas.getWidth() * 100 + 0.5f);
            // Sorting keeps the time span positive whichever marker is on the left.
            if (end_pos < start_pos) {
                int temp = start_pos;
                start_pos = end_pos;
                end_pos = temp;
            }

            // Assumes the viewer's current image is a LineAlphabarImage; any other type throws
            // ClassCastException.
            LineAlphabarImage img = (LineAlphabarImage)RecordViewer.getInstance().currentImage;
            Date dd1 = img.dates.dateAt(start_pos);
            Date dd2 = img.dates.dateAt(end_pos);
            if (dd1 != null && dd2 != null) {
                float minutes = (dd2.getTime() - dd1.getTime()) / 1000.0f;
                minutes = minutes / 60;
                // five beats between the markers
                int hr = (int)(5.0f / minutes + 0.5f);
                label_hr = MyApplication.getInstance().getResources().getString(R.string.heart_beat) + hr + "bpm";
            }
        }

        Paint paint = new Paint();
        paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorYellowDark));
        paint.setStrokeWidth(2);
        paint.setTextSize(18*MyApplication.getFontScale());
        canvas.drawText(label_hr, bounds.left + MarkItem.markSize/2, bounds.top + padding, paint);
    }
}
