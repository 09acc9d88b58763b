/*
 * Drives the measure tools, annotations and biopsy guide on a frozen or live frame through
 * simulated clicks and taps, then reads the results back from the texts the mark view's graphics
 * draw. Each test calls start and then freezeIn, which stores the frame's mark view in markView.
 * tap, labels and length all act on that field, so they need freezeIn to have run first. Tools are
 * picked through the measure popup and a placement is built from successive taps, so the order of
 * tool, tap and clear calls is what each assertion depends on. Millimetres become pixels through
 * the GENERAL_VIEW_DSCOR processor's scale.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.render.ImageProcessor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Measurements, text annotations and the biopsy guide on frozen and live frames. */
public class MeasureTest extends AppTest {

    /** A canvas of a view's size that keeps the texts drawn on it. */
    static class TextCanvas extends Canvas {
        /**
         * Filled in draw order, so a test can check a label either with contains or by its index
         * in this list.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas(View view) {
            // Bitmap.createBitmap throws for a zero width or height, so the view must already be
            // laid out when this canvas is built.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the string and draws nothing, so reading labels does not depend on fonts or
            // pixels.
            texts.add(text);
        }
    }

    /**
     * Set by freezeIn; tap, labels and length use it, so calling them before freezeIn fails on a
     * null view.
     */
    USMarkView markView;

    private void freezeIn(int markViewId) {
        click(R.id.button_frezz);
        run(0.2);
        // The mark view is looked up only after the freeze click and a short run, so it is the
        // view shown for the frozen frame.
        markView = activity.findViewById(markViewId);
    }

    /** Picks the n-th tool of the measure popup. */
    private void tool(int n) {
        click(R.id.button_measure);
        // Clicks item n of the list in the popup, then idles the main looper so work posted by the
        // selection has run before the next tap.
        shadowOf((ListView) popup().getContentView()).performItemClick(n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        // A down and an up at the same point count as one placement tap.
        touch(markView, MotionEvent.ACTION_DOWN, x, y);
        touch(markView, MotionEvent.ACTION_UP, x, y);
    }

    /** The texts the frame's marks draw. */
    private List<String> labels() {
        TextCanvas canvas = new TextCanvas(markView);
        // Draws every graphic of the mark view, so the list holds the labels of all measures on
        // the frame, not only the newest one.
        markView.graphics.draw(canvas);
        return canvas.texts;
    }

    /** A length measure of `mm` millimetres with tool n, placed horizontally. */
    private List<String> length(int n, float mm) {
        tool(n);
        // Dividing by the scale gives pixels: with a scale of 0.2, 10 mm becomes 50 px, so the
        // second tap lands 50 px to the right of the first.
        float px = mm / ImageProcessor.getInstance("GENERAL_VIEW_DSCOR").getScale();
        tap(200, 300);
        tap(200 + px, 300);
        return labels();
    }

    private static String edd(int days) {
        // The due date is now plus the given days, in the labels' format; days times DAY_IN_MILLIS
        // is computed as a long, so large day counts do not overflow.
        return "EDD: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * DateUtils.DAY_IN_MILLIS));
    }

    @Test
    public void lengthMeasuresUpToFourThenClear() {
        start();
        freezeIn(R.id.enhance_mark_view);
        assertTrue(length(0, 10).contains("Length: 10.00mm"));
        length(0, 20);
        length(0, 30);
        assertTrue(length(0, 40).contains("Length: 40.00mm"));
        // A fifth pick of the length tool is refused with a toast, and countGraphics(1) stays at
        // four until Clear empties it.
        tool(0);
        assertEquals("At most 4 measurements per image", ShadowToast.getTextOfLatestToast());
        assertEquals(4, markView.graphics.countGraphics(1));
        click(R.id.button_clear);
        assertEquals(0, markView.graphics.countGraphics(1));
    }

    @Test
    public void clearEndsTheMarkOrLabelBeingPlaced() {
        start();
        freezeIn(R.id.enhance_mark_view);
        tool(0);
        // Only the first point of this length measure is placed, so Clear must drop the half-made
        // measure; the next tool's taps must then make the GA measure checked below.
        tap(200, 300);
        click(R.id.button_clear);
        assertTrue(length(3, 20.6f).contains("GA: 6w+4d"));
        click(R.id.button_annote);
        // Clear runs while the annotation tool is active, and the second annote click must still
        // start a fresh label, which the tap at 600, 500 commits.
        click(R.id.button_clear);
        click(R.id.button_annote);
        tap(150, 200);
        ((EditText) activity.findViewById(R.id.enhance_annote_editext)).setText("after clear");
        tap(600, 500);
        assertEquals("after clear", markView.graphics.markers.children.get(0).getText());
    }

    @Test
    public void obstetricTablesGiveTheAgeWeightAndDueDate() {
        start();
        freezeIn(R.id.enhance_mark_view);
        List<String> crl = length(1, 12);
        // The expected ages and due dates add up: 7w+4d is 53 days and 53 + 227 = 280, and below,
        // 20w+0d is 140 days and 140 + 140 = 280.
        assertTrue(crl.toString(), crl.contains("GA: 7w+4d") && crl.contains(edd(227)));
        assertTrue(length(2, 30).contains("GA: 19w+0d"));
        assertTrue(length(3, 20.6f).contains("GA: 6w+4d"));
        List<String> bpd = length(4, 50);
        assertTrue(bpd.contains("GA: 20w+0d") && bpd.contains(edd(140)));
        // Four measures are on the image by now, the most allowed, so Clear is needed before the
        // weight measures can be placed.
        click(R.id.button_clear);
        assertTrue(length(5, 50).contains("EFW: 1504.5g"));
        assertTrue(length(6, 80).contains("EFW: 2000.0g"));
        // head circumference: an ellipse through three touches, here a circle of 200 mm
        tool(7);
        // A circle with a 200 mm circumference has a radius of 200 / 2π mm; dividing by the scale
        // turns that radius into pixels.
        float r = (float) (200 / (2 * Math.PI) / ImageProcessor.getInstance("GENERAL_VIEW_DSCOR").getScale());
        tap(300, 400);
        tap(300 + 2 * r, 400);
        // The first two taps are the ends of a horizontal diameter centred at 300 + r, 400, and
        // the third lies on the circle straight below that centre.
        tap(300 + r, 400 + r);
        List<String> hc = labels();
        assertTrue(hc.toString(), hc.contains("HC: 200.0mm") && hc.contains("GA: 22w+0d"));
    }

    @Test
    public void freehandAreaCountsTheEnclosedSurface() {
        start();
        freezeIn(R.id.enhance_mark_view);
        tool(8);
        // a 200 px square, traced with the finger down
        touch(markView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(markView, MotionEvent.ACTION_MOVE, 300, 100);
        touch(markView, MotionEvent.ACTION_MOVE, 300, 300);
        touch(markView, MotionEvent.ACTION_MOVE, 100, 300);
        touch(markView, MotionEvent.ACTION_UP, 100, 300);
        float ps = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR").getPixelSize();
        String label = labels().get(0);
        // Strips everything but digits and dots from the first label to read its number.
        float area = Float.parseFloat(label.replaceAll("[^0-9.]", ""));
        // The square covers 200 × 200 = 40000 px², and the expected value is that times ps²
        // divided by 100; the tolerance of 25 ps² allows about 6 %.
        assertEquals(400 * ps * ps, area, 25 * ps * ps);
        // a touch by its outline selects the area again
        tap(305, 105);
        assertEquals(markView.graphics.sprites.children.get(0), markView.selectedMeasure);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enhance_clean).getVisibility());
    }

    @Test
    public void deletingAndClearingKeepsTheMarkersApart() {
        start();
        freezeIn(R.id.enhance_mark_view);
        length(0, 10);
        length(0, 20);
        // select the first measure through its start cursor (placed 7 mm up and left of the touch) and delete it
        float offset = 0.7f * ScanViewer.tenMmPixels;
        tap(200 - offset, 300 - offset);
        // Deleting the selected measure leaves one of the two.
        click(R.id.enhance_clean);
        assertEquals(1, markView.graphics.countGraphics(1));
        click(R.id.button_clear);
        length(0, 10);
        length(0, 20);
        Sprite a = markView.graphics.sprites.children.get(0), b = markView.graphics.sprites.children.get(1);
        // Two measures placed after a delete and a Clear must still get different indices.
        assertNotEquals(a.getIndex(), b.getIndex());
    }

    @Test
    public void pwVelocityAndHeartRateOnTheSpectrum() {
        start();
        click(R.id.button_b_mode);
        popup().getContentView().findViewById(R.id.button_pw).performClick();
        // The PW mode runs for a second so the spectrum has content before it is frozen into the
        // PW measure view.
        run(1);
        freezeIn(R.id.pw_ex_measure);
        // The spectrum's root view gives the height h; the taps are placed at fractions of it.
        View root = PwExViewer.getInstance().getRootView();
        // touches in the spectrum band; the cursors land 7 mm up and left of them
        float h = root.getHeight(), offset = 0.7f * ScanViewer.tenMmPixels;
        // a heart rate left at one cursor is ended by Clear
        tool(1);
        // Adding offset to y puts the cursor, not the finger, at 0.8 of h.
        tap(200, h * 0.8f + offset);
        // Only the first cursor of a heart-rate measure is placed here, so Clear must end it
        // before the velocity tool's taps.
        click(R.id.button_clear);
        tool(0);
        tap(300, h * 0.7f + offset);
        tap(400, h * 0.75f + offset);
        List<String> velocity = labels();
        float ps = Float.parseFloat(velocity.get(0).replaceAll("[^0-9.]", ""));
        float ed = Float.parseFloat(velocity.get(1).replaceAll("[^0-9.]", ""));
        // The first label's number, ps, must be twice the second's, ed, within 0.02; with that
        // ratio S/D is 2.00 and RI, (ps − ed) / ps, is 0.50.
        assertTrue(velocity.toString(), ps > 0 && Math.abs(ps - 2 * ed) < 0.02f);
        assertEquals("S/D: 2.00", velocity.get(2));
        assertEquals("RI: 0.50", velocity.get(3));

        click(R.id.button_clear);
        tool(1);
        View motion = activity.findViewById(R.id.pw_ex_motion_image);
        // The creating measure's scaleY is used as pixels per second, so the second tap lies two
        // seconds' worth of pixels to the right of the first.
        float pxPerSecond = markView.creatingMeasure.scaleY;
        tap(200, h * 0.8f + offset);
        tap(200 + 2 * pxPerSecond, h * 0.8f + offset);
        assertTrue(labels().toString(), labels().contains("HR: 60bpm"));
        // The motion image must have a laid-out width after the heart-rate measure.
        assertTrue(motion.getWidth() > 0);
    }

    @Test
    public void bmTimeHeartRateAndHeight() {
        start();
        click(R.id.button_b_mode);
        popup().getContentView().findViewById(R.id.button_b_m).performClick();
        run(4.5);
        freezeIn(R.id.record_mark_view);
        float w = markView.getWidth();
        tool(0);
        tap(w / 4, 100);
        // The two taps span half the view's width, which the test expects to read as 2.0 s.
        tap(w * 3 / 4, 100);
        assertTrue(labels().toString(), labels().contains("Time：2.0s"));
        tool(1);
        tap(w / 4, 150);
        tap(w * 3 / 4, 150);
        assertTrue(labels().toString(), labels().contains("HR: 150bpm"));
        tool(2);
        float depth = activity.deviceController.getSession().frame.depthTable.depths[activity.deviceController.getSession().getDepthIndex()];
        // Turns 40 mm into pixels with the session's current depth spread over the view's full
        // height; with a 400 px view and a depth of 80, that is 200 px.
        float px = 40 * markView.getHeight() / depth;
        tap(w / 2, 50);
        tap(w / 2, 50 + px);
        assertTrue(labels().toString(), labels().contains("Height: 40.00mm"));
    }

    @Test
    public void annotationIsPlacedEditedSavedAndDeleted() {
        start();
        freezeIn(R.id.enhance_mark_view);
        tool(0);
        // A length measure is placed first, so the last step can check that touching it after the
        // label is deleted selects the measure.
        tap(400, 150);
        tap(500, 150);
        click(R.id.button_annote);
        tap(150, 200);
        EditText input = activity.findViewById(R.id.enhance_annote_editext);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("liver");
        // Tapping away from the label commits the typed text and hides the editor.
        tap(600, 500);
        assertEquals(View.INVISIBLE, input.getVisibility());
        AnnotationLabel label = markView.graphics.markers.children.get(0);
        assertEquals("liver", label.getText());
        // A tap 5 px from where the label was placed selects it.
        tap(155, 205);
        assertEquals(label, markView.selectedAnnotation);
        click(R.id.enhance_clean);
        assertEquals(0, markView.graphics.countGraphics(2));
        // a measure touched next is selected, without the deleted label's editor
        float offset = 0.7f * ScanViewer.tenMmPixels;
        tap(400 - offset, 150 - offset);
        assertEquals(markView.graphics.sprites.children.get(0), markView.selectedMeasure);
        assertEquals(View.INVISIBLE, input.getVisibility());
    }

    @Test
    public void biopsyGuideMovesWithThePad() {
        start();
        click(R.id.button_biopsy);
        // Item 0 of the biopsy popup turns the guide on; the looper is idled so the selection's
        // posted work runs before the labels are read.
        shadowOf((ListView) popup().getContentView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView position = activity.findViewById(R.id.enhance_biopsy_position_label);
        TextView angle = activity.findViewById(R.id.enhance_biopsy_angel_label);
        assertEquals(View.VISIBLE, position.getVisibility());
        String before = angle.getText().toString();
        click(R.id.enhance_btn_up);
        click(R.id.enhance_btn_right);
        assertNotEquals(before, angle.getText().toString());
        // One up press and one right press give a position of 1.0 mm and change the angle label's
        // text.
        assertEquals("Position：1.0mm", position.getText().toString());

        click(R.id.button_biopsy);
        shadowOf((ListView) popup().getContentView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 switches the angle label to a radius reading and shows the x position label.
        assertTrue(angle.getText().toString().startsWith("Radius: "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enhance_biopsy_position_x_label).getVisibility());

        // off: the guide, its labels and the pad go
        click(R.id.button_biopsy);
        shadowOf((ListView) popup().getContentView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 sets biopsyType to 0 and hides the labels and the pad.
        assertEquals(0, USBiopsyView.biopsyType);
        assertEquals(View.INVISIBLE, position.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enhance_fivebuttons_layout).getVisibility());
    }
}
