/*
 * Shows B/M-mode frames. bind renders the B image through the shared "BM_VIEW_DSCOR" processor,
 * puts the frame's sweep bitmap below it and fills the time, gain and depth labels. addMark starts
 * a measure and installs a touch listener on the mark view; the listener feeds each tap to the
 * measure being placed and, once that measure is done, selects the tapped one instead. One
 * instance is shared through getInstance. attach must run before bind or the mark methods, because
 * they use the views it finds.
 */
package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.render.BMScanData;
import app.render.ImageProcessor;
import app.render.ScanData;
import app.render.image.LineAlphabarImage;

import java.text.SimpleDateFormat;

/**
 * Viewer for B/M frames: the B image with the M line above, the M-mode sweep below. While live the
 * M line can be dragged to another scan line. The time, heart-rate and height measures are placed
 * on the sweep.
 */
public class RecordViewer extends BaseViewer {
    private static RecordViewer instance;

    /** The sweep on display; the time and heart-rate measures read its dates. */
    public LineAlphabarImage currentImage;
    ImageView sweepView;
    USMarkView markView;
    TextView timeLabel;
    TextView gainLabel;
    TextView zoomLabel;
    float depth;

    public static synchronized RecordViewer getInstance() {
        if (instance == null) instance = new RecordViewer();
        return instance;
    }

    @Override
    public void attach(Activity activity) {
        super.attach(activity);
        rootView = activity.getLayoutInflater().inflate(R.layout.record_viewer, null);
        imageView = (USImageView) rootView.findViewById(R.id.record_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.record_scale);
        sweepView = (ImageView) rootView.findViewById(R.id.record_sweep);
        markView = (USMarkView) rootView.findViewById(R.id.record_mark_view);
        timeLabel = (TextView) rootView.findViewById(R.id.record_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.record_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.record_zoomlabel);
        liveLabel = (TextView) rootView.findViewById(R.id.record_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.record_count_label);
        patientView = (LinearLayout) rootView.findViewById(R.id.record_patient_view);
        infoView = (LinearLayout) rootView.findViewById(R.id.record_information);
        ((USBMImageView) imageView).installTouchListener();
    }

    @Override
    public void bind(ScanData data) {
        processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        // If the processor cannot be prepared for the view's current size, the frame is skipped;
        // the sweep, labels and depth keep the previous frame's values.
        if (!processor.prepare(imageView.getWidth(), imageView.getHeight())) return;
        BMScanData frame = (BMScanData) data;
        // Mode 2 makes showScanData use the same B/M processor prepared above.
        imageView.showScanData(frame, 2, ready, shown);
        scaleView.setScale(processor.getScale());
        scaleView.setRevert(shown);
        currentImage = frame.sweep;
        sweepView.setImageBitmap(frame.sweep.bitmap);
        // depth (mm) is kept for addMark, which scales new measures by it.
        depth = data.imageFrame.depthTable.depths[data.depthIndex];
        // SimpleDateFormat without a locale or zone argument formats in the device's default
        // locale and time zone.
        timeLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data.time));
        gainLabel.setText("GN: " + data.gain + "dB");
        zoomLabel.setText("D: " + (int) depth + "mm");
    }

    /** Shows a frame's marks; their result panel sits at the right of the sweep. */
    public void applySettings(GraphicGroup graphics) {
        float density = MyApplication.getDensity();
        // Worked: at density 2 on a 1000 px wide mark view, the arguments are 640, 0, 360 and 60.
        ItemGroup.setSharedBounds(new Sprite.Bounds(markView.getWidth() - 180 * density, 0, 180 * density, 30 * density));
        markView.setGraphics(graphics);
    }

    /** Starts a measure on the sweep; each touch places one of its markers. */
    @SuppressLint("ClickableViewAccessibility")
    public void addMark(MarkItem item) {
        // Nothing happens when no marks are shown or another measure is still being placed.
        if (markView.graphics == null || markView.creatingMeasure != null) return;
        // countGraphics(1) counts type-1 items, the type the touch listener treats as measures; a
        // fifth is refused with a toast.
        if (markView.graphics.countGraphics(1) >= 4) {
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
            return;
        }
        markView.graphics.clear();
        markView.graphics.addGraphic(item);
        Sprite sprite = (Sprite) item;
        markView.creatingMeasure = sprite;
        // The sweep's rows span the depth, so its vertical scale is depth over height (mm per pixel).
        sprite.setScaleX(depth / markView.getHeight());
        sprite.setImages(markView.getMarkBitmap(sprite.getIndex(), false), markView.getMarkBitmap(sprite.getIndex(), true));
        markView.setClickable(true);
        // This replaces any earlier listener, and the same listener handles every later tap,
        // including those after the measure is placed.
        markView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the first touch of a gesture counts, so a drag places a single marker.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
                ImageProcessor.Point point = new ImageProcessor.Point(event.getX(), event.getY());
                if (markView.creatingMeasure != null) {
                    markView.creatingMeasure.onTouch(point);
                    // Once the measure reports isMovable, creation ends and later taps go to the
                    // selection branch.
                    if (markView.creatingMeasure.isMovable()) markView.creatingMeasure = null;
                } else {
                    markView.graphics.clear();
                    MarkItem hit = markView.graphics.findGraphic(point);
                    // Only type-1 items become the selected measure; a miss or an item of another
                    // type leaves nothing selected.
                    markView.selectedMeasure = hit != null && hit.getType() == 1 ? (Sprite) hit : null;
                }
                markView.invalidate();
                return false;
            }
        });
        markView.invalidate();
    }

    /** Deletes every mark of the frame on display. */
    public void clearMarks() {
        if (markView.graphics == null) return;
        markView.graphics.clearAll();
        markView.creatingMeasure = null;
        markView.invalidate();
    }

    /** Drops the selection in the marks shown; the marks themselves stay. */
    public void clear() {
        if (markView.graphics != null) markView.graphics.clear();
    }

    /** Forgets the M line, so the next frame takes it from the session again. */
    public void release() {
        if (imageView != null) ((USBMImageView) imageView).resetSelection();
    }

    /** Live (1) lets the M line be dragged. */
    @Override
    public void setModeLabel(int mode) {
        super.setModeLabel(mode);
        ((USBMImageView) imageView).setInteractive(mode == 1 ? 1 : 0);
    }

    @Override
    protected void setInfoVisible(boolean visible) {
        // Hidden info fades the labels to alpha 0; the labels are not removed.
        setTextAlpha(visible ? 10 : 0);
    }

    /** Alpha step 0..10 of the labels. */
    protected void setTextAlpha(int t) {
        // Worked: step 5 gives alpha 255*5/10 = 127 by integer division, and step 10 gives 255,
        // both on the same fixed RGB.
        int color = Color.argb(255 * t / 10, 245, 245, 220);
        timeLabel.setTextColor(color);
        gainLabel.setTextColor(color);
        zoomLabel.setTextColor(color);
    }
}
