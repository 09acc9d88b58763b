/*
 * Draws a length measurement with an estimated weight derived linearly from the length, beside an
 * icon scaled like its parent's. It replaces the parent's drawing and never calls
 * updateGestationalDates, so the gestational labels are not shown.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;

public class WeightOverlay extends GestationalAgeOverlay
{
	// Weight overlay

	
	@Override
	public void drawLengthText(Canvas canvas) 
	{
        if (selected) {
            Paint paint0 = new Paint();
            paint0.setStyle(Paint.Style.FILL);
            paint0.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint0);
        }

		float w = image.getWidth();
		float h = image.getHeight();
		Matrix matrix = new Matrix();
        // Scales the icon to half of markSize in each direction before drawing it at the top-left
        // of bounds.
        matrix.setScale(MarkItem.markSize / w/2, MarkItem.markSize / h/2);
		Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int)w, (int)h, matrix, true);
		canvas.drawBitmap(bm, bounds.left, bounds.top, null);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(textSize);
		
		DecimalFormat Fmt = new DecimalFormat("##0.0");
		float len = computeLength();

        String len_label = MyApplication.getInstance().getString(R.string.human_bpd1) + ": " + Fmt.format(len) + "mm";
        String weight_label = "--";
        // Any estimate at or below zero leaves the '--' text.
        float wt = estimateWeight(len);
        if (wt > 0) {
            weight_label = MyApplication.getInstance().getString(R.string.human_efw) + ": " + Fmt.format(wt) + "g";
        }


        canvas.drawText(len_label, bounds.left + MarkItem.markSize/2, bounds.top + padding, paint);
        canvas.drawText(weight_label, bounds.left + MarkItem.markSize/2, bounds.top + padding*2, paint);
	}


    private float estimateWeight(float len)
    {
        // Example: 80 mm gives 8 * 900 - 5200 = 2000 g; lengths up to about 57.8 mm give zero or
        // less.
        float ret = len/10 * 900 - 5200;
        return ret;
    }

}
