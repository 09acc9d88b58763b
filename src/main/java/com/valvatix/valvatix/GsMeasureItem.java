/*
 * Labels a gestational sac measurement with its size, a gestational age and a due date. The size
 * from computeLength is looked up in weekTable in whole millimetres. updateDates stores the
 * resulting text in gaText and eddText, and drawLengthText draws the three lines under one another
 * beside the marker image.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The weekTable rows run from 4 mm (coded 41, 4w+1d) to 47 mm (coded 102, 10w+2d), one millimetre
 * apart. The end rows hold -1 (written 0-1) for no age.
 */
public class GsMeasureItem extends LengthMeasure {
	// gs/mm , week*10+day
    static public final int[][] weekTable =    {{3,0-1},{4,41},{5,42},{6,43},{7,44},{8,45},{9,46},{10,50},{11,51},
                                                {12,52},{13,53},{14,54},{15,55},{16,56},{17,60},{18,61},
                                                {19,62},{20,63},{21,64},{22,65},{23,66},{24,70},{25,71},
                                                {26,72},{27,73},{28,74},{29,75},{30,76},{31,80},{32,81},
                                                {33,82},{34,83},{35,84},{36,85},{37,86},{38,90},{39,91},
                                                {40,92},{41,93},{42,94},{43,95},{44,96},{45,100},{46,101},
                                                {47,102},{48,0-1}};
    /**
     * These are null until the first draw and are overwritten on each call to updateDates.
     */
    protected String gaText, eddText;
    protected void updateDates(float gs) {
        // No scaling is needed because gs is already in millimetres, the table's unit.
        int week = lookupValue(gs, weekTable);
        // Sizes with no age show dashes for both the age and the date.
        if (week < 0) {
            gaText = MyApplication.getContext().getString(R.string.human_ga) + ": -";
            eddText = MyApplication.getContext().getString(R.string.human_edd) + ": -";
            return;
        }
        long wk = week/10;
        long dy = week%10;

        String ga = wk + "w+" + dy + "d";
        long today = new Date().getTime();
        // For 4w+1d the days left are (40-4)*7-1 = 251, converted to long milliseconds and added
        // to the current time to give the due date.
        long milisecondsLeft = ((40 - wk) * 7 - dy) * (24 * 60 * 60 *1000);
        Date d = new Date();
        d.setTime(today + milisecondsLeft);
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String edd = dft.format(d);

        eddText = MyApplication.getContext().getString(R.string.human_edd) + ": " + edd;
        gaText = MyApplication.getContext().getString(R.string.human_ga) + ": " + ga;
    }

    @Override
    public void drawLengthText(Canvas canvas){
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
        // The marker is scaled to markSize/2 in both directions.
        m.setScale(markSize / w / 2, markSize / h / 2);
        Bitmap left = Bitmap.createBitmap(image, 0, 0, (int) w, (int) h, m, true);
        canvas.drawBitmap(left, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        DecimalFormat df = new DecimalFormat("##0.0");
        float gs = computeLength();
        // This refreshes gaText and eddText from the current size, so the lines drawn below are up
        // to date.
        updateDates(gs);
        String lengthStr = MyApplication.getContext().getString(R.string.human_gs1) + ": " + df.format(gs) + "mm";
        canvas.drawText(lengthStr, bounds.left + markSize / 2, bounds.top + padding, paint);
        String toShow = gaText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 2 * padding, paint);
        toShow = eddText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 3 * padding, paint);
    }
}
