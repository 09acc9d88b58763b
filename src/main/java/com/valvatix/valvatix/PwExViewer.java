/*
 * Fills the labels, gray bar, motion trace and line image from each ProbeFrame passed to bind,
 * after attach has inflated the layout and found every view. addMark adds one measure or
 * annotation at a time to the mark view. It also installs a touch listener that places, selects
 * and moves marks, offsetting the finger by 7 mm and accepting touches only in a lower band of the
 * view. A second listener on the line image drags the registry's current cursor in scan
 * coordinates. Label fades run on a FadeThread, which posts alpha steps to uiHandler2.
 */
package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.render.CursorItem;
import app.render.ImageFrame;
import app.render.ImageProcessor;
import app.render.LinearProbe;
import app.render.ProbeFrame;
import app.render.ProbeRegistry;
import app.render.ScanData;
import app.render.ScanProbe;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pulsed-wave viewer with a motion trace and a line view. One shared instance comes from
 * getInstance.
 */
public class PwExViewer extends PwViewer {
    protected static PwExViewer instance = null;

    private float tenMmPixels;
    protected PwExViewer() {}

    /**
     * Synchronized, so two threads can't each create an instance. Building the instance also
     * creates both handlers, so the first call decides which thread their messages run on.
     */
    public static synchronized PwExViewer getInstance() {
        if (instance == null) {
            instance = new PwExViewer();
        }
        return instance;
    }
    ProbeFrame frame;

    USPWExMotionView motionImage;
    USPWExLineView lineImage;
    ImageFrame echoData;
    TextView miLabel5, prfLabel;

    /**
     * attach must run before bind or any other method, since they all use the views found here.
     * bindLineTouch needs lineImage, so the lookups come first.
     */
    @Override
    public void attach(Activity activity) {
        this.activity = activity;
        rootView = activity.getLayoutInflater().inflate(R.layout.pw_ex_viewer, null);
        scaleView = rootView.findViewById(R.id.pw_ex_scale);
        imageView = rootView.findViewById(R.id.pw_ex_image);
        grayBars = rootView.findViewById(R.id.pw_ex_grayBars);
        motionImage = rootView.findViewById(R.id.pw_ex_motion_image);
        lineImage = rootView.findViewById(R.id.pw_ex_lineimage);
        miLabel5 = rootView.findViewById(R.id.pw_ex_mi_label);
        timeLabel = rootView.findViewById(R.id.pw_ex_timelabel);
        gainLabel = rootView.findViewById(R.id.pw_ex_gainlabel);
        zoomLabel = rootView.findViewById(R.id.pw_ex_zoomlabel);
        patientView = rootView.findViewById(R.id.pw_ex_patient_view);
        enhLabel = rootView.findViewById(R.id.pw_ex_enhance_enh);
        drLabel = rootView.findViewById(R.id.pw_ex_enhance_dr);
        fLabel = rootView.findViewById(R.id.pw_ex_enhance_f);
        pwLabel = rootView.findViewById(R.id.pw_ex_pwlabel);
        pwGainLabel = rootView.findViewById(R.id.pw_ex_pwgainlabel);
        steerLabel = rootView.findViewById(R.id.pw_ex_steer);
        volumeLabel = rootView.findViewById(R.id.pw_ex_volume);
        angleLabel = rootView.findViewById(R.id.pw_ex_angle);
        liveLabel = rootView.findViewById(R.id.pw_ex_livelabel);
        countLabel = rootView.findViewById(R.id.pw_ex_countlabel);
        prfLabel = rootView.findViewById(R.id.pw_ex_prf);
        infoView = rootView.findViewById(R.id.pw_ex_information);
        markView = rootView.findViewById(R.id.pw_ex_measure);
        fiveButtonsLayout = rootView.findViewById(R.id.pw_ex_fivebuttons_layout);
        upButton = rootView.findViewById(R.id.pw_ex_btn_up);
        leftButton = rootView.findViewById(R.id.pw_ex_btn_left);
        sureButton = rootView.findViewById(R.id.pw_ex_btn_sure);
        rightButton = rootView.findViewById(R.id.pw_ex_btn_right);
        downButton = rootView.findViewById(R.id.pw_ex_btn_down);
        outLeftButton = rootView.findViewById(R.id.pw_ex_btn_out_left);
        outRightButton = rootView.findViewById(R.id.pw_ex_btn_out_right);
        cleanButton = rootView.findViewById(R.id.pw_ex_clean);
        // Ten millimetres in pixels. Touch handling shifts points by 0.7 of it,
        // which is 7 mm.
        tenMmPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, activity.getResources().getDisplayMetrics());
        bindLineTouch();
        bindButtons();
    }

    @Override
    public void bind(ScanData data) {
        // If the processor can't prepare for the image view's current size, bind returns without
        // changing any view.
        processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        if (!processor.prepare(imageView.getWidth(), imageView.getHeight()))
            return;

        echoData = data.imageFrame;
        // data must be a ProbeFrame, and its imageFrame must be a LinearProbe further down, or the
        // casts throw ClassCastException.
        ProbeFrame pb = (ProbeFrame) data;
        frame = pb;

        prepareScale(data);

        imageView.showScanData(data, 2, ready, false);

        Bitmap bmp = processor.getGrayBar(echoData);
        float src_height = bmp.getHeight();
        float srcWidth = bmp.getWidth();

        // The gray bar is rescaled to fill its view only once layout has given the view a size.
        // For example, a 16 x 256 bar in a 32 x 512 view gets scale 2 on both axes. Until then the
        // previous bitmap stays.
        float desH = grayBars.getHeight();
        float desW = grayBars.getWidth();
        if (desH > 0 && desW > 0) {
            float scaleW = desW / srcWidth;
            float scaleH = desH / src_height;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleW, scaleH);

            Bitmap changeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                    matrix, true);
            grayBars.setImageBitmap(changeBmp);
        }

        float[] f = new float[1];
        // A single scale mark, the Doppler scale picked by pw.scaleIndex.
        f[0] = ((LinearProbe) data.imageFrame).doppler.scales[pb.pw.scaleIndex];
        scaleView.setMarks(f, 0xFF009966);

        SimpleDateFormat StrToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A frame without a time shows the current time instead.
        if (data.time != null)
            timeLabel.setText(StrToDate.format(data.time));
        else
            timeLabel.setText(StrToDate.format(new Date()));

        gainLabel.setText("GN: " + data.gain);

        zoomLabel.setText("D: " + data.imageFrame.depthTable.depths[data.depthIndex]);

        enhLabel.setText("ENH: " + frame.enhance);
        drLabel.setText("DR: " + frame.dynamicRange);

        if (miLabel5 != null) {
            ImageFrame.ScanMetrics idx = pb.imageFrame.getMetrics(4, pb.harmonic);
            miLabel5.setText(activity.getResources().getString(R.string.mi) + idx.mi + "  " + activity.getResources().getString(R.string.tis) + idx.tis);
        }

        ScanProbe probe = (LinearProbe) frame.imageFrame;
        // Harmonic frames use the harmonic frequency and prefix it with H, so 5.0 shows as F: H5.0
        // MHz.
        float freq = frame.harmonic ? probe.probeFreq.harmonic : probe.probeFreq.fundamental;
        fLabel.setText("F: " + (frame.harmonic ? "H" : "") + freq + " MHz");

        pwGainLabel.setText("GN: " + pb.pw.gain);
        steerLabel.setText("Steer: " + pb.pw.steer);
        // Suppose gateSize is 80 and the sample rate for the depth index is 40,000,000. Then depth
        // is 0.000002, l_s is 0.00156, and 1.56 + 0.5 truncates to 2. Adding 0.5 before the int
        // cast rounds halves up for positive values.
        float depth = pb.pw.gateSize / pb.imageFrame.depthTable.getSampleRate(data.depthIndex);
        float l_s = depth * 1560f / 2.0f;
        int m_s = (int)((double)(l_s * 1000f) + 0.5);
        DecimalFormat df = new DecimalFormat("##0.0");
        volumeLabel.setText("Volume: " + m_s + "mm");
        angleLabel.setText("Angle: " + pb.pw.angle);
        // prf is divided by 1000, so 4000 shows as PRF: 4.0K.
        float Prf = pb.pw.prf / 1000.0f;
        prfLabel.setText("PRF: " + Prf + "K");

        lineImage.update(pb, true);
        motionImage.update(pb, true);
    }

    @Override
    protected void setInfoVisible(boolean visible) {
        super.setInfoVisible(visible);
        // Shown fades the labels in; hidden fades them out.
        startFade(visible);
    }

    /**
     * Live mode makes the line image clickable, so cursor drags keep receiving move events, and
     * stops the mark view from taking touches. Freeze mode turns the line image off and leaves the
     * mark view's clickable state to addMark and its listener.
     */
    @Override
    public void setModeLabel(int mode) {
        if (mode == 1) {
            String s = rootView.getResources().getString(R.string.live);
            liveLabel.setText(s);
            markView.setClickable(false);

            lineImage.setClickable(true);
        } else {
            String s = rootView.getResources().getString(R.string.freeze);
            liveLabel.setText(s);
            lineImage.setClickable(false);
        }
    }

    /**
     * No new mark is accepted while an annotation or measure is still being created, nor a fifth
     * measure. Otherwise item is added and becomes the mark being created. For a measure, the
     * sprite's scales come from the current frame and the motion view, so bind must have set frame
     * first. Each call replaces the mark view's touch listener with a new one.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void addMark(final MarkItem item) {
        if (markView == null)
            return;

        if (markView.creatingAnnotation != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }

        if (markView.selectedAnnotation != null) {
        }

        if (markView.creatingMeasure != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }
        // A fifth measure is refused, as in the other viewers.
        if (item.getType() == 1 && markView.graphics.countGraphics(1) >= 4) {
            Log.d("TTT", "Too much Measuring.");
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getType() == 1)
            if (markView.graphics.hasHighlight && ((Sprite) item).isHighlight()) {
                if (markView.graphics.getHighlightSprite() != null) {
                    markView.graphics.removeGraphic(markView.graphics.getHighlightSprite());
                    markView.graphics.hasHighlight = false;
                }
            }

        markView.graphics.clear();
        markView.graphics.addGraphic(item);

        if (item.getType() == 1) {
            markView.creatingMeasure = (Sprite) item;
            // setScaleX gets dop divided by half the motion view's height. With prf 4000,
            // frequency 5 and angle 0, c is 5,000,000 and dop is 4000 * 154000 / 20,000,000 =
            // 30.8. A 400-pixel view halves to 200 by integer division, which gives 0.154.
            float prf = frame.pw.prf;
            float c = frame.pw.frequency * 1000000.0f;
            float dop = prf * 154000.0f / (c * 4.0f * (float) Math.cos((float) (frame.pw.angle / 180.0f * Math.PI)));
            float scaleX = dop / (motionImage.getHeight() / 2) ;
            markView.creatingMeasure.setScaleX(scaleX);

            // setScaleY gets the width left after MARGIN divided by (spectrum.length / BINS) /
            // lineRate. If that ratio is 256 and lineRate is 128, the divisor is 2, so 560 pixels
            // give 280.
            float scaleY = (float) (motionImage.getWidth() - USPWMotionView.MARGIN) / ((float) (frame.pw.spectrum.length / USPWMotionView.BINS) / frame.pw.lineRate);
            markView.creatingMeasure.setScaleY(scaleY);

            markView.creatingMeasure.setBaseLineIndex(motionImage.getBaseLineIndex());

            markView.creatingMeasure.setVisible(enabled);

            Bitmap bo, bn;
            // A highlight measure uses mark bitmap 4 for both states. Other measures use their own
            // index, first unselected, then selected.
            if (markView.creatingMeasure.isHighlight()) {
                bo = markView.getMarkBitmap(4, false);
                bn = markView.getMarkBitmap(4, false);
            } else {
                bo = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), false);
                bn = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), true);
            }
            markView.creatingMeasure.setImages(bo, bn);
            markView.selectedMeasure = null;
        } else if (item.getType() == 2) {
            markView.creatingAnnotation = (AnnotationLabel)item;
            markView.creatingAnnotation.select();
            markView.selectedAnnotation = null;
        }

        markView.invalidate();

        // Clickable, so the listener keeps getting the rest of each gesture. The listener clears
        // this when a touch leaves nothing selected and nothing being created.
        markView.setClickable(true);

        // The listener always returns false, so the view's own touch handling runs afterwards and
        // keeps the rest of a gesture only while the view is clickable. Clearing clickable during
        // a down event therefore passes that touch on to other views.
        markView.setOnTouchListener(new View.OnTouchListener() {
            private boolean touchDown;
            protected boolean handleTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                ImageProcessor.Point repair_p_ori = new ImageProcessor.Point(x, y);
                // repair_p is the touch moved 7 mm up and left, used to place and pick points of
                // normal measures. repair_p_ori is the raw touch, used for highlight measures and
                // for picking when nothing is being created.
                ImageProcessor.Point repair_p = new ImageProcessor.Point((float) (x - tenMmPixels * 0.7), (float) (y - tenMmPixels * 0.7));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDown = true;
                        float y0 = event.getY();

                        // A measure still being placed takes the touch. A normal measure only
                        // takes touches in the band from 60% of the root height plus 7 mm up to
                        // the full height plus 7 mm. With a height of 1000 and tenMmPixels of 60,
                        // that band is 642 to 1042.
                        if (markView.creatingMeasure != null && !markView.creatingMeasure.isMovable()) {
                            if (markView.creatingMeasure.isHighlight()) {
                                markView.creatingMeasure.onTouch(repair_p_ori);
                            } else if (event.getY() > (rootView.getHeight() * 0.6f + tenMmPixels * 0.7f) &&
                                    event.getY() < rootView.getHeight() + tenMmPixels * 0.7f) {
                                markView.creatingMeasure.onTouch(repair_p);
                                markView.invalidate();

                                // Once onTouch has made the measure movable, its creation is
                                // finished, and addMark will accept new marks again.
                                if (markView.creatingMeasure.isMovable()) {
                                    markView.creatingMeasure = null;
                                }

                                MarkItem ma = markView.graphics.findGraphic(repair_p);
                                if (ma != null) {
                                    if (ma.getType() == 1) {
                                        markView.selectedMeasure = (Sprite) ma;
                                    }
                                }
                            }
                        } else {
                            // With nothing being created, a touch picks the measure under the raw
                            // point, or clears the selection if there is none.
                            markView.graphics.clear();
                            markView.selectedMeasure = null;
                            MarkItem ma = markView.graphics.findGraphic(repair_p_ori);
                            if (ma == null) {
                                markView.selectedMeasure = null;
                            } else if (ma.getType() == 1) {
                                markView.selectedMeasure = (Sprite) ma;
                            }
                        }

                        // The clean button goes near the top right of a selected measure's bounds,
                        // 40 px in from the right and 10 px down. With no selection it is hidden.
                        // A measure that is found but not selected leaves the button as it was.
                        if (markView.selectedMeasure != null) {
                            if (markView.selectedMeasure.isSelected()) {
                                cleanButton.setX(markView.selectedMeasure.getBounds().left + markView.selectedMeasure.getBounds().width - 40);
                                cleanButton.setY(markView.selectedMeasure.getBounds().top + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }

                        } else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }
                        markView.invalidate();

                        // With nothing selected, the arrow buttons hide and the view stops taking
                        // touches, except while a measure is being created. A highlight measure
                        // stays clickable until its area is closed. A normal one returns at once
                        // and leaves clickable unchanged.
                        if (markView.selectedMeasure == null) {
                            setButtonsVisible(false);
                            if (markView.creatingMeasure != null) {
                                if (markView.creatingMeasure.isHighlight()) {
                                    if (((FreehandAreaTool) markView.creatingMeasure).isClosed()) {
                                        markView.setClickable(false);
                                    }
                                } else {
                                    return false;
                                }
                            } else {
                                markView.setClickable(false);
                            }
                        } else {
                            markView.setClickable(true);
                            if (markView.selectedMeasure.getIcon() != null) {
                                setButtonsVisible(true);
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Only a selected measure with an icon is dragged, and its icon follows
                        // the touch 7 mm up and left. Moves are ignored if they fall outside the
                        // band or within 10 px of its bottom, or if x is at or below 7 mm plus 20
                        // px or at or beyond the root width.
                        if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null) {
                            touchDown = false;
                            if ((event.getY() > (rootView.getHeight() * 0.6f + tenMmPixels * 0.7f)) &&
                                    (event.getY() < (rootView.getHeight() + tenMmPixels * 0.7f - (float) 10)) &&
                                    (event.getX() > 0.0f + tenMmPixels * 0.7f + (float) 20) &&
                                    (event.getX() < rootView.getWidth())){
                                markView.selectedMeasure.getIcon().x = (float) (event.getX() - tenMmPixels * 0.7);
                                markView.selectedMeasure.getIcon().y = (float) (event.getY() - tenMmPixels * 0.7);
                                markView.invalidate();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // An up event outside the band changes nothing. Inside the band, a
                        // highlight measure being created gets the raw end point and is closed as
                        // a FreehandAreaTool, which it must be. It then stops being the measure in
                        // creation.
                        if ((event.getY() < (rootView.getHeight() * 0.6f + tenMmPixels * 0.7f)) ||
                                (event.getY() > rootView.getHeight() + tenMmPixels * 0.7f)) {
                            break;
                        }

                        if (markView.creatingMeasure != null && markView.creatingMeasure.isHighlight()) {
                            float xx = event.getX();
                            float yy = event.getY();
                            ImageProcessor.Point p = new ImageProcessor.Point(xx, yy);

                            markView.creatingMeasure.onTouch(p);

                            ((FreehandAreaTool) markView.creatingMeasure).close();
                            markView.creatingMeasure = null;
                        }
                        break;
                    }
                }
                return false;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    /**
     * Both base-line accessors go straight to the motion view.
     */
    @Override
    public int getBaseLineIndex() {
        return motionImage.getBaseLineIndex();
    }

    /**
     * Each call cancels the running fade before starting a new one in the requested direction, so
     * only the newest fade keeps posting. Steps the old fade has already posted still run.
     */
    @Override
    protected void startFade(boolean up) {
        if (up) {
            if (fadeThread2 != null) {
                fadeThread2.cancel();
            }

            fadeThread2 = new PwExViewer.FadeThread();
            fadeThread2.setFadeIn(true);
        } else {
            if (fadeThread2 != null) {
                fadeThread2.cancel();
            }

            fadeThread2 = new PwExViewer.FadeThread();
            fadeThread2.setFadeIn(false);
        }

        fadeThread2.start();
    }

    // Posts ten alpha steps, 100 ms apart, to the UI handler.
    protected class FadeThread extends Thread {
        boolean fadeIn = false;

        public void cancel() {
            this.running = false;
        }

        public void setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
        }

        volatile boolean running = true;

        @Override
        public void run() {
            final int limit = 10;
            // A fade in posts alphas 1 to 10, and a fade out posts 9 down to 0. cancel stops the
            // loop after the current sleep. An interrupted sleep is logged, and the step still
            // posts.
            for (int i = 0; i < limit && running; i++) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!running) break;

                Message msg = new Message();
                msg.what = 20004;
                int alpha = i + 1;
                if (!fadeIn) alpha = limit - (i + 1);
                // The alpha is sent as a boxed Integer, which handleMessage unboxes.
                msg.obj = alpha;
                uiHandler2.sendMessage(msg);
            }
        }
    }

    protected FadeThread fadeThread2 = null;

    /**
     * Messages run on the thread that created the viewer, which must have a Looper. Because
     * setTextAlpha changes views, that thread has to be the main thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler uiHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 20004) {
                setTextAlpha((Integer) msg.obj);
            }
        }
    };

    /**
     * Drags the registry's current cursor with the finger. Touches are ignored when the registry
     * has a session that is not active, or when there is no current item, which must be a
     * CursorItem. Because onTouch returns false, move events keep coming only while lineImage is
     * clickable, and setModeLabel turns that off outside live mode.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void bindLineTouch() {
        lineImage.setClickable(true);
        lineImage.setOnTouchListener(new View.OnTouchListener() {
            private float touchStartX;
            private float touchStartY;
            protected int startCursorX;
            protected int startCursorY;
            protected int viewIndex;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                ProbeRegistry r = ProbeRegistry.getInstance(null);
                if ( r.getSession() != null && !r.getSession().isActive() ) return ret;
                CursorItem item = (CursorItem) r.getCurrentItem();
                if ( item == null ) return ret;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startCursorX = item.getCursorX();
                        startCursorY = item.getCursorY();
                        item.beginDrag();

                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xx = event.getX();
                        float yy = event.getY();
                        ImageProcessor p = ImageProcessor.getInstance("BM_VIEW_DSCOR");

                        // Each move is measured from the down point rather than from the last
                        // move, in scan coordinates, and truncated toward zero. A start at scan
                        // (10.0, 20.0) and a touch at (13.7, 18.6) give offsets 3 and -1, which
                        // are added to the cursor position saved at the down event.
                        ImageProcessor.Point pt1 = p.toScan(new ImageProcessor.Point(touchStartX, touchStartY), viewIndex);
                        ImageProcessor.Point pt2 = p.toScan(new ImageProcessor.Point(xx, yy), viewIndex);
                        int offsetX = (int)(pt2.x - pt1.x);
                        int offsety = (int)(pt2.y - pt1.y);

                        item.setCursorX(startCursorX+offsetX);
                        item.setCursorY(startCursorY+offsety);

                        break;
                }
                return ret;
            }
        });
    }

    @Override
    public void setBaseLineIndex(int i) {
        motionImage.setBaseLineIndex(i);
    }

    @Override
    protected void setTextAlpha(int alpha) {
        super.setTextAlpha(alpha);
        // Maps alpha 0 to 10 onto 0 to 255 with integer math: 10 gives 255 and 5 gives 127.
        int color = alpha * 255 / 10;
        if (miLabel5 != null)
            miLabel5.setTextColor(Color.argb((int)color, 245, 245, 220));
        prfLabel.setTextColor(Color.argb((int)color, 245, 245, 220));
    }
    /**
     * The five buttons and the count label take turns being shown. Hiding the buttons also hides
     * the two outer buttons, while showing them leaves the outer buttons as they were.
     */
    @Override
    protected void setButtonsVisible(boolean visible) {
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

}
