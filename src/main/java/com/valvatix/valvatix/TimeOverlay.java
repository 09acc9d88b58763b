/*
 * Measures elapsed time on a time-based image between two vertical markers placed by the first two
 * taps; later taps are ignored. draw shows the markers as dashed lines, joins them with a
 * double-headed arrow at mid-height once both exist, and always draws a label. drawTimeLabel turns
 * each marker's x into a percent of the canvas width, reads the dates at those positions from the
 * current image and shows their difference in seconds. findChild selects a marker near the touch,
 * else the whole sprite, and getIcon returns the selected marker.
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

public class TimeOverlay extends Sprite {
    protected Icon startMarker = null;
    protected Icon endMarker = null;
    protected Icon selectedMarker = null;

    @Override
    public boolean isPinned() { return true; }

    @Override
    public boolean isMovable() { return !(startMarker == null || endMarker == null); }

    /**
     * A marker copies the bitmap when it is created, so new images must be pushed to existing
     * markers.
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
                float x1 = startMarker.x;
                float x2 = endMarker.x;
                // Orders the ends so x1 is the left one and the arrowheads point outward whichever
                // marker was placed first.
                if (x1 >= x2) {
                    x1 = endMarker.x;
                    x2 = startMarker.x;
                }
                P = new Path();
                P.moveTo(x1, canvas.getHeight() / 2);
                P.lineTo(x2, canvas.getHeight() / 2);
                canvas.drawPath(P, paint);

                P = new Path();
                // Each head is two 20-pixel strokes at 45 degrees, opening toward the middle of
                // the arrow.
                P.moveTo(x1, canvas.getHeight() / 2);
                P.lineTo(x1+20, canvas.getHeight() / 2 - 20);
                canvas.drawPath(P, paint);
                P = new Path();
                P.moveTo(x1, canvas.getHeight() / 2);
                P.lineTo(x1+20, canvas.getHeight() / 2 + 20);
                canvas.drawPath(P, paint);

                P = new Path();
                P.moveTo(x2, canvas.getHeight() / 2);
                P.lineTo(x2-20, canvas.getHeight() / 2 - 20);
                canvas.drawPath(P, paint);
                P = new Path();
                P.moveTo(x2, canvas.getHeight() / 2);
                P.lineTo(x2-20, canvas.getHeight() / 2 + 20);
                canvas.drawPath(P, paint);
            }
        }

        // Drawn even without markers, so the placeholder label appears from the start.
        drawTimeLabel(canvas);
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
            // Once two markers exist, taps change nothing.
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
            // Within 4 density units horizontally counts as a hit; the end marker is checked first
            // and wins where both overlap.
            if (Math.abs(point.x - endMarker.x) < MyApplication.getDensity()*4) selectedMarker = endMarker;
            if (selectedMarker != null) return this;
        }

        if (startMarker != null)
        {
            if (Math.abs(point.x  - startMarker.x) < MyApplication.getDensity()*4) selectedMarker = startMarker;
            if (selectedMarker != null) return this;
        }

        // Otherwise a touch inside the sprite's bounds selects the whole overlay.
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

    private void drawTimeLabel(Canvas canvas) {
        String label_time = MyApplication.getInstance().getResources().getString(R.string.human_bm_time) + "：-- s";
        if (startMarker != null && endMarker != null) {
            // marker positions as percent of the canvas width
            int start_pos = (int)(startMarker.x / (float)canvas.getWidth() * 100 + 0.5f);
            int end_pos = (int)(endMarker.x / (float)canvas.getWidth() * 100 + 0.5f);
            // Swapping keeps the span non-negative whichever marker lies further left.
            if (end_pos < start_pos) {
                int temp = start_pos;
                start_pos = end_pos;
                end_pos = temp;
            }

            // The cast needs the viewer's current image to be a LineAlphabarImage, or a
            // ClassCastException is thrown.
            LineAlphabarImage img = (LineAlphabarImage)RecordViewer.getInstance().currentImage;
            Date dd1 = img.dates.dateAt(start_pos);
            Date dd2 = img.dates.dateAt(end_pos);
            if (dd1 != null && dd2 != null) {
                float seconds = (dd2.getTime() - dd1.getTime()) / 1000.0f;
                // Rounds to tenths: 3.46 s becomes 34.6 + 0.5 = 35.1, truncated to 35, then 3.5 s.
                seconds = (int)(seconds*10 + 0.5f);
                seconds /= 10;
                label_time = MyApplication.getInstance().getResources().getString(R.string.human_bm_time) + "：" + seconds + "s";
            }
        }

        Paint paint = new Paint();
        paint.setColor(MyApplication.getInstance().getResources().getColor(R.color.colorYellowDark));
        paint.setStrokeWidth(2);
        paint.setTextSize(18*MyApplication.getFontScale());
        canvas.drawText(label_time, bounds.left + MarkItem.markSize/2, bounds.top + padding, paint);
    }
}
