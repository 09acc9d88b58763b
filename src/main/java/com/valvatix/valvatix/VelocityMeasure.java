/*
 * Reads two values from the heights of a start and an end cursor measured against a baseline, and
 * prints them with the absolute ratio of start to end and the absolute ratio of their difference
 * to the start value. The first two touches place the cursors, and findChild chooses the active
 * one. draw strokes dashed vertical guides over the lower 40% of the canvas plus a green
 * horizontal line through the active cursor's height. The text block appears only once both
 * cursors exist.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import java.text.DecimalFormat;

import app.render.ImageProcessor.Point;

public class VelocityMeasure extends Sprite {

    protected Icon startCursor = null;
    protected Icon endCursor = null;
    protected Icon activeCursor = null;

    /**
     * 清除状态
     */
    @Override
    public void clear() {
        activeCursor = null;
        selected = false;
    }

    /**
     * 绘制对象
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {

        // One pen is shared by every guide, so a color set for the start cursor carries on to
        // later strokes unless it is reset.
        Paint pen = new Paint();
        pen.setStrokeWidth(1);
        pen.setColor(Color.WHITE);
        pen.setStyle(Style.STROKE);
        pen.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
        if(startCursor != null) {
            // An active start cursor switches the pen to green, so its vertical guide below is
            // green too.
            if(activeCursor == startCursor) {
                pen.setColor(Color.GREEN);
                Path path3 = new Path();
                path3.moveTo(0, startCursor.y);
                path3.lineTo(canvas.getWidth(), startCursor.y);
                canvas.drawPath(path3, pen);
            }
            Path vpath = new Path();
            vpath.moveTo(startCursor.x, canvas.getHeight()*0.6f);
            vpath.lineTo(startCursor.x, canvas.getHeight());
            canvas.drawPath(vpath, pen);

            if(endCursor != null){
                // This branch sets the color either way, so the end guide never inherits the start
                // cursor's green.
                if(activeCursor == endCursor) {
                    pen.setColor(Color.GREEN);
                    Path path2 = new Path();
                    path2.moveTo(0, endCursor.y);
                    path2.lineTo(canvas.getWidth(), endCursor.y);
                    canvas.drawPath(path2, pen);
                }
                else {
                    pen.setColor(Color.WHITE);
                }
                Path vpath2 = new Path();
                vpath2.moveTo(endCursor.x, canvas.getHeight()*0.6f);
                vpath2.lineTo(endCursor.x, canvas.getHeight());
                canvas.drawPath(vpath2, pen);
                // Text is drawn only here, once both cursors exist, and before the icons, so the
                // icons paint over it.
                drawVelocityText(canvas);
            }
        }

        if (startCursor != null) {
            startCursor.draw(canvas, startCursor == activeCursor);
        }

        if (endCursor != null) {
            endCursor.draw(canvas, endCursor == activeCursor);
        }
    }

    @Override
    public void onTouch(Point pos) {
        Icon cursor = null;
        // Third and later touches are ignored; clearing activeCursor keeps the new cursor from
        // showing as active.
        if (startCursor == null) {
            cursor = new Icon(pos.x, pos.y, index);
            startCursor = cursor;
        } else if (endCursor == null) {
            cursor = new Icon(pos.x, pos.y, index);
            endCursor = cursor;
        } else {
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
        // The end cursor is checked first and wins where both match; a miss overwrites
        // activeCursor with null.
        if (endCursor != null) {
            activeCursor = endCursor.nearestHit(pos);
            if (activeCursor != null) {
                return this;
            }
        }
        if (startCursor != null) {
            activeCursor = startCursor.nearestHit(pos);
            if (activeCursor != null) {
                return this;
            }
        }
        if (isHit(pos)) {
            selected = true;
            return this;
        }
        selected = false;
        activeCursor = null;
        selected = false;
        return null;
    }

    @Override
    public boolean isMovable() {
        return startCursor != null && endCursor != null;
    }

    @Override
    public void setImages(Bitmap img, Bitmap hover) {
        // Updates the normal bitmap of cursors already placed; later ones take image and
        // hoverImage in onTouch.
        super.setImages(img, hover);
        if (startCursor != null) {
            startCursor.bitmap = image;
        }
        if (endCursor != null) {
            endCursor.bitmap = image;
        }
    }

    private void drawVelocityText(Canvas canvas) {
        //背景
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        float w1 = image.getWidth();
        float h1 = image.getHeight();
        float w2 = MarkItem.markSize;
        float h2 = w2;

        // 计算矩阵参数
        Matrix matrix = new Matrix();
        // The icon is drawn at half markSize per side at the bounds corner, and the text starts
        // half a markSize to its right.
        matrix.setScale(w2 / w1 / 2, h2 / h1 / 2);
        Bitmap newbm = Bitmap.createBitmap(image, 0, 0, (int) w1, (int) h1, matrix, true);
        canvas.drawBitmap(newbm, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0F);
        paint.setTextSize(textSize);
        DecimalFormat mat = new DecimalFormat("##0.00");
        if (startCursor != null && endCursor != null) {
            // The baseline sits at (0.6 + baseLineIndex/10) of the canvas height. For example,
            // height 1000 and baseLineIndex 1 put it at y 700.
            float baselineRatio = 0.6f + baseLineIndex/10.0f;
            // Cursors above the baseline give positive values. Example: height 1000, baseLineIndex
            // 1, start y 500 and scaleX 0.3 give (700 − 500) × 0.3 = 60.00.
            float startValue = (canvas.getHeight()*baselineRatio - startCursor.y)*scaleX;
            float endValue = (canvas.getHeight()*baselineRatio - endCursor.y)*scaleX;
            String systole = MyApplication.getInstance().getString(R.string.human_pw_sd_ps) + ": " + mat.format(startValue) + "cm/s";
            // The four text lines sit 0.7 padding apart.
            canvas.drawText(systole, bounds.left + MarkItem.markSize/2, (float) (bounds.top + padding*0.7), paint);
            String diastole = MyApplication.getInstance().getString(R.string.human_pw_sd_ed) + ": " + mat.format(endValue) + "cm/s";
            canvas.drawText(diastole, bounds.left + MarkItem.markSize/2, (float) (bounds.top + padding*1.4), paint);
            // Example: start 60 and end 20 give 3.00 here and (60 − 20) / 60 = 0.67 below; an end
            // value of 0 makes this division infinite.
            String sd = MyApplication.getInstance().getString(R.string.human_pw_sd) + ": " + mat.format(Math.abs(startValue/endValue));
            canvas.drawText(sd, bounds.left + MarkItem.markSize/2, (float) (bounds.top + padding*2.1), paint);
            String ri = MyApplication.getInstance().getString(R.string.human_pw_ri) + ": " + mat.format(Math.abs((startValue-endValue)/startValue));
            canvas.drawText(ri, bounds.left + MarkItem.markSize/2, (float) (bounds.top + padding*2.8), paint);
        }
    }
}
