/*
 * A freehand area marker: each touch adds a point and extends a Path, and close() joins the path
 * back to the first touch. draw() strokes the path dashed and then draws the icon and an area
 * label. computeArea() counts samples on a 10-pixel grid that fall inside the path's region and
 * scales the count by the processor's pixel size. A hit test in findChild sets the selection flag,
 * which drawArea highlights and isSelected reports.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import app.render.ImageProcessor;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FreehandAreaTool extends Sprite{
    /**
     * Holds every touched point in order, including the first, and is cleared only when a new path
     * starts.
     */
    protected ArrayList<ImageProcessor.Point> points = new ArrayList<ImageProcessor.Point>();
    protected Path path;
    ImageProcessor.Point firstPoint;
    protected Icon startHandle = null;
    /**
     * Set by findChild's hit test and cleared by clear(); while true, drawArea fills the bounds
     * with a translucent highlight.
     */
    protected boolean areaSelected = false;
    private boolean closed = false;

    protected void drawArea(Canvas canvas)
    {   if(areaSelected){
           Paint highlightPaint = new Paint();
           highlightPaint.setStyle(Paint.Style.FILL);
           // ARGB with alpha 0x70, so the highlight lets the image show through.
           highlightPaint.setColor(0x7000ff00);
           canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, highlightPaint);
       }
        float w = image.getWidth(), h =image.getHeight();
        Matrix matrix =  new Matrix();
        // The icon is scaled to half of markSize in each direction, whatever the bitmap's own
        // size.
        float scaleRate = (markSize/w)/2;
        matrix.setScale(scaleRate,markSize/h/2);
        Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int)w, (int)h, matrix, true);
        canvas.drawBitmap(bm, bounds.left ,bounds.top, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(textSize);
        // The area is worked out again on each draw, from the current path and this canvas's size.
        float area = computeArea(path, canvas);
        DecimalFormat df = new DecimalFormat("##0.00");
        String s=df.format(area);
        String label=MyApplication.getInstance().getString(R.string.human_area1);
        String text = label + ": " +s+"cm\u00b2";
        canvas.drawText(text, bounds.left+markSize/2, bounds.top+padding, textPaint);
    }

    public ArrayList<ImageProcessor.Point> getPoints() {
        return points;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void clear() {
        areaSelected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint dashed = new Paint();
        dashed.setStrokeWidth(2);
        dashed.setColor(Color.WHITE);
        dashed.setStyle(Paint.Style.STROKE);
        // 10 px dashes and 10 px gaps, starting 2 px into the pattern.
        dashed.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
        if(path != null) {
            canvas.drawPath(path, dashed);
            drawArea(canvas);
        }
    }

    @Override
    public void onTouch(ImageProcessor.Point dragPoint) {
        // The first touch starts the path and creates the start handle there; every later touch
        // adds a straight line from the previous point.
        if(path == null){
            points.clear();
            path = new Path();
            path.moveTo(dragPoint.x, dragPoint.y);
            firstPoint = dragPoint;
            startHandle = new Icon(dragPoint.x, dragPoint.y, this.index);
            startHandle.bitmap = image;
            startHandle.selectedBitmap = hoverImage;
        }else
            path.lineTo(dragPoint.x, dragPoint.y);
        points.add(dragPoint);
    }
    @Override
    public Bounds getBounds()
    {
        return super.getBounds();
    }
    @Override
    public MarkItem findChild(ImageProcessor.Point point) {
        // Finding a child also changes the selection: a hit selects this marker and a miss
        // deselects it.
        if(super.isHit(point)){
            areaSelected = true;
            return this;
        }else{
            areaSelected = false;
            return null;
        }
    }

    @Override
    public boolean isMovable() {
        // Can be moved only after close() has completed the outline.
        return path != null && closed;
    }

    @Override
    public boolean isSelected() {
        return areaSelected;
    }

    @Override
    public boolean isHighlight() {
        // Always reports true, whatever the selection state.
        return true;
    }

    @Override
    public void setImages(Bitmap bitmap, Bitmap selectedBitmap) {
        super.setImages(bitmap, selectedBitmap);
    }

    @Override
    public void setBounds(Bounds bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setScaleX(float scaleX) {
        super.setScaleX(scaleX);
    }

    protected float computeArea(Path path,Canvas canvas)
    {
        if(path == null)
            return 0f;
        ImageProcessor p = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        double pixelSize = p.getPixelSize();
        RectF rect = new RectF();
        path.computeBounds(rect,true);
        Region region = new Region();
        // Clipping to the path's bounds limits the region to the shape's own box.
        region.setPath(path, new Region((int) rect.left, (int) rect.top,
                (int) rect.right, (int) rect.bottom));
        int count = 0;
        // Samples only the points at multiples of 10 px inside the canvas, so each hit stands for
        // a 10 by 10 block of 100 px².
        for (int x = 0; x < canvas.getWidth()/10; x++) {
            for(int y =0; y< canvas.getHeight()/10;y++)
            {
                if(region.contains(x*10,y*10)) {
                    count++;
                }
            }
        }
        float retArea;
        if (count == 0) {
            retArea = 0f;
        } else {
            // The count times 100 px², times pixelSize squared, divided by 100 reduces to count *
            // pixelSize²; for example, 250 hits with pixelSize 0.1 give 2.5.
            retArea = (float) (count * 100 * pixelSize * pixelSize / 100);
        }
        return retArea;
    }

    /**
     * Needs at least one onTouch first, since path and firstPoint are only set there. The line
     * leads back to the first touch.
     */
    public void close() {
        path.lineTo(firstPoint.x, firstPoint.y);
        // Setting this makes isMovable report true from now on.
        closed = true;
        path.close();
    }

}
