/*
 * Measures a rate in bpm from two cursors placed apart horizontally. The first two onTouch calls
 * place the start and end cursors and later ones are ignored. findChild picks which cursor is
 * active for dragging, and draw renders dashed vertical guides over the lower 40% of the canvas,
 * then the cursor icons, then a text block that converts the horizontal gap between the cursors
 * into bpm.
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

import app.render.ImageProcessor.Point;

public class HeartRateMeasure extends Sprite {

    /**
     * activeCursor is null or one of the two cursors; it decides which guide turns green and which
     * icon uses its selected image, and getIcon hands it out.
     */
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
        if (startCursor != null) {
            Paint pen = new Paint();
            pen.setStrokeWidth(1);
            pen.setColor(Color.WHITE);
            pen.setStyle(Style.STROKE);
            pen.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
            Path path = new Path();
            // This start guide is stroked only once an end cursor exists, so a lone start cursor
            // shows its icon but no dashed line.
            path.moveTo(startCursor.x, canvas.getHeight()*0.6f);
            path.lineTo(startCursor.x, canvas.getHeight());
            if(endCursor!=null) {
                Path path3 = new Path();
                // The midline halfway between the cursors is drawn first, while the pen is still
                // white.
                float midx = (startCursor.x+endCursor.x)/2.0f;
                path3.moveTo(midx, canvas.getHeight()*0.6f);
                path3.lineTo(midx, canvas.getHeight());
                canvas.drawPath(path3, pen);
                if(activeCursor == startCursor){
                    pen.setColor(Color.GREEN);
                }
                canvas.drawPath(path, pen);
                Path path2 = new Path();
                path2.moveTo(endCursor.x, canvas.getHeight()*0.6f);
                path2.lineTo(endCursor.x, canvas.getHeight());
                // The pen stays green after an active start line, so the end line's color has to
                // be set explicitly either way.
                if(activeCursor == endCursor){
                    pen.setColor(Color.GREEN);
                }
                else {
                    pen.setColor(Color.WHITE);
                }
                canvas.drawPath(path2, pen);
            }
        }

        if (startCursor != null) {
            startCursor.draw(canvas, startCursor == activeCursor);
        }

        if (endCursor != null) {
            endCursor.draw(canvas, endCursor == activeCursor);
        }

        drawHeartRateText(canvas);

    }

    @Override
    public void onTouch(Point pos) {
        Icon cursor = null;
        // First touch places the start cursor and second the end cursor; with both set the touch
        // is ignored. Clearing activeCursor keeps a fresh cursor from showing as active.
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
        // The end cursor is tested first, so where both cursors match, the end one becomes active;
        // a miss stores null in activeCursor before the next test.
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
        // Falls back to the sprite's own hit test, which selects the whole measurement so the text
        // block gets its background.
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

    /**
     * Refreshes the normal bitmap of cursors already placed; cursors placed later take image and
     * hoverImage in onTouch.
     */
    @Override
    public void setImages(Bitmap img, Bitmap hover) {
        super.setImages(img, hover);
        if (startCursor != null) {
            startCursor.bitmap = image;
        }
        if (endCursor != null) {
            endCursor.bitmap = image;
        }
    }

    protected float computeHeartRate() {
        float x;
        if (startCursor != null && endCursor != null) {
            x = Math.abs(startCursor.x - endCursor.x);
            // The rate is 2 divided by the gap converted through scaleY, times 60; for example a
            // 200-px gap with scaleY 100 gives 2.0 and so 60 bpm. Equal x positions make the
            // divisor zero, and float division then yields infinity.
            return 2.0f/(x/scaleY) * 60;
        } else {
            return 0;
        }
    }

    private void drawHeartRateText(Canvas canvas) {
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
        matrix.setScale(w2 / w1 / 2, h2 / h1 / 2);
        Bitmap newbm = Bitmap.createBitmap(image, 0, 0, (int) w1, (int) h1, matrix, true);
        canvas.drawBitmap(newbm, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0F);
        paint.setTextSize(textSize);
        // Adding 0.5 before the int cast rounds to the nearest whole bpm, so 71.6 becomes 72.
        int bpm = (int)(computeHeartRate() + 0.5f);
        String heartrate = MyApplication.getInstance().getString(R.string.human_pw_heart) + ": " + bpm + "bpm";
        canvas.drawText(heartrate, bounds.left + MarkItem.markSize / 2, bounds.top + padding, paint);
    }
}
