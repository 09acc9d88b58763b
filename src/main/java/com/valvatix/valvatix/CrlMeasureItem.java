/*
 * Labels a crown-rump length measurement on the canvas with its length, a gestational age looked
 * up from a table, and an estimated due date. Each draw computes the length and passes it to
 * updateDates. That method refreshes the gaText and eddText fields, which the draw code then
 * writes beneath the length, so all three lines reflect the current length and the current day.
 * Table rows pair a length in tenths of a millimetre with an age coded as weeks times ten plus
 * days.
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
 * In weekTable the first and last rows hold -1 (written 0-1), the value updateDates turns into
 * dash placeholders. Each other row codes an age, for example {55,62} is 6 weeks 2 days.
 */
public class CrlMeasureItem extends LengthMeasure {
	// crl/0.1mm , week*10+day
	static public final int[][] weekTable =    {{50,0-1},
                                            {55,62},
                                            {60,63},
                                            {65,64},
                                            {75,65},
                                            {80,66},
                                            {90,70},
                                            {95,71},
                                            {100,72},
                                            {110,73},
                                            {120,74},
                                            {130,75},
                                            {140,76},
                                            {150,80},
                                            {160,81},
                                            {170,82},
                                            {180,83},
                                            {190,84},
                                            {200,85},
                                            {210,86},
                                            {220,90},
                                            {230,91},
                                            {240,92},
                                            {250,93},
                                            {260,94},
                                            {280,95},
                                            {290,96},
                                            {300,100},
                                            {320,101},
                                            {330,102},
                                            {340,103},
                                            {360,104},
                                            {370,105},
                                            {390,106},
                                            {400,110},
                                            {420,111},
                                            {430,112},
                                            {450,113},
                                            {460,114},
                                            {480,115},
                                            {500,116},
                                            {510,120},
                                            {530,121},
                                            {550,122},
                                            {570,123},
                                            {590,124},
                                            {610,125},
                                            {630,126},
                                            {640,130},
                                            {660,131},
                                            {680,132},
                                            {700,133},
                                            {720,134},
                                            {740,135},
                                            {760,136},
                                            {780,140},
                                            {800,0-1}};
    /**
     * These are written only by updateDates and read by drawLengthText right after it, and they
     * stay null until the first draw.
     */
    protected String gaText, eddText;
    protected void updateDates(float crl) {
        // The length arrives in millimetres and the table is in tenths, hence the factor ten, so
        // 5.5 mm becomes 55.
        int week = lookupValue(crl * 10, weekTable);
        // A negative result means no age applies, so both lines show a dash and no date is
        // computed.
        if (week < 0) {
            gaText = MyApplication.getContext().getString(R.string.human_ga) + ": -";
            eddText = MyApplication.getContext().getString(R.string.human_edd) + ": -";
            return;
        }
        // This splits the coded age, so 62 gives 6 weeks and 2 days.
        long wk = week/10;
        long dy = week%10;

        String ga = wk + "w+" + dy + "d";
        long today = new Date().getTime();
        // These are the days left to 40 weeks, in milliseconds, computed in long arithmetic
        // because wk is long. For 6w+2d the days are (40-6)*7-2 = 236, times 86,400,000 ms each.
        long milisecondsLeft = ((40 - wk) * 7 - dy) * (24 * 60 * 60 *1000);
        Date d = new Date();
        d.setTime(today + milisecondsLeft);
        // The due date is formatted as year-month-day in the device's default time zone.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String edd = dft.format(d);

        eddText = MyApplication.getContext().getString(R.string.human_edd) + ": " + edd;
        gaText = MyApplication.getContext().getString(R.string.human_ga) + ": " + ga;
    }

    @Override
    public void drawLengthText(Canvas canvas){
        // A selected item gets a translucent green fill (alpha 0x70) over its whole bounds.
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
        // The marker bitmap is scaled to half of markSize on each side, and a new scaled bitmap is
        // created on every draw.
        m.setScale(markSize / w / 2, markSize / h / 2);
        Bitmap left = Bitmap.createBitmap(image, 0, 0, (int) w, (int) h, m, true);
        canvas.drawBitmap(left, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        DecimalFormat df = new DecimalFormat("##0.0");
        // The dates are recomputed from the live length before any text is drawn, because the age
        // and due-date lines read the fields updateDates sets.
        float crl = computeLength();
        updateDates(crl);
        String lengthStr = MyApplication.getContext().getString(R.string.human_crl1) + ": " + df.format(crl) + "mm";
        // Text starts markSize/2 to the right of the bounds' left edge, and the three lines sit at
        // one, two and three times padding below the top.
        canvas.drawText(lengthStr, bounds.left + markSize / 2, bounds.top + padding, paint);
        String toShow = gaText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 2 * padding, paint);
        toShow = eddText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 3 * padding, paint);
    }
}
