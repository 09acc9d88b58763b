/*
 * Measures a straight distance between two cursors placed by the first two touches. draw strokes a
 * dashed line between them once both exist, draws both cursor icons, and then draws a text block
 * that converts the pixel distance through scaleX into the mm reading. findChild decides which
 * cursor, if any, is active for dragging.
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

public class LengthMeasure extends Sprite {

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
        // The dashed line needs both ends; with one cursor only its icon is drawn.
        if (startCursor != null && endCursor != null) {
            Paint pen = new Paint();
            pen.setStrokeWidth(2);
            pen.setColor(Color.WHITE);
            pen.setStyle(Style.STROKE);
            pen.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
            Path path = new Path();
            path.moveTo(startCursor.x, startCursor.y);
            path.lineTo(endCursor.x, endCursor.y);
            canvas.drawPath(path, pen);
        }

        if (startCursor != null) {
            startCursor.draw(canvas, startCursor == activeCursor);
        }

        if (endCursor != null) {
            endCursor.draw(canvas, endCursor == activeCursor);
        }

        // Called even before any cursor exists, in which case computeLength returns 0 and the text
        // reads 0.00.
        drawLengthText(canvas);

    }

    @Override
    public void onTouch(Point pos) {
        // Touches after the second are ignored; clearing activeCursor keeps the new cursor from
        // being drawn as active.
        Icon cursor = null;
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
        // The end cursor is tested first, so it wins where both match; each miss leaves
        // activeCursor null before the next test.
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

    /**
     * Only a measurement with both cursors placed reports movable.
     */
    @Override
    public boolean isMovable() {
        return startCursor != null && endCursor != null;
    }

    /**
     * Reports false in every state.
     */
    @Override
    public boolean isHighlight() {
        return false;
    }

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

    /**
     * Euclidean pixel distance times scaleX; for example cursors at (0,0) and (30,40) are 50 px
     * apart, and with scaleX 0.1 that is 5.0, shown as 5.00.
     */
    protected float computeLength() {
        float x, y;
        if (startCursor != null && endCursor != null) {
            x = startCursor.x - endCursor.x;
            y = startCursor.y - endCursor.y;
            float length = (float) Math.sqrt(x * x + y * y) * scaleX;
            return length;
        } else {
            return 0;
        }
    }

    public void drawLengthText(Canvas canvas) {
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
        // Shrinks the icon to half of markSize on each side before drawing it at the bounds
        // corner.
        matrix.setScale(w2 / w1 / 2, h2 / h1 / 2);
        Bitmap newbm = Bitmap.createBitmap(image, 0, 0, (int) w1, (int) h1, matrix, true);
        canvas.drawBitmap(newbm, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0F);
        paint.setTextSize(textSize);
        // Two decimals and at least one integer digit, so 0 shows as 0.00.
        DecimalFormat mat = new DecimalFormat("##0.00");
        String length = MyApplication.getInstance().getString(R.string.human_length) + ": " +  mat.format(computeLength()) + "mm";
        canvas.drawText(length, bounds.left + MarkItem.markSize / 2, bounds.top + padding, paint);
    }


}
