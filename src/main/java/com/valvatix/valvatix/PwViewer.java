/*
 * Shows one PW frame at a time and manages the measurement marks drawn over it. attach inflates
 * the layout and looks up every view, so it must run before any other method. bind then fills the
 * image, gray bar, scale, labels and the line and motion views from each ScanData, and keeps that
 * frame for addMark. Touches on markView and the arrow buttons create, select and nudge marks. A
 * drag on the line view pans the viewport, and FadeThread steps the overlay text alpha through
 * uiHandler.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.render.ImageFrame;
import app.render.ImageProcessor;
import app.render.ProbeRegistry;
import app.render.ScanBuffer;
import app.render.ScanData;
import app.render.ScanFrame;
import app.render.ViewportSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * One shared instance comes from getInstance. The view fields stay null until attach has run.
 */
public class PwViewer extends BaseViewer implements View.OnClickListener {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    protected static PwViewer sInstance;
    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * PwViewer. FadeThread posts here so that setTextAlpha touches the views on that thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message code 20004 is handled. Its obj is the fade step from FadeThread, an
            // Integer from 0 to 10.
            if (msg.what == 20004) {
                Integer alpha = (Integer) msg.obj;
                setTextAlpha(alpha.intValue());
            }
        }
    };
    TextView miLabel;
    TextView timeLabel;
    TextView gainLabel;
    TextView zoomLabel;
    TextView enhLabel;
    TextView drLabel;
    TextView fLabel;
    TextView pwLabel;
    TextView pwGainLabel;
    TextView steerLabel;
    TextView volumeLabel;
    TextView angleLabel;
    USMarkView markView;
    RelativeLayout fiveButtonsLayout;
    USButton upButton;
    USButton leftButton;
    ImageButton sureButton;
    USButton rightButton;
    USButton downButton;
    USButton outLeftButton;
    USButton outRightButton;
    ImageButton cleanButton;
    private USPWMotionView motionView;
    private USPWLineView lineView;
    private ImageFrame currentPacket;
    private ScanFrame currentFrame;
    /**
     * 10 mm converted to pixels in attach. The touch code uses 0.7 of it (7 mm) as the offset
     * between the finger and the mark point. At about 254 px per inch this is 100 px, so the
     * offset is 70 px.
     */
    protected float dimensionPx;
    protected FadeThread fadeThread = null;
    /**
     * Set true on ACTION_DOWN and false once a drag starts moving an icon.
     */
    private boolean touchActive;
    /**
     * Protected so that instances come from getInstance.
     */
    protected PwViewer() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public synchronized static PwViewer getInstance() {
        if(sInstance == null)
            sInstance = new PwViewer();

        return sInstance;
    }

    @Override
    public void attach(Activity activity) {
        super.activity = activity;
        // Inflated without a parent. All lookups below search this tree.
        rootView = activity.getLayoutInflater().inflate(R.layout.pw_viewer, null);
        scaleView = rootView.findViewById(R.id.pw_scale);
        imageView = rootView.findViewById(R.id.pw_image);
        grayBars = rootView.findViewById(R.id.pw_grayBars);
        motionView = rootView.findViewById(R.id.pw_motion_image);
        lineView = rootView.findViewById(R.id.pw_lineimage);
        miLabel = rootView.findViewById(R.id.pw_mi_label);
        timeLabel = rootView.findViewById(R.id.pw_timelabel);
        gainLabel = rootView.findViewById(R.id.pw_gainlabel);
        zoomLabel = rootView.findViewById(R.id.pw_zoomlabel);
        patientView = rootView.findViewById(R.id.pw_patient_view);
        enhLabel = rootView.findViewById(R.id.pw_enhance_enh);
        drLabel = rootView.findViewById(R.id.pw_enhance_dr);
        fLabel = rootView.findViewById(R.id.pw_enhance_f);
        pwLabel = rootView.findViewById(R.id.pw_pwlabel);
        pwGainLabel = rootView.findViewById(R.id.pw_pwgainlabel);
        steerLabel = rootView.findViewById(R.id.pw_steer);
        volumeLabel = rootView.findViewById(R.id.pw_volume);
        angleLabel = rootView.findViewById(R.id.pw_angle);
        liveLabel = rootView.findViewById(R.id.pw_livelabel);
        countLabel = rootView.findViewById(R.id.pw_countlabel);
        infoView = rootView.findViewById(R.id.pw_information);
        markView = rootView.findViewById(R.id.pw_measure);
        fiveButtonsLayout = rootView.findViewById(R.id.pw_fivebuttons_layout);
        upButton = rootView.findViewById(R.id.pw_btn_up);
        leftButton = rootView.findViewById(R.id.pw_btn_left);
        sureButton = rootView.findViewById(R.id.pw_btn_sure);
        rightButton = rootView.findViewById(R.id.pw_btn_right);
        downButton = rootView.findViewById(R.id.pw_btn_down);
        outLeftButton = rootView.findViewById(R.id.pw_btn_out_left);
        outRightButton = rootView.findViewById(R.id.pw_btn_out_right);
        cleanButton = rootView.findViewById(R.id.pw_clean);
        // Pixel size of 10 mm on this display, computed once per attach.
        dimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
        // Both bind calls need the views found above, so they must stay after the lookups.
        bindLineTouch();
        bindButtons();
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void bind(ScanData packet) {
        // Looked up by the same key that bindLineTouch and prepareScale use.
        processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        // The view size uses 0.6 of the image height. When prepare returns false, the frame is
        // skipped and nothing below is updated.
        if (!processor.prepare(imageView.getWidth(), (int)(0.6f * imageView.getHeight())))
            return;

        // packet is cast to ScanFrame here and below. A ScanData of another type would throw
        // ClassCastException.
        currentPacket = packet.imageFrame;
        ScanFrame frame = (ScanFrame)packet;
        currentFrame = frame;
        // The scale is set before the image is drawn, using the processor prepared above.
        prepareScale(packet);
        imageView.showScanData(packet, 2, ready, false);

        // The gray bar bitmap is stretched to fill grayBars. It is skipped while grayBars has no
        // size yet, because a zero scale would give an empty bitmap. For example, a 20x256 bar in
        // a 30x512 view scales by 1.5 and 2.0.
        Bitmap image = processor.getGrayBar(currentPacket);
        float width = image.getWidth();
        float height = image.getHeight();
        float bwidth = grayBars.getWidth();
        float bheight = grayBars.getHeight();
        if(bheight > 0 && bwidth > 0){
            Matrix matrix = new Matrix();
            matrix.setScale(bwidth / width, bheight / height);
            Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            grayBars.setImageBitmap(bitmap);
        }

        // A single green mark at the doppler scale that pw.scaleIndex selects.
        int color = Color.argb(255, 0, 153, 102);
        float f = ((ScanBuffer)packet.imageFrame).doppler.scales[frame.pw.scaleIndex];
        scaleView.setMarks(new float[]{
                f
        }, color);
        // A new formatter each frame, using the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = formatter.format(packet.time);
        timeLabel.setText(timestamp);
        gainLabel.setText("GN: " + packet.gain);
        zoomLabel.setText("D: " + packet.imageFrame.depthTable.depths[packet.depthIndex]);
        if(miLabel != null){
            // Metrics are requested with 4 and the frame's harmonic flag. The label stays unset
            // when miLabel is absent from the layout.
            ImageFrame.ScanMetrics ui = frame.imageFrame.getMetrics(4, frame.harmonic);
            miLabel.setText(activity.getResources().getString(R.string.mi) + ui.mi + "  "
                    + activity.getResources().getString(R.string.tis) + ui.tis);
        }
        //pw line
        enhLabel.setText("ENH: " + currentFrame.enhance);
        drLabel.setText("DR: " + currentFrame.dynamicRange);
        // Harmonic frames show "H" plus the probe's harmonic frequency. Others show the
        // fundamental frequency.
        fLabel.setText("F: " + (currentFrame.harmonic?"H" + ((ScanBuffer)currentFrame.imageFrame).probeFreq.harmonic:
                ((ScanBuffer)currentFrame.imageFrame).probeFreq.fundamental) + " MHz");
        pwGainLabel.setText("GN: " + frame.pw.gain);
        steerLabel.setText("Steer: " + frame.pw.steer);
        // The volume is divided by the sample rate for this depth, then multiplied by 1560/2 and
        // by 1000. Example: volume 100 at rate 50,000,000 gives 2e-6 × 780 × 1000 = 1.56, and 1.56
        // + 0.5 truncates to 2, so the label reads "2mm". Adding 0.5 before the int cast rounds
        // half up for non-negative values.
        float volumeValue = frame.pw.volume
                / packet.imageFrame.depthTable.getSampleRate(packet.depthIndex)
                * 1560.0F / 2.0F
                * 1000.0F; //MM
        DecimalFormat df = new DecimalFormat("##0.0");
        volumeLabel.setText("Volume: " + (int)(volumeValue + 0.5) + "mm");
        angleLabel.setText("Angle: "+frame.pw.angle);
        // Both graphs are redrawn last, from the same frame.
        lineView.update((ScanFrame)packet, true);
        motionView.update((ScanFrame)packet, true);
    }

    @Override
    protected void setInfoVisible(boolean visible) {
        // Showing the info fades the overlay text in, and hiding it fades the text out.
        super.setInfoVisible(visible);
        startFade(visible);
    }

    @Override
    public void setModeLabel(int mode) {
        super.setModeLabel(mode);
        // Mode 1 hands touches to the line view and stops markView taking clicks. Other modes turn
        // off the line view and leave markView as it was.
        if (mode == 1) {
            markView.setClickable(false);
            lineView.setClickable(true);
        } else {
            lineView.setClickable(false);
        }
    }

    public void clearMarks(){
        // Nothing happens before graphics are set. Clearing also ends a mark being created and
        // resets the highlight flag so the next highlighted measurement is not treated as a
        // replacement.
        if(markView.graphics != null) {
            markView.graphics.clearAll();
            markView.creatingMeasure = null;
            markView.creatingAnnotation = null;
            markView.invalidate();
            markView.graphics.hasHighlight = false;
            // The nudge panel is hidden because no measure remains. countLabel is not changed
            // here, unlike in setButtonsVisible(false).
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops the selection in the marks shown; the marks themselves stay.
     */
    public void clear() {
        if (markView.graphics != null) markView.graphics.clear();
    }

    @Override
    public void onClick(View v) {
        // Each arrow moves the selected measure's icon by 2 px while it is inside that direction's
        // limit. With no selection, no icon, or the icon at the limit, it returns without a
        // redraw.
        Log.e("TTTT", "onClick: " );
        Sprite.Icon icon;
        switch(v.getId()) {
            case R.id.pw_ex_btn_up:
            case R.id.pw_btn_up:
                // Up only moves while y is above 0.6 × height − 10. With a height of 1000 this is
                // 590, so an icon at 591 stops at 589.
                if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null && markView.selectedMeasure.getIcon().y > markView.getHeight() * 0.6f - 10) {
                    icon = markView.selectedMeasure.getIcon();
                    if (icon != null) {
                        icon.y -= 2;
                    } else
                        return;
                } else
                    return;
                break;
            case R.id.pw_ex_btn_left:
            case R.id.pw_btn_left:
                Log.e("TTTT", "onClick: left" );
                // Left stops once x is 10 or less.
                if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null && markView.selectedMeasure.getIcon().x > 10) {
                    icon = markView.selectedMeasure.getIcon();
                    if (icon != null) {
                        icon.x -= 2;
                    } else
                        return;
                } else
                    return;
                break;
            case R.id.pw_ex_btn_sure:
            case R.id.pw_btn_sure:
                // Confirming ends the current measure's selection and hides the arrow panel.
                if (markView.selectedMeasure != null) {
                    markView.selectedMeasure.clear();
                    markView.selectedMeasure = null;
                    setButtonsVisible(false);
                } else
                    return;
                break;
            case R.id.pw_ex_btn_right:
            case R.id.pw_btn_right:
                // Right stops once x reaches 200 px short of the view width.
                if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null && markView.selectedMeasure.getIcon().x < markView.getWidth() - 200) {
                    icon = markView.selectedMeasure.getIcon();
                    if (icon != null) {
                        icon.x += 2;
                    } else
                        return;
                } else
                    return;
                break;
            case R.id.pw_ex_btn_down:
            case R.id.pw_btn_down:
                // Down stops once y reaches 60 px above the view bottom.
                if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null && markView.selectedMeasure.getIcon().y < markView.getHeight() - 60) {
                    icon = markView.selectedMeasure.getIcon();
                    if (icon != null) {
                        icon.y += 2;
                    } else
                        return;
                } else
                    return;
                break;
            case R.id.pw_ex_clean:
            case R.id.pw_clean:
                // A selected measure is deleted before any annotation; the annotation is removed
                // only when no measure is selected. The measure branch redraws on its own and
                // returns. The annotation branch breaks to the shared invalidate.
                if (markView.selectedMeasure != null) {
                    markView.graphics.removeGraphic(markView.selectedMeasure);
                    cleanButton.setVisibility(View.INVISIBLE);
                    markView.invalidate();
                    fiveButtonsLayout.setVisibility(View.INVISIBLE);
                }else if (markView.selectedAnnotation != null){
                    markView.graphics.removeGraphic(markView.selectedAnnotation);
                    cleanButton.setVisibility(View.INVISIBLE);
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only after a case changed something.
        markView.invalidate();
    }

    /**
     * Adds a measure (type 1) or an annotation (type 2). It refuses while either kind is still
     * being created. It needs markView.graphics from showMarkPanel and, for measures, currentFrame
     * from bind. Each call installs a new touch listener on markView, replacing the previous one.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addMark(MarkItem mark) {
        if(markView == null)
            return;

        if (markView.creatingAnnotation != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }
        if (markView.creatingMeasure != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }
        // At most four type 1 graphics. The fifth is rejected with a toast.
        if (mark.getType() == 1 && markView.graphics.countGraphics(1) >= 4){
            Log.d("TTT", "Too much Measuring.");
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
            return;
        }else if (mark.getType() == 1 && markView.graphics.hasHighlight && ((Sprite)mark).isHighlight() && markView.graphics.getHighlightSprite() != null){
            markView.graphics.removeGraphic(markView.graphics.getHighlightSprite());
            markView.graphics.hasHighlight = false;
        }
        // Clears the current selection before the new mark is added.
        markView.graphics.clear();

        markView.graphics.addGraphic(mark);
        if (mark.getType() == 1) {
            markView.creatingMeasure = (Sprite)mark;
            ScanFrame frame = currentFrame;
            ScanBuffer buffer = (ScanBuffer)frame.imageFrame;
            int depthIndex = frame.depthIndex;
            float prf = buffer.doppler.prfs[depthIndex];
            float frequency = buffer.doppler.frequency * 1E06F;
            // vertical scale from PRF, transmit frequency and steering angle
            float scaleX = 154000.0F * prf / (frequency * 4.0F * (float)Math.cos((float)(frame.pw.angle / 180.0f * Math.PI)))
                    / (motionView.getHeight() / 2);
            markView.creatingMeasure.setScaleX(scaleX);

            // The horizontal scale spreads the motion view's width minus USPWMotionView.MARGIN
            // over samples.length / BINS, divided by prf × 0.0625.
            float scaleY = (motionView.getWidth() - USPWMotionView.MARGIN)
                    /(currentFrame.pw.samples.length / USPWMotionView.BINS / (prf * 0.0625F));
            markView.creatingMeasure.setScaleY(scaleY);
            // The measure takes the motion view's current baseline so its readings line up with
            // the drawn trace.
            markView.creatingMeasure.setBaseLineIndex(motionView.getBaseLineIndex());
            // Visibility follows the enabled state inherited from BaseViewer.
            markView.creatingMeasure.setVisible(enabled);

            Bitmap thumb0;
            Bitmap thumb1;
            // Highlighted measures use bitmap 4 for both states. Others use their own index,
            // unselected and selected.
            if(markView.creatingMeasure.isHighlight()) {
                thumb0 = markView.getMarkBitmap(4, false);
                thumb1 = markView.getMarkBitmap(4, false);
            }else {
                thumb0 = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), false);
                thumb1 = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), true);
            }
            markView.creatingMeasure.setImages(thumb0, thumb1);
            // Starting a new measure drops any selected measure.
            markView.selectedMeasure = null;
        }else if (mark.getType() == 2){
            // An annotation is selected as soon as it is created.
            markView.creatingAnnotation = (AnnotationLabel) mark;
            markView.creatingAnnotation.select();
            markView.selectedAnnotation = null;
        }

        markView.invalidate();
        markView.setClickable(true);
        // The listener returns false, so events still reach markView's own handlers.
        markView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final ImageProcessor.Point xyPoint = new ImageProcessor.Point(event.getX(), event.getY());
                // touch point shifted by the marker offset
                final ImageProcessor.Point offsetPoint = new ImageProcessor.Point((float)(event.getX()-dimensionPx*0.7), (float)(event.getY()-dimensionPx*0.7));
                switch (event.getAction()) {
                    // While a measure is being placed, a highlighted (freehand) one takes the raw
                    // point. Others only accept touches in the lower band, using the offset point
                    // so the mark sits up and to the left of the finger. With a root height of
                    // 1000 and an offset of 70, y must lie between 670 and 1070.
                    case MotionEvent.ACTION_DOWN:
                        touchActive = true;
                        event.getY();

                        if(markView.creatingMeasure != null && !markView.creatingMeasure.isMovable()){
                            if(markView.creatingMeasure.isHighlight()) {
                                markView.creatingMeasure.onTouch(xyPoint);
                            }else if(event.getY() > rootView.getHeight()*0.6f+dimensionPx*0.7f &&
                                    event.getY() < rootView.getHeight() + dimensionPx*0.7f) {
                                markView.creatingMeasure.onTouch(offsetPoint);
                                markView.invalidate();
                                // Once the measure reports movable, placement is finished and
                                // creation ends.
                                if (markView.creatingMeasure.isMovable()) {
                                    markView.creatingMeasure = null;
                                }
                                MarkItem graphic = markView.graphics.findGraphic(offsetPoint);
                                if (graphic != null && graphic.getType() == 1) {
                                    markView.selectedMeasure = (Sprite) graphic;
                                }
                            }
                        }else{
                            // With nothing being placed, a tap clears the selection and hit-tests
                            // for a measure. Annotations found here are not selected.
                            markView.graphics.clear();
                            markView.selectedMeasure = null;
                            MarkItem graphic = markView.graphics.findGraphic(xyPoint);
                            if (graphic == null)
                            {
                                markView.selectedMeasure = null;
                            }
                            else
                            if (graphic.getType() == 1)
                            {
                                markView.selectedMeasure = (Sprite) graphic;
                            }
                        }

                        if(markView.selectedMeasure != null)
                        {
                            if (markView.selectedMeasure.isSelected())
                            {
                                // The clean button is placed 40 px left of the selected measure's
                                // right edge and 10 px below its top, but only when the measure
                                // reports selected.
                                cleanButton.setX(markView.selectedMeasure.getBounds().left + markView.selectedMeasure.getBounds().width - 40);
                                cleanButton.setY(markView.selectedMeasure.getBounds().top + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }
                        markView.invalidate();
                        // With no selection, markView stays clickable while an unclosed freehand
                        // highlight or a non-highlight measure is still being placed. The breaks
                        // skip the arrow panel in those cases.
                        if(markView.selectedMeasure == null) {
                            setButtonsVisible(false);
                            if (markView.creatingMeasure != null) {
                                if (markView.creatingMeasure.isHighlight()){
                                    if (((FreehandAreaTool)markView.creatingMeasure).isClosed()){
                                        markView.setClickable(false);
                                    }else {
                                        break;
                                    }
                                }else {
                                    break;
                                }
                            } else {
                                markView.setClickable(false);
                            }
                        }else {
                            markView.setClickable(true);
                        }

                        // The arrow panel appears only for a selected measure that has an icon.
                        if(markView.selectedMeasure == null || markView.selectedMeasure.getIcon() == null)
                            break;

                        setButtonsVisible(true);

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Dragging moves the selected icon to the finger minus the offset. Points
                        // outside the lower band, which is 10 px tighter at the bottom than on
                        // ACTION_DOWN, are ignored. So are points within the offset of the left
                        // edge or past the root width.
                        if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null) {
                            touchActive = false;

                            if (event.getY() <= rootView.getHeight() * 0.6f + dimensionPx * 0.7f ||
                                    event.getY() >= rootView.getHeight() + dimensionPx * 0.7f - 10) {
                                break;
                            }
                            if (event.getX() <= dimensionPx * 0.7f ||
                                    event.getX() >= rootView.getWidth()) {
                                break;
                            }

                            Sprite.Icon icon0 = markView.selectedMeasure.getIcon();
                            icon0.x = (float) (event.getX() - (float) dimensionPx * 0.7);
                            icon0 = markView.selectedMeasure.getIcon();
                            icon0.y = (float) (event.getY() - (float) dimensionPx * 0.7);
                            markView.invalidate();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting inside the band finishes a freehand highlight: the last point is
                        // added, the shape is closed, and creation ends.
                        if (event.getY() >= rootView.getHeight()*0.6f+dimensionPx*0.7f &&
                                event.getY() <= rootView.getHeight()+dimensionPx*0.7f && markView.creatingMeasure != null && markView.creatingMeasure.isHighlight()){
                            markView.creatingMeasure.onTouch(new ImageProcessor.Point(event.getX(), event.getY()));
                            ((FreehandAreaTool)markView.creatingMeasure).close();
                            markView.creatingMeasure = null;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    public int getBaseLineIndex() {
        return motionView.getBaseLineIndex();
    }

    /**
     * Any running fade is cancelled first so that two threads do not interleave alpha steps. A
     * fresh thread is started each time, because a Thread cannot be restarted.
     */
    protected void startFade(boolean b){
        if (b){
            if (fadeThread != null){
                fadeThread.cancel();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(true);
            fadeThread.start();
        }else {
            if (fadeThread != null){
                fadeThread.cancel();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(false);
            fadeThread.start();
        }
    }

    /**
     * Ten steps about 100 ms apart, so about one second in all. i is incremented before each
     * message, so fading in sends 1 to 10 and fading out sends 9 down to 0.
     */
    protected class FadeThread extends Thread{
        boolean fadeIn = false;
        /**
         * Volatile so that a cancel from another thread is seen inside run.
         */
        volatile boolean running = true;
        public void cancel(){
            running = false;
        }
        public void setFadeIn(boolean in){
            fadeIn = in;
        }
        @Override
        public void run(){
            int i = 0;
            while(running && i < 10){
                try{
                    Thread.sleep(100);
                }catch (Exception e){
                    e.printStackTrace();
                }
                ++i;
                // Checked again after the sleep, so a thread cancelled while sleeping posts
                // nothing more.
                if(running){
                    Message msg = new Message();
                    msg.what = 20004;
                    msg.obj = fadeIn ? i : 10 - i;
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * All eight buttons share onClick, which dispatches on the view id.
     */
    protected void bindButtons(){
        upButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        outLeftButton.setOnClickListener(this);
        outRightButton.setOnClickListener(this);
    }

    /**
     * A drag on the line view pans the viewport. Touches are ignored when there is no probe, or
     * when it is disconnected or frozen.
     */
    protected  void bindLineTouch(){
        lineView.setClickable(true);
        lineView.setOnTouchListener(new View.OnTouchListener() {
            // Pan values and the touch point captured on ACTION_DOWN. Each move is measured from
            // these.
            protected int startX;
            protected int startY;
            protected int startZ;
            protected int axis;
            private float touchStartX;
            private float touchStartY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ProbeRegistry registry = ProbeRegistry.getInstance(null);
                if(registry.getProbe() == null ||
                        !registry.getProbe().isConnected() ||
                        registry.getProbe().isFrozen())
                    return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ViewportSettings settings = (ViewportSettings)registry.getSettings();
                        startX = settings.getPanX();
                        startY = settings.getPanY();
                        startZ = settings.getPanZ();
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float curX = event.getX();
                        float curY = event.getY();
                        ImageProcessor processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");

                        // Both screen points are converted to scan coordinates, so the delta is in
                        // scan units. The pan is the start value plus the total delta from the
                        // down point, so repeated moves do not build up error. The int casts
                        // truncate toward zero.
                        ImageProcessor.Point preScanFrom = processor.toScan(new ImageProcessor.Point(touchStartX, touchStartY), axis);
                        ImageProcessor.Point preScanTo = processor.toScan(new ImageProcessor.Point(curX, curY), axis);
                        int deltaX = (int)(preScanTo.x - preScanFrom.x);
                        int deltaY = (int)(preScanTo.y - preScanFrom.y);
                        ViewportSettings settings1 = (ViewportSettings)registry.getSettings();
                        settings1.setPanX(startX + deltaX);
                        // Y is set together with the Z value captured on ACTION_DOWN.
                        settings1.setPanY(startY + deltaY, startZ);
                }
                return false;
            }
        });
    }

    /**
     * Reserves a 180x60 dp area at the right edge, 80 px below the patient view's top on screen,
     * as the shared bounds for all marks. It also installs the graphics that addMark and
     * clearMarks use. At density 2 on a 1080 px root, the area is 360x120 px starting at x 720.
     */
    public void showMarkPanel(GraphicGroup graphicGroup)
    {
        int[] viewLoc = new int[2];
        patientView.getLocationOnScreen(viewLoc);
        int screenWidth = rootView.getWidth();
        int screenHeight = rootView.getHeight();
        float clearWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, MyApplication.getInstance().getResources().getDisplayMetrics());
        float clearHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, MyApplication.getInstance().getResources().getDisplayMetrics());
        ItemGroup.setSharedBounds(new Sprite.Bounds(screenWidth - clearWidth, viewLoc[1] + 80, clearWidth, clearHeight));
        markView.setGraphics(graphicGroup);
        setButtonsVisible(false);
        cleanButton.setVisibility(View.INVISIBLE);
    }

    public void setBaseLineIndex(int baseLineIndex) {
        motionView.setBaseLineIndex(baseLineIndex);
    }

    /**
     * Maps steps 0 to 10 onto alpha 0 to 255 in integer math, so step 5 gives 127.
     */
    protected void setTextAlpha(int alpha){ //0 ~ 10
        int a = 255 * alpha / 10;
        if(miLabel != null)
            miLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        timeLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        gainLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        zoomLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        enhLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        drLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        fLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        pwLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        pwGainLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        steerLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        volumeLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        angleLabel.setTextColor(Color.argb((int)a, 0xf5, 0xf5, 0xdc));
        // Patient labels follow the fade only when autoShow is set; otherwise they are kept fully
        // transparent. The other three are updated only when the id label is found.
        if(patientView != null) {
            if(autoShow) {
                TextView patIdLabel = patientView.findViewById(R.id.patient_id_label);
                if(patIdLabel != null) {
                    patIdLabel.setTextColor(Color.argb(a, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(a, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(a, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(a, 0xf5, 0xf5, 0xdc));
                }
            }
            else {
                TextView patIdLabel = patientView.findViewById(R.id.patient_id_label);
                if(patIdLabel != null) {
                    patIdLabel.setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
                    ((TextView) patientView.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 0xf5, 0xf5, 0xdc));
                }
            }
        }
    }

    /**
     * The arrow panel and the count label take turns being visible. This method only ever hides
     * the two outer buttons.
     */
    protected void setButtonsVisible(boolean flag){
        if(flag) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        }else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Takes the scale from the shared processor, and the reversal from the inherited shown flag.
     */
    protected void prepareScale(ScanData packet){
        processor = ImageProcessor.getInstance("BM_VIEW_DSCOR");
        scaleView.setScale(processor.getScale());
        scaleView.setRevert(shown);
    }
}
