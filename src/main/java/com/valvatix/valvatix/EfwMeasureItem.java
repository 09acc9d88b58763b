/*
 * Shows a femur length measurement with a fetal weight estimated from it by a linear formula, in
 * place of the gestational age and due date that FlMeasureItem draws. Only two text lines are
 * drawn, and updateDates is not called.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class EfwMeasureItem extends FlMeasureItem {
    /**
     * The length in millimetres is divided by ten to give centimetres, so 50 mm gives 747.42 × 5 −
     * 2232.56 ≈ 1504.5 g. Results are zero or negative below about 29.9 mm.
     */
    private float estimateWeight(float length) {
        return 747.42f * length / 10 - 2232.56f;
    }

    @Override
    public void drawLengthText(Canvas canvas) {
        if (selected) {
            Paint pt = new Paint();
            pt.setStyle(Paint.Style.FILL);
            pt.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, pt);
        }
        //draw the marker image
        float w = image.getWidth();
        float h = image.getHeight();
        Matrix m = new Matrix();
        m.setScale(markSize / w / 2, markSize / h / 2);
        Bitmap left = Bitmap.createBitmap(image, 0, 0, (int) w, (int) h, m, true);
        canvas.drawBitmap(left, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        DecimalFormat df = new DecimalFormat("##0.0");
        float length = computeLength();
        float weight = estimateWeight(length);

        String lengthStr = MyApplication.getContext().getString(R.string.human_fl1) + ": " + df.format(length) + "mm";
        // A weight of zero or less is shown as a bare "--" with no label.
        String weightStr = (weight > 0) ? (MyApplication.getContext().getString(R.string.human_efw) + ": " + df.format(weight) + "g") : "--";
        canvas.drawText(lengthStr, bounds.left + markSize / 2, bounds.top + padding, paint);
        canvas.drawText(weightStr, bounds.left + markSize / 2, bounds.top + 2 * padding, paint);
    }
}
