/*
 * Labels a femur length measurement with the length, a gestational age read from weekTable, and an
 * estimated due date. drawLengthText recomputes the length, calls updateDates to refresh gaText
 * and eddText, and then draws the three lines stacked beside the marker image. EfwMeasureItem
 * extends this class and replaces the drawing with its own.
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
 * weekTable pairs lengths in whole millimetres with an age coded as weeks × 10 + days. The end
 * rows hold -1 (written 0-1), which updateDates shows as dashes.
 */
public class FlMeasureItem extends LengthMeasure {
	// fl/mm , week*10+day
    static public final int[][] weekTable =    {{11,0-1},{12,130},{14,140},{17,150},{21,160},{25,170},{27,180},{30,190},{33,200},{36,210},{39,220},{41,230},{44,240},
                                                {46,250},{48,260},{51,270},{53,280},{55,290},{57,300},{59,310},{61,320},{63,330},{65,340},{67,350},{69,360},
                                                {71,370},{72,380},{73,390},{74,400},{75,0-1}};
    protected String gaText, eddText;
    protected void updateDates(float fl) {
        // The length is passed unscaled in millimetres, matching the table's units.
        int week = lookupValue(fl, weekTable);
        if (week < 0) {
            gaText = MyApplication.getContext().getString(R.string.human_ga) + ": -";
            eddText = MyApplication.getContext().getString(R.string.human_edd) + ": -";
            return;
        }
        // As an example, a code of 130 splits into 13 weeks and 0 days.
        long wk = week/10;
        long dy = week%10;

        String ga = wk + "w+" + dy + "d";
        long today = new Date().getTime();
        // Days left count whole weeks up to 40, so for 13w+0d that is (40-13)*7 = 189 days. The
        // result is in long milliseconds because wk is long.
        long milisecondsLeft = ((40 - wk) * 7) * (24 * 60 * 60 *1000);
        Date d = new Date();
        d.setTime(today + milisecondsLeft);
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String edd = dft.format(d);

        eddText = MyApplication.getContext().getString(R.string.human_edd) + ": " + edd;
        gaText = MyApplication.getContext().getString(R.string.human_ga) + ": " + ga;
    }

    @Override
    public void drawLengthText(Canvas canvas){
        // Selected items are highlighted with a translucent green fill over their bounds.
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
        float fl = computeLength();
        // This call must run before the text lines are drawn, because they read the fields it
        // sets.
        updateDates(fl);
        String lengthStr = MyApplication.getContext().getString(R.string.human_fl1) + ": " + df.format(fl) + "mm";
        canvas.drawText(lengthStr, bounds.left + markSize / 2, bounds.top + padding, paint);
        String toShow = gaText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 2 * padding, paint);
        toShow = eddText;
        canvas.drawText(toShow, bounds.left + markSize / 2, bounds.top + 3 * padding, paint);
    }
}
