/*
 * Extends the length measurement with a gestational age and an estimated due date derived from the
 * measured length. drawLengthText measures, calls updateGestationalDates to refresh gaLabel and
 * eddLabel, then draws the length, age and due date as three text rows beside an icon scaled to
 * half of markSize. The two label fields are only filled by that call, so they hold nothing until
 * the first draw.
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

public class GestationalAgeOverlay extends LengthMeasure 
{
	protected String gaLabel;
    protected String eddLabel;

    /**
     * Each row pairs a length with a weeks*10+days code, the form updateGestationalDates decodes;
     * the first and last rows carry -1, and any negative result is shown as '-' in both labels.
     */
    public static final int[][] weekTable = new int[][]
            {
                    {23, -1}, {26, 130}, {29, 140}, {32, 150}, {36, 160}, {39, 170}, {43, 180}, {46, 190}, {49, 200},
                    {52, 210}, {55, 220}, {58, 230}, {61, 240}, {64, 250}, {67, 260}, {70, 270}, {72, 280}, {75, 290},
                    {78, 300}, {80, 310}, {82, 320}, {84, 330}, {86, 340}, {87, 350}, {88, 360}, {89, 370}, {90, 380},
                    {91, 390}, {92, 400}, {93, -1}
            };

    protected void updateGestationalDates(float length) {
        // value is weeks * 10 + days
        int value = lookupValue(length, weekTable);
        if (value < 0) {
            gaLabel = MyApplication.getInstance().getString(R.string.human_ga) + ": -";
            eddLabel = MyApplication.getInstance().getString(R.string.human_edd) + ": -";
        } else {
            // Example: value 250 gives 25 weeks and 0 days, shown as 25w+0d.
            long sms = value / 10;
            long sms2 = value % 10;
            String ga = "" + sms + "w+" + sms2 + "d";
            long current_tm = new Date().getTime();

            // Only whole weeks count: 250 leaves 15 weeks, 15 * 604800000 ms, so the due date is
            // today plus 105 days; the long operands keep the product from int overflow, and an
            // age past 40 weeks gives a past date.
            long distance_sms = 40 - sms;
            long distance_tm = distance_sms * 7 * 24 * 60 * 60 * 1000;
            long edd_tm = current_tm + distance_tm;
            Date edd = new Date();
            edd.setTime(edd_tm);

            // Formats in the device's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String edd_date = fmt.format(edd);

            gaLabel = MyApplication.getInstance().getString(R.string.human_ga) + ": " + ga;
            eddLabel = MyApplication.getInstance().getString(R.string.human_edd) + ": " + edd_date;
        }
    }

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
        matrix.setScale(MarkItem.markSize / w/2, MarkItem.markSize / h/2);
		Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int)w, (int)h, matrix, true);
		canvas.drawBitmap(bm, bounds.left, bounds.top, null);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(textSize);
		
		DecimalFormat Fmt = new DecimalFormat("##0.0");
		float len = computeLength();
        // Must run before the drawText calls below, which read the labels it sets.
        updateGestationalDates(len);

        String label = MyApplication.getInstance().getString(R.string.human_bpd1) + ": " + Fmt.format(len) + "mm";
		
		canvas.drawText(label, bounds.left + MarkItem.markSize/2, bounds.top + padding, paint);
        canvas.drawText(gaLabel, bounds.left + MarkItem.markSize/2, bounds.top + padding*2, paint);
        canvas.drawText(eddLabel, bounds.left + MarkItem.markSize/2, bounds.top + padding*3, paint);
	}
}
