/*
 * Image view for B/M scans that draws a dashed vertical line at a selected column of the current
 * frame and lets the user drag it sideways. showScanData stores the frame and, unless a selection
 * is already held for the same frame, reads the selected column from the ProbeRegistry session and
 * maps a marker point into view coordinates. Every mapping goes through the shared ImageProcessor
 * named "BM_VIEW_DSCOR", so it depends on the data that processor was last loaded with. Touch
 * moves map the finger back into image coordinates, clamp it, write a changed column to the
 * session and redraw. onDraw maps the column's top and bottom rows into the view and strokes the
 * line in a color set by setInteractive.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.render.BMScanData;
import app.render.ImageProcessor;
import app.render.ProbeRegistry;
import app.render.ScanData;
import app.render.SessionState;

public class USBMImageView extends USImageView {

    protected BMScanData frame;
    protected ImageProcessor.Point greenPoint;
    /**
     * -1 means nothing is selected yet, which makes the next showScanData read the index from the
     * session.
     */
    protected int selectedFrameIndex = -1;

    private boolean interactive = false;

    public USBMImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    public USBMImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void showScanData(ScanData data,
                  int mode,
                  boolean ready,
                  boolean revert) {


        // While a column is selected, the first frame and any frame with the same info id just
        // replace the stored frame; the session is not read and the marker is not remapped. A
        // frame with a different id, or a reset selection, takes the full path below.
        if (selectedFrameIndex >= 0 && (frame == null ||
                data.info.id.equals(frame.info.id))) {
            frame = (BMScanData) data;
            super.showScanData(data, mode, ready, revert);
            return;
        }



        SessionState currentSession = ProbeRegistry.getInstance(null).getSession();

        // With no session, the previous index is kept, possibly -1.
        if (currentSession !=null)
            selectedFrameIndex = currentSession.getSelectedIndex();


        // The marker sits at the selected column and half the frame height. load must come
        // first, because the shared "BM_VIEW_DSCOR" processor maps using the last data set.
        ImageProcessor.Point green = new ImageProcessor.Point(selectedFrameIndex, data.info.size.height / 2);

        ImageProcessor processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        processor.load(data);

        green = processor.dataToView(green);

        greenPoint = green;

        frame = (BMScanData) data;

        super.showScanData(data, mode, ready, revert);
    }

    @Override
    public void showBitmap(Bitmap bitmap, float degree, boolean flip, boolean flipFlop) {
        super.showBitmap(bitmap, degree, flip, flipFlop);
    }

    public void installTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                int action = motionEvent.getAction();

                float x = motionEvent.getX();
                // When the image is flipped, y is mirrored so it lines up with the unflipped data
                // mapping.
                float y = flipped ? getHeight()-motionEvent.getY() : motionEvent.getY();

                // Before the first frame there is neither a marker nor a frame to move it on.
                if (frame == null || greenPoint == null) return false;

                if (action == MotionEvent.ACTION_DOWN) {
                    ImageProcessor.Point currentGreenPoint = greenPoint;

                    if (x < (currentGreenPoint.x - 30) ||
                            x > (currentGreenPoint.x + 30) ||
                            y < (currentGreenPoint.y - 30) ||
                            y > (currentGreenPoint.y + 30)) {
                        // hit test result is not used
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {

                    ImageProcessor.Point point = new ImageProcessor.Point(x, y);
                    ImageProcessor processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
                    point = processor.toImagePoint(point);

                    // Rounds x to the nearest column (12.6 → 13) before clamping.
                    point.x = (int) (point.x + 0.5f);

                    // Clamps x to 0..width-1 and y to 10..height-10; for a frame 200 rows high, y
                    // stays within 10..190.
                    if (point.x < 0)
                        point.x = 0;
                    else if (point.x > frame.info.size.width - 1)
                        point.x = frame.info.size.width - 1;

                    if (point.y < 10)
                        point.y = 10;
                    else if (point.y > frame.info.size.height - 10)
                        point.y = frame.info.size.height - 10;

                    // The marker is remapped from the clamped point, so it cannot leave the frame.
                    ImageProcessor.Point greenPoint = processor.dataToView(point);


                    int selectedIndex = (int) point.x;


                    // The session is written only when the column really changes.
                    if (selectedIndex != selectedFrameIndex) {
                        selectedFrameIndex = selectedIndex;
                        SessionState currentSession = ProbeRegistry.getInstance(null).getSession();
                        if (currentSession != null)
                            currentSession.setSelectedIndex(selectedFrameIndex);
                    }
                    USBMImageView.this.greenPoint = greenPoint;
                    invalidate();

                }
                // Returning false lets the view's own touch handling see the event; when the view
                // is clickable, as after setInteractive(1), that handling claims the down event so
                // the later move events keep arriving.
                return false;
            }
        });
    }

    /**
     * Makes the next showScanData take the full path and read the selected index from the session
     * again.
     */
    public void resetSelection() {
        selectedFrameIndex = -1;
    }

    /**
     * Only state 1 enables interaction; any other value disables it.
     */
    protected void setInteractive(int state) {
        if (state == 1) {
            interactive = true;
            setClickable(true);
        } else {
            interactive = false;
            setClickable(false);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (frame != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // Dash pattern of 10 drawn, 10 skipped.
            float intervals[] = new float[]{10.0f, 10.0f};
            paint.setPathEffect(new DashPathEffect(intervals, 0.0f));
            paint.setColor(interactive ? getResources().getColor(R.color.colorGreenDark) : getResources().getColor(R.color.colorYellowDark));
            paint.setStrokeWidth(2.0f);



            ImageProcessor processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
            // The line runs from row 0 to the frame height at the selected column, mapped through
            // the same processor as the marker.
            ImageProcessor.Point start = new ImageProcessor.Point(selectedFrameIndex, 0);
            ImageProcessor.Point end = new ImageProcessor.Point(selectedFrameIndex, frame.info.size.height);
            start = processor.dataToView(start);
            end = processor.dataToView(end);

            Path path = new Path();
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
            canvas.drawPath(path, paint);





        }

    }

    @Override
    protected void setGreenPoint(ImageProcessor.Point point) {
        super.setGreenPoint(point);
    }

}
