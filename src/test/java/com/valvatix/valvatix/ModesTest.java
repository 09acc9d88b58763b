/*
 * Switches the app among its scan modes through the mode popup, then checks which viewer and frame
 * data each mode produces and the labels its controls update. It also checks how drags and
 * multi-finger touches move the colour box, the Doppler line and the B/M line. Single-pointer
 * gestures go through touch and drag; multi-pointer ones are built by fingers and sent to a
 * viewer's root view. olderProbeModes picks a probe through the valvatix.probe system property,
 * and defaultProbe clears it after every test, so the next test starts with the default again.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.render.BMScanData;
import app.render.ColorFrame;
import app.render.ImageProcessor;
import app.render.ProbeFrame;
import app.render.ScanCursor;
import app.render.ScanFrame;

import org.junit.After;
import org.junit.Test;

/** The mode popup, each frame kind's viewer, the Doppler controls and the gestures. */
public class ModesTest extends AppTest {

    @After
    public void defaultProbe() {
        System.clearProperty("valvatix.probe");
    }

    private void mode(int button) {
        click(R.id.button_b_mode);
        // The mode button lives in the popup's content view, so it is found there and clicked
        // directly.
        popup().getContentView().findViewById(button).performClick();
        run(1);
    }

    /** Coloured (not gray) pixels a view draws. */
    private static int colouredPixels(View v) {
        Bitmap b = MediaUtil.captureView(v);
        int n = 0;
        // Samples every second pixel in each direction, so the count is about a quarter of the
        // coloured pixels.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y), r = c >> 16 & 0xff, g = c >> 8 & 0xff, bl = c & 0xff;
                // A pixel counts as coloured when red and green, or green and blue, differ by more
                // than 40; a gray pixel has equal channels and never counts.
                if (Math.abs(r - g) > 40 || Math.abs(g - bl) > 40) n++;
            }
        }
        return n;
    }

    private ModesTest drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // A move to the midpoint before the move to the end gives the view two move events to
        // follow.
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        // Returns this so a caller can chain run after the drag.
        return this;
    }

    /** A touch event of the fingers with these ids, at these x, y pairs. */
    private static MotionEvent fingers(int action, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer i gets id ids[i] and the position xy[2i], xy[2i+1], so xy must hold two
            // floats per id.
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the pointer count is ids.length.
        return MotionEvent.obtain(t, t, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers on the image, the first lifts; once the drag resumes, the box follows the other only. */
    private void boxFollowsTheFingerLeftDown(View root) throws InterruptedException {
        ScanCursor box = (ScanCursor) activity.deviceController.getSession();
        int left = box.getStartLeft();
        float y = root.getHeight() / 2f, first = root.getWidth() / 2f - 100, second = root.getWidth() / 2f + 100;
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[]{0}, first, y));
        // POINTER_DOWN with index 1 shifted in says that the second pointer went down.
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new int[]{0, 1}, first, y, second, y));
        // POINTER_UP with no index bits refers to index 0, so the first finger lifts and only
        // pointer id 1 stays down.
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new int[]{0, 1}, first, y, second, y));
        Thread.sleep(200);
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[]{1}, second + 40, y));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new int[]{1}, second + 40, y));
        ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        // The expected shift is the image-space distance between the remaining finger's two
        // positions, truncated to whole lines.
        int lines = (int) (processor.toImagePoint(new ImageProcessor.Point(second + 40, y)).x
                - processor.toImagePoint(new ImageProcessor.Point(second, y)).x);
        assertTrue(lines > 0);
        // The box's start must move by exactly that many lines.
        assertEquals(left + lines, box.getStartLeft());
    }

    @Test
    public void newerProbeModesAndTheirControls() throws InterruptedException {
        start();
        mode(R.id.button_color);
        assertTrue(activity.currentMode instanceof ColorExViewer);
        assertEquals("Color", text(R.id.color_ex_));
        assertEquals("COLOR", activity.modeSelectButton.getText().toString());
        // More than 100 sampled pixels, about 400 real ones, must be coloured once colour mode
        // shows.
        assertTrue(colouredPixels(activity.findViewById(R.id.color_ex_color_ex_image)) > 100);
        click(R.id.button_color_gaininc);
        click(R.id.button_wf);
        click(R.id.button_prf);
        run(0.3);
        // One press each of gain, WF and PRF, followed by a short run, gives these labels.
        assertEquals("GN: 55", text(R.id.color_ex_gain));
        assertEquals("WF: 200", text(R.id.color_ex_wf));
        assertEquals("PRF: 4.0K", text(R.id.color_ex_prf));

        // dragging moves the colour box on the next frame
        float left = ((ColorFrame) activity.currentFrame.data).metrics.left;
        View root = ColorExViewer.getInstance().getRootView();
        drag(root, root.getWidth() / 2f, root.getHeight() / 2f, root.getWidth() / 2f + 60, root.getHeight() / 2f).run(0.3);
        // After a 60 px drag, the box's left edge on the new frame must have moved by more than 3.
        assertTrue(((ColorFrame) activity.currentFrame.data).metrics.left > left + 3);
        boxFollowsTheFingerLeftDown(root);
        click(R.id.button_move_size);
        assertEquals("Size", activity.moveSizeButton.getText().toString());

        mode(R.id.button_pdi);
        assertEquals("PDI", text(R.id.color_ex_));
        assertTrue(activity.currentFrame.data.isColorExAlt());

        mode(R.id.button_pw);
        assertTrue(activity.currentMode instanceof PwExViewer);
        ProbeFrame pw = (ProbeFrame) activity.currentFrame.data;
        // The spectrum must hold at least 128 × 10 = 1280 values.
        assertTrue(pw.pw.spectrum.length >= 128 * 10);
        click(R.id.button_volume);
        click(R.id.button_angle);
        click(R.id.button_base_line);
        run(0.3);
        assertEquals("Angle: 15", text(R.id.pw_ex_angle));
        assertEquals(3, PwExViewer.getInstance().getBaseLineIndex());
        assertEquals("Volume: 10mm", text(R.id.pw_ex_volume));
        // dragging the Doppler line moves the sample volume to another scan line
        int line = pw.pw.line;
        View lineView = activity.findViewById(R.id.pw_ex_lineimage);
        drag(lineView, lineView.getWidth() / 2f, lineView.getHeight() / 3f, lineView.getWidth() / 2f + 40, lineView.getHeight() / 3f).run(0.3);
        // A 40 px drag to the right along the line image must raise the PW line index.
        assertTrue(((ProbeFrame) activity.currentFrame.data).pw.line > line);

        click(R.id.button_mode_sel);
        run(0.5);
        assertTrue(activity.currentMode instanceof EnhanceViewer);
    }

    @Test
    public void olderProbeModes() throws InterruptedException {
        // Set before start so that start uses this probe; defaultProbe clears it afterwards.
        System.setProperty("valvatix.probe", "SL-1");
        start();
        assertTrue(activity.currentMode instanceof ScanViewer);
        assertEquals("D: 40mm", text(R.id.general_zoomlabel));
        mode(R.id.button_color);
        assertTrue(activity.currentMode instanceof ColorViewer);
        assertEquals("Color", text(R.id.color_));
        boxFollowsTheFingerLeftDown(ColorViewer.getInstance().getRootView());
        click(R.id.button_steer);
        run(0.3);
        assertEquals("Steer: 7", text(R.id.color_steer));
        mode(R.id.button_pdi);
        assertTrue(activity.currentFrame.data.isColorAlt());
        assertEquals("PDI", text(R.id.color_));
        mode(R.id.button_pw);
        assertTrue(activity.currentMode instanceof PwViewer);
        assertNotNull(((ScanFrame) activity.currentFrame.data).pw.samples);
        assertEquals("PW", activity.modeSelectButton.getText().toString());
    }

    @Test
    public void bmTraceGrowsAndItsLineFollowsADrag() {
        launch();
        run(0.1);
        // touching the B/M image before it has shown a frame does nothing
        View record = RecordViewer.getInstance().getRootView().findViewById(R.id.record_image);
        drag(record, 100, 100, 150, 100).run(2);
        mode(R.id.button_b_m);
        assertTrue(activity.currentMode instanceof RecordViewer);
        long[] first = dates();
        run(1);
        // count multiplies by four, so after one more second at least 13 more sampled points need
        // a date: 4 × n2 > 4 × n1 + 50 means n2 − n1 > 12.5.
        assertTrue(count(dates()) > count(first) + 50);
        USBMImageView image = activity.findViewById(R.id.record_image);
        int before = activity.deviceController.getSession().getSelectedIndex();
        drag(image, image.getWidth() / 2f, image.getHeight() / 2f, image.getWidth() / 2f + 50, image.getHeight() / 2f);
        // A 50 px drag to the right must raise the session's selected index.
        assertTrue(activity.deviceController.getSession().getSelectedIndex() > before);
    }

    private long[] dates() {
        BMScanData data = (BMScanData) activity.currentFrame.data;
        long[] times = new long[101];
        // Stores 1 where the sweep has a date at point p and 0 where dateAt gives null, for points
        // 0 to 100.
        for (int p = 0; p <= 100; p++) times[p] = data.sweep.dates.dateAt(p) == null ? 0 : 1;
        return times;
    }

    private static int count(long[] times) {
        int n = 0;
        for (long t : times) n += t;
        return n * 4;
    }

    @Test
    public void verticalSwipeWhileScanningStepsTheDepth() {
        start();
        View root = EnhanceViewer.getInstance().getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300, 400, 0);
        // The gesture moves 300 px upward in 40 ms, from y 500 to y 200.
        MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 200, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(move);
        root.dispatchTouchEvent(up);
        run(0.3);
        // The depth label must no longer read D: 160mm after the swipe.
        assertNotEquals("D: 160mm", text(R.id.enhance_zoomlabel));
    }
}
