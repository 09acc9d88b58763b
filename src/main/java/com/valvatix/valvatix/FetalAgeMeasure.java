/*
 * Extends an area measurement to show the value from computeCircumference together with a
 * week-and-day age string and a date string derived from it. Each drawAreaText call recomputes
 * that value, passes it to updateAge to refresh gaText and eddText, and then draws the three text
 * lines, so the two strings match the value drawn in the same frame.
 */
package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FetalAgeMeasure extends AreaMeasurement {

    protected String gaText;//GA 孕龄
    protected String eddText;//EDD 预产期 yyyy-mm-dd  , GA: 10w+4d

    @Override
    public void drawAreaText(Canvas canvas) {
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        // Scales the icon bitmap to half of markSize on each side; for example a 64-px image with
        // markSize 80 is scaled by 0.625 to 40 px.
        float w1 = image.getWidth();
        float h1 = image.getHeight();
        float w2 = MarkItem.markSize;
        float h2 = w2;

        // 计算矩阵参数
        Matrix matrix = new Matrix();
        matrix.setScale(w2/w1/2, h2/h1/2);
        Bitmap newbm = Bitmap.createBitmap(image, 0, 0, (int)w1, (int)h1, matrix, true);
        canvas.drawBitmap(newbm, bounds.left, bounds.top, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0F);
        paint.setTextSize(textSize);
        DecimalFormat mat = new DecimalFormat("##0.0");
        float area = computeCircumference();
        // Must run before the gaText and eddText draws below, which read the fields it sets.
        updateAge(area);
        String s = MyApplication.getInstance().getString(R.string.human_hc1) + ": " +  mat.format(area) + "mm";
        // Text starts half a markSize right of the bounds corner, beside the icon, and the three
        // lines stack at one, two and three padding steps down.
        canvas.drawText(s, bounds.left + MarkItem.markSize/2, bounds.top + padding, paint);
        canvas.drawText(gaText, bounds.left + MarkItem.markSize/2, bounds.top + padding*2, paint);
        canvas.drawText(eddText, bounds.left + MarkItem.markSize/2, bounds.top + padding*3, paint);
    }

    /**
     * Rows of two values handed to lookupValue together with the measured value; updateAge reads
     * the result as weeks times ten plus days.
     */
    public static final int hcWeekTable [][] = {
            {70, -1}, {80, 130}, {90, 140}, {105, 150},
            {121, 160}, {135, 170}, {149, 180}, {163, 190},
            {175, 200}, {188, 210}, {199, 220}, {210, 230},
            {221, 240}, {231, 250}, {241, 260}, {251, 270},
            {261, 280}, {269, 290}, {277, 300}, {285, 310},
            {293, 320}, {301, 330}, {309, 340}, {316, 350},
            {323, 360}, {330, 370}, {337, 380}, {344, 390},
            {350, 400}, {356, 410}, {366, -1},
    };

    protected void updateAge(float area) {
        //计算GA
        int weeks = lookupValue(area, hcWeekTable);
        // A negative lookup result shows a dash for both strings.
        if(weeks<0) {
            eddText = MyApplication.getInstance().getString(R.string.human_edd) + ": -";
            gaText =  MyApplication.getInstance().getString(R.string.human_ga) + ": -";
            return;
        }
        // Example: a result of 153 gives 15 whole weeks and 3 days, shown as 15w+3d.
        long weekDay = weeks/10;
        int dayCount = weeks%10;
        String weekString = weekDay + "w+" + dayCount + "d";

        //计算edd
        long curr = new Date().getTime();
        long open2;
        long gaWeek = weekDay;
        // Only whole weeks count here: the date is now plus (40 − weeks) × 7 days, so 15 weeks
        // gives 175 days ahead, and more than 40 weeks gives a date in the past.
        open2=curr+DateUtils.DAY_IN_MILLIS*(40-gaWeek)*7;
        Date date2= new Date();
        date2.setTime(open2);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        String dateString2 = simpleDateFormat2.format(date2);

        //拼装字符串
        eddText = MyApplication.getInstance().getString(R.string.human_edd) + ": " + dateString2;
        gaText = MyApplication.getInstance().getString(R.string.human_ga) + ": " + weekString;
    }
}
