/*
 * Shows Color and PDI frames as an overlay on the scan image, with a colour bar, velocity scale
 * labels and Color/PDI info labels. attach() inflates the layout and looks up every view, and then
 * bind() sends each frame to showColorFrame or showPdiFrame. Each of these renders the frame
 * through the shared ImageProcessor, stretches the palette into the colour bar, maps the frame's
 * box through scalePoint into a rectangle or a sector on the colour view, and fills in the labels.
 * The touch listener works only while the registry session is active. It moves or resizes the
 * session's cursor box, using a one-finger drag or a two-finger pan or pinch, and measures every
 * change from bounds saved when the gesture starts or re-anchors.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.render.ColorContext;
import app.render.ColorFrame;
import app.render.ImageFrame;
import app.render.ImageProcessor;
import app.render.PdiFrame;
import app.render.ProbeRegistry;
import app.render.ScanCursor;
import app.render.ScanData;
import app.render.SessionState;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Viewer for Color and PDI frames, drawn as an overlay with a colour bar and Color/PDI info
 * labels. One shared instance is created lazily by getInstance().
 */
public class ColorExViewer extends EnhanceViewer {
    /**
     * Single shared viewer, created on first use by getInstance and reused for the rest of the
     * process.
     */
    protected static ColorExViewer instance = null;

    protected ColorExViewer() {
    }

    /**
     * Synchronized, so two threads calling at the same time cannot each create a viewer.
     */
    public static synchronized ColorExViewer getInstance(){
        if (instance == null) {
            instance = new ColorExViewer();
        }
        return instance;
    }

    /**
     * showColorFrame sets this and clears currentPdiData, and showPdiFrame does the reverse, so
     * after either call only the shown kind is non-null; currentColorData is the frame's
     * imageFrame cast to ColorContext.
     */
    ColorFrame currentFrame;
    PdiFrame currentPdiData;
    ColorContext currentColorData;

    USColorView colorView;
    /**
     * Box edges copied from the latest frame's metrics before scalePoint maps them to view
     * coordinates.
     */
    float boundsLeft;
    float boundsRight;
    float boundsTop;
    float boundsBottom;

    TextView miLabel3;
    TextView gainLabel2;
    TextView steerLabel;
    TextView modeLabel;
    TextView prfLabel;
    TextView wfLabel;
    TextView topLabel;
    TextView bottomLabel;
    ImageView colorBar;

    private void updateScaleLabels(ColorFrame color){
        // The formula reduces to 1540*100*prf / (frequency*1e6*2) / 4 + 0.05, because cos(PI/3) is
        // 0.5. For example, prf 1000 and frequency 3 give 154000000/6000000 = 25.67, then /4 =
        // 6.42, then +0.05 = 6.47, which shows as "6.5" on top and "-6.5" at the bottom.
        float c = (float)1540 * 100;
        float x = c * color.metrics.prf / (color.metrics.frequency * 1000000f * 4 * (float)Math.cos((float)Math.PI / 3)) / 4 + (float)0.05;
        DecimalFormat df = new DecimalFormat("##0.0");
        topLabel.setText(""+df.format(x));
        bottomLabel.setText(""+df.format(-x));
    }

    private void showColorFrame(ColorFrame frame){
        currentFrame = frame;
        currentPdiData = null;
        // The palette lookups and the isDual check below depend on the frame's imageFrame being a
        // ColorContext; any other type makes this cast throw.
        currentColorData = (ColorContext)frame.imageFrame;

        // The false flag is also passed to getBaseBitmap below, so the image and the colour bar
        // are built the same way.
        Bitmap imgColor = processor.renderColor(frame, false);
        colorView.setColorImage(imgColor, processor.getScale(), processor.getScale());

        // Color mode shows the plus and minus scale values; showPdiFrame hides them again.
        topLabel.setVisibility(View.VISIBLE);
        bottomLabel.setVisibility(View.VISIBLE);

        Matrix matrix=new Matrix();
        // Stretches the palette bitmap 15 times in width and 1.5 times in height so it fills the
        // colour bar view.
        matrix.postScale(15, 1.5f);
        Bitmap map =  Bitmap.createBitmap(processor.getBaseBitmap(currentColorData, false), 0, 0, processor.getBaseBitmap(currentColorData, false).getWidth(),
                processor.getBaseBitmap(currentColorData, false).getHeight(), matrix, true);
        colorBar.setImageBitmap(map);

        updateScaleLabels(frame);
        ColorFrame.ColorMetrics cm = frame.metrics;
        boundsLeft = cm.left;
        boundsRight = cm.right;
        boundsTop = cm.top;
        boundsBottom = cm.bottom;
        // The four corners are built from the unscaled bounds and then mapped with the frame's
        // steer, so the drawn area follows the steering.
        ImageProcessor.Point topLeft = new ImageProcessor.Point(boundsLeft, boundsTop);
        ImageProcessor.Point topRight = new ImageProcessor.Point(boundsRight, boundsTop);
        ImageProcessor.Point bottomLeft = new ImageProcessor.Point(boundsLeft, boundsBottom);
        ImageProcessor.Point bottomRight = new ImageProcessor.Point(boundsRight, boundsBottom);
        int steer = cm.steer;
        ImageProcessor.Point topLeftPoint = processor.scalePoint(topLeft,
                steer);
        ImageProcessor.Point topRightPoint = processor.scalePoint(topRight,
                steer);
        ImageProcessor.Point bottomLeftPoint = processor.scalePoint(bottomLeft,
                steer);
        ImageProcessor.Point bottomRightPoint = processor.scalePoint(bottomRight,
                steer);

        // A dual frame is drawn as a plain rectangle; any other frame is drawn as a sector fanned
        // out from the processor's origin, which has to be set before setSectorArea.
        if (frame.imageFrame.isDual()) {
            colorView.setRectArea(topLeftPoint, topRightPoint,
                    bottomLeftPoint, bottomRightPoint);
        } else {
            ImageProcessor.Point originPoint = processor.getOrigin();
            colorView.setOrigin(originPoint);
            colorView.setSectorArea(topLeftPoint, topRightPoint,
                    bottomLeftPoint, bottomRightPoint, false);
        }
        // The MI/TIS label may be absent from the layout, so it is filled only when it was found.
        if(miLabel3!=null)
        {
            // Color passes mode argument 2 here, where showPdiFrame passes 3, and both pass the
            // frame index, so the MI and TIS values come from the matching mode and frame.
            ImageFrame.ScanMetrics sm =
                    currentFrame.imageFrame.getMetrics(
                            2,
                            currentFrame.index);

            miLabel3.setText(activity.getResources().getString(R.string.mi) + String.valueOf(sm.mi) + "  " +
                    activity.getResources().getString(R.string.tis) + String.valueOf(sm.tis));
        }

        modeLabel.setText("Color");
        gainLabel2.setText("GN: "+frame.metrics.gain);
        steerLabel.setText("Steer: " + frame.metrics.steer);
        // PRF is shown in thousands; for example, 4000 shows as "PRF: 4.0K".
        float prfUnit=frame.metrics.prf/1000f;
        prfLabel.setText("PRF: "+prfUnit+"K");
        wfLabel.setText("WF: "+frame.metrics.wallFilter);
    }

    private void showPdiFrame(PdiFrame frame){

        currentPdiData = frame;

        currentFrame = null;
        // Keeps the palette and isDual lookups working in PDI mode, as in showColorFrame.
        currentColorData = (ColorContext)frame.imageFrame;

        float scale = processor.getScale();
        Bitmap imgColor = processor.renderPdi(currentPdiData);
        colorView.setColorImage(imgColor, scale, scale);

        // PDI has no signed velocity range, so the scale values are hidden, not updated.
        topLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);

        Matrix matrix=new Matrix();
        matrix.postScale(15, 1.5f);
        // PDI uses its own palette, stretched by the same 15 by 1.5 matrix as the Color bar.
        Bitmap map =  Bitmap.createBitmap(processor.getPdiBaseBitmap(currentColorData), 0, 0, processor.getPdiBaseBitmap(currentColorData).getWidth(),
                processor.getPdiBaseBitmap(currentColorData).getHeight(), matrix, true);
        colorBar.setImageBitmap(map);

        PdiFrame.PdiMetrics pm = frame.metrics;
        boundsLeft = pm.left;
        boundsRight = pm.right;
        boundsTop = pm.top;
        boundsBottom = pm.bottom;
        int steer = pm.steer;
        ImageProcessor.Point topLeft = new ImageProcessor.Point(boundsLeft, boundsTop);
        ImageProcessor.Point topRight = new ImageProcessor.Point(boundsRight, boundsTop);
        ImageProcessor.Point bottomLeft = new ImageProcessor.Point(boundsLeft, boundsBottom);
        ImageProcessor.Point bottomRight = new ImageProcessor.Point(boundsRight, boundsBottom);
        ImageProcessor.Point topLeftPoint = processor.scalePoint(topLeft,
                steer);
        ImageProcessor.Point topRightPoint = processor.scalePoint(topRight,
                steer);
        ImageProcessor.Point bottomLeftPoint = processor.scalePoint(bottomLeft,
                steer);
        ImageProcessor.Point bottomRightPoint = processor.scalePoint(bottomRight,
                steer);

        if (frame.imageFrame.isDual()) {
            colorView.setRectArea(topLeftPoint, topRightPoint,
                    bottomLeftPoint, bottomRightPoint);
        } else {
            ImageProcessor.Point originPoint = processor.getOrigin();
            colorView.setOrigin(originPoint);
            colorView.setSectorArea(topLeftPoint, topRightPoint,
                    bottomLeftPoint, bottomRightPoint, false);
        }
        if(miLabel3 != null)
        {
            ImageFrame.ScanMetrics sm =
                    currentPdiData.imageFrame.getMetrics(
                            3,
                            currentPdiData.index);

            miLabel3.setText(activity.getResources().getString(R.string.mi) + String.valueOf(sm.mi) + "  " +
                    activity.getResources().getString(R.string.tis) + String.valueOf(sm.tis));
        }

        modeLabel.setText("PDI");
        gainLabel2.setText("GN: "+frame.metrics.gain);
        steerLabel.setText("Steer: " + frame.metrics.steer);
        float prfUnit=frame.metrics.prf/1000f;
        prfLabel.setText("PRF: "+prfUnit+"K");
        wfLabel.setText("WF: "+currentPdiData.metrics.wallFilter);
    }

    @Override
    protected void applyDataScale(ScanData data){
        // Switches to the shared processor with this key before the scale is drawn, so the pixel
        // size and the later renders all use the same processor.
        processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        scaleView.setPixelSize(processor.getPixelSize(), false);
        // A frame that is not Color is taken to be PDI and cast to PdiFrame, so any other ScanData
        // subtype would throw here.
        currentColorData = (ColorContext)data.imageFrame;

        if(data.isColor())
        {
            currentFrame = (ColorFrame)data;
            float scaleValue[] = new float[1];
            // Puts one mark at the frame's scaleValue, converted by the context, drawn in opaque
            // ARGB colour 0xff009966.
            scaleValue[0] = currentColorData.convertScale(currentFrame.metrics.scaleValue);
            scaleView.setMarks(scaleValue, 0xff009966);
        }
        else{
            currentPdiData = (PdiFrame)data;
            float scaleValue[] = new float[1];
            scaleValue[0] = currentColorData.convertScale(currentPdiData.metrics.scaleValue);
            scaleView.setMarks(scaleValue, 0xff009966);
        }
    }
    /**
     * When true, a one-finger drag resizes the cursor box around its position; when false, it
     * moves the box. setSizeState keeps the colour view in step.
     */
    protected boolean sizeState=false;
    public void setSizeState(boolean state){sizeState=state;colorView.setSizeState(state);}
    public boolean getSizeState(){return sizeState;}

    @Override
    public void attach(Activity activity) {
        this.activity = activity;
        // Every view field below is looked up in this layout; the labels are used without null
        // checks later, except the MI/TIS label, so the layout has to provide them.
        rootView = activity.getLayoutInflater().inflate(R.layout.color_ex_viewer, null);
        imageView = (USImageView) rootView.findViewById(R.id.color_ex_image);

        scaleView = (USScaleView)rootView.findViewById(R.id.color_ex_scale);
        grayBars = (ImageView)rootView.findViewById(R.id.color_ex_grayBars);

        colorView = (USColorView)rootView.findViewById(R.id.color_ex_color_ex_image);
        markView = (USMarkView)rootView.findViewById(R.id.color_ex_mark_view);
        miLabel3 = (TextView)rootView.findViewById(R.id.color_ex_mi_label);
        timeLabel = (TextView)rootView.findViewById(R.id.color_ex_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.color_ex_gainlabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.color_ex_zoomlabel);
        liveLabel = (TextView)rootView.findViewById(R.id.color_ex_live_label);
        patientView = (LinearLayout)rootView.findViewById(R.id.color_ex_patient_view);
        enhLabel = (TextView) rootView.findViewById(R.id.color_ex_enh);
        drLabel = (TextView) rootView.findViewById(R.id.color_ex_dr);
        freqLabel = (TextView) rootView.findViewById(R.id.color_ex_f);
        gainLabel2 = (TextView) rootView.findViewById(R.id.color_ex_gain);
        steerLabel = (TextView) rootView.findViewById(R.id.color_ex_steer);
        modeLabel = (TextView) rootView.findViewById(R.id.color_ex_);
        liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.color_ex_count_label);
        prfLabel = (TextView) rootView.findViewById(R.id.color_ex_prf);
        wfLabel = (TextView) rootView.findViewById(R.id.color_ex_wf);
        colorBar = (ImageView) rootView.findViewById(R.id.color_ex_colorbar);
        topLabel  = (TextView) rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel  = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);

        infoView = (LinearLayout)rootView.findViewById(R.id.color_ex_information);
        fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.color_ex_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.color_ex_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_left);
        sureButton = (ImageButton)rootView.findViewById(R.id.color_ex_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.color_ex_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_right);
        cleanButton = (ImageButton)rootView.findViewById(R.id.color_ex_clean);
        annotationInput = (EditText)rootView.findViewById(R.id.color_ex_annote_editext);

        // Pixels that make up 10 mm on this display, from the display metrics, stored in a shared
        // static for the scan viewers.
        ScanViewer.tenMmPixels = (float)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,10, activity.getResources().getDisplayMetrics());
        // Buttons and gestures are wired only after the lookups above, because both rely on
        // rootView and the view fields.
        bindButtons();
        setupGestures();
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void bind(ScanData data){
        super.bind(data);
        // Rendering is skipped until the image view has been laid out with a non-zero size; until
        // then only the base viewer's binding runs.
        if(imageView.getWidth() > 0 && imageView.getHeight() > 0){
            if(data instanceof ColorFrame)
                showColorFrame((ColorFrame)data);
            else if(data instanceof PdiFrame)
                showPdiFrame((PdiFrame)data);
        }
    }

    @Override
    protected void setupGestures()
    {
        // The listener returns false, so the root view's own handling then runs; being clickable,
        // the view consumes ACTION_DOWN and so keeps receiving the MOVE and UP events of the
        // gesture.
        rootView.setClickable(true);
        gestureDetector = new GestureDetector(activity, new ScanViewer.GestureListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // downX/downY is the anchor for the one-finger drag, and firstX..secondY are the two
            // pinch fingers at the last baseline. The cursor keeps its horizontal pair in
            // startLeft/startTop and its vertical pair in startRight/startBottom.
            private float downX, downY,firstX,firstY,secondX,secondY;
            private int startLeft,startRight,startTop,startBottom;
            // Volatile because the thread started on POINTER_UP reads downCount and sets
            // dragActive after a delay.
            private volatile boolean dragActive = false;
            private volatile int downCount = 0;
            private Date lastMoveTime;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ProbeRegistry registry = ProbeRegistry.getInstance(null);
                // The session is read twice from the registry; once as the ScanCursor whose bounds
                // are changed, once as the state that gates touch handling.
                ScanCursor cur = (ScanCursor)registry.getSession();
                SessionState session= registry.getSession();
                // With no active session, the events go only to the gesture detector and the
                // cursor stays as it is.
                if(session==null||!session.isActive()){
                    gestureDetector.onTouchEvent(event);
                    return false;
                }

                int action = event.getAction() &MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:{
                        // Saves the cursor bounds when the finger goes down; each MOVE adds the
                        // total offset from this point to these saved values, not a step from the
                        // last event.
                        startLeft=cur.getStartLeft();
                        startTop=cur.getStartTop();
                        startRight=cur.getStartRight();
                        startBottom =cur.getStartBottom();
                        downX = event.getX();
                        downY = event.getY();
                        dragActive = true;
                        downCount = 1;
                        break;
                    }
                    // A second finger saves both pointer positions and fresh bounds, and sets the
                    // timer used to re-anchor the pinch every 100 ms. Single-finger dragging
                    // stops.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        downCount ++;
                        downX = event.getX(0);
                        downY = event.getY(0);
                        startLeft=cur.getStartLeft();
                        startTop=cur.getStartTop();
                        startRight=cur.getStartRight();
                        startBottom =cur.getStartBottom();
                        firstX = event.getX(0);
                        firstY = event.getY(0);
                        secondX = event.getX(1);
                        secondY = event.getY(1);
                        lastMoveTime = new Date();

                        if (downCount > 1) {
                            dragActive = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (dragActive) {
                            float currentX = event.getX();
                            float currentY = event.getY();
                            ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
                            ImageProcessor.Point start = new ImageProcessor.Point(downX, downY);
                            // Both points are mapped to image coordinates, so the offsets are in
                            // image units, not screen pixels.
                            ImageProcessor.Point dStart = processor.toImagePoint(start);
                            ImageProcessor.Point mov = new ImageProcessor.Point(currentX, currentY);
                            ImageProcessor.Point dMov = processor.toImagePoint(mov);
                            int xOffset = (int) (dMov.x - dStart.x);
                            int tempLeft=0;
                            int tempRight=0;
                            int yOffset = (int) (dMov.y - dStart.y);
                            // In resize mode the horizontal pair grows about its centre by half
                            // the offset at each end; for example, xOffset 10 moves the first
                            // value down 5 and the second up 5. Integer division turns an odd 7
                            // into 3.
                            if (sizeState) {
                                tempLeft=startLeft;
                                tempLeft -= xOffset/2;
                                tempRight =startTop+xOffset/2;
                                cur.setHorizontal(tempLeft,tempRight);

                                // The vertical pair changes only while the second value would stay
                                // above 20: the first value falls by half of yOffset and the
                                // second grows by yOffset.
                                if (startBottom + yOffset > 20) {
                                    tempLeft=startRight;
                                    tempRight=startBottom;
                                    tempLeft -= (yOffset / 2);
                                    tempRight += yOffset;
                                    cur.setVertical(tempLeft, tempRight);
                                }

                            }
                            else {
                                // Move mode shifts both horizontal values by xOffset but only the
                                // first vertical value by yOffset, and leaves the second vertical
                                // value as it was saved.
                                cur.setHorizontal(startLeft + xOffset, startTop + xOffset);
                                cur.setVertical(startRight + yOffset, startBottom);
                            }
                        }
                        else if(downCount == 2) {
                            ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
                            float currentX1 = event.getX(0);
                            float currentY1 = event.getY(0);
                            float currentX2 = event.getX(1);
                            float currentY2 = event.getY(1);
                            float c1x = (currentX1 + currentX2) / 2;
                            float c2x = (firstX + secondX) / 2;
                            float c1y = (currentY1 + currentY2) / 2;
                            float c2y = (firstY + secondY) / 2;
                            // centerOffset is how far the midpoint between the fingers has moved,
                            // and offset is how much the distance between them has changed; the
                            // larger of the two picks pan or resize.
                            float centerOffset = (float)Math.sqrt(Math.pow(c1x - c2x, 2) + Math.pow(c1y - c2y, 2));
                            float lengthOffset = (float)Math.sqrt(Math.pow(firstX - secondX, 2/*两点差值的平方和开平方*/) + Math.pow(firstY - secondY, 2));
                            float currentLengthOffset = (float)Math.sqrt(Math.pow(currentX1 - currentX2, 2/*两点差值的平方和开平方*/) + Math.pow(currentY1 - currentY2, 2));
                            float offset = (float)Math.abs(lengthOffset - currentLengthOffset);
                            // A distance change of more than 80 px, with the fingers now more than
                            // 100 px apart, always counts as a resize. For example, a spread from
                            // 200 to 300 px with the midpoint moved 10 px sets centerOffset to 0.
                            if(offset > 80 && currentLengthOffset > 100)centerOffset = 0;
                            int tempLeft;
                            int tempRight;
                            if(centerOffset > offset){
                                // Pan follows the midpoint in image coordinates and, like a
                                // one-finger move, leaves the second vertical value unchanged.
                                ImageProcessor.Point scaleDownStart = new ImageProcessor.Point((firstX + secondX) / 2, (firstY + secondY) / 2);
                                ImageProcessor.Point dScaleDownStart = processor.toImagePoint(scaleDownStart);
                                ImageProcessor.Point scaleDownMove = new ImageProcessor.Point((currentX1 + currentX2) / 2, (currentY1 + currentY2) / 2);
                                ImageProcessor.Point dScaleDownMove = processor.toImagePoint(scaleDownMove);

                                int xOffset = (int) (dScaleDownMove.x - dScaleDownStart.x);
                                int yOffset = (int) (dScaleDownMove.y - dScaleDownStart.y);

                                tempLeft=startLeft;
                                tempRight=startTop;
                                tempLeft += xOffset;
                                tempRight += xOffset;
                                cur.setHorizontal(tempLeft, tempRight);

                                tempLeft=startRight;
                                tempRight=startBottom;
                                tempLeft += yOffset;
                                cur.setVertical(tempLeft, tempRight);

                            } else{
                                ImageProcessor.Point scaleDownStart1 = new ImageProcessor.Point(firstX, firstY);
                                ImageProcessor.Point scaleDownStart2 = new ImageProcessor.Point(secondX, secondY);
                                ImageProcessor.Point dScaleDownStart1 = processor.toImagePoint(scaleDownStart1);
                                ImageProcessor.Point dScaleDownStart2 = processor.toImagePoint(scaleDownStart2);
                                ImageProcessor.Point scaleDownMove1 = new ImageProcessor.Point(currentX1, currentY1);
                                ImageProcessor.Point scaleDownMove2 = new ImageProcessor.Point(currentX2, currentY2);
                                ImageProcessor.Point dScaleDownMove1 = processor.toImagePoint(scaleDownMove1);
                                ImageProcessor.Point dScaleDownMove2 = processor.toImagePoint(scaleDownMove2);
                                // Resize uses the change in the fingers' separation along each
                                // axis in image units; spreading widens the box symmetrically and
                                // pinching narrows it.
                                int xOffset = (int) (Math.abs(dScaleDownMove1.x - dScaleDownMove2.x) - Math.abs(dScaleDownStart1.x - dScaleDownStart2.x));
                                int yOffset = (int) (Math.abs(dScaleDownMove1.y - dScaleDownMove2.y) - Math.abs(dScaleDownStart1.y - dScaleDownStart2.y));
                                tempLeft=startLeft;
                                tempRight=startTop;
                                tempLeft -= xOffset/2;
                                tempRight += xOffset/2;
                                cur.setHorizontal(tempLeft, tempRight);

                                // The vertical pair follows the same rule as a one-finger resize:
                                // it changes only while the second value stays above 20.
                                if (startBottom + yOffset > 20) {
                                    tempLeft=startRight;
                                    tempRight=startBottom;
                                    tempLeft -= yOffset / 2;
                                    tempRight += yOffset;
                                    cur.setVertical(tempLeft, tempRight);
                                }
                            }
                            Date current = new Date();
                            // After more than 100 ms the baseline moves to the current pointers
                            // and cursor bounds, so later offsets measure from here and large
                            // totals do not build up.
                            if(current.getTime() - lastMoveTime.getTime() > 100){
                                lastMoveTime = current;
                                downX = event.getX(0);
                                downY = event.getY(0);
                                firstX = event.getX(0);
                                firstY = event.getY(0);
                                secondX = event.getX(1);
                                secondY = event.getY(1);
                                startLeft=cur.getStartLeft();
                                startTop=cur.getStartTop();
                                startRight=cur.getStartRight();
                                startBottom =cur.getStartBottom();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        downCount --;
                        if(downCount == 1){
                            // The lifting pointer is at the action index, so with two pointers the
                            // one still down is the other index; the drag re-anchors on it so the
                            // box does not jump.
                            int remaining = event.getActionIndex() == 0 ? 1 : 0;
                            downX = event.getX(remaining);
                            downY = event.getY(remaining);
                            startLeft=cur.getStartLeft();
                            startTop=cur.getStartTop();
                            startRight=cur.getStartRight();
                            startBottom =cur.getStartBottom();
                            // Dragging turns back on only after 100 ms, so the leftover finger of
                            // a pinch does not drag at once.
                            new Thread() {
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // A second finger put down again meanwhile keeps the pinch.
                                    if (downCount == 1) dragActive = true;
                                }
                            }.start();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // downCount is not reset here; the next ACTION_DOWN sets it back to 1.
                        dragActive = false;
                        break;
                    }
                }
                return false;
            }
        });
    }
    @Override
    protected void setTextAlpha(int alpha)
    {
        super.setTextAlpha(alpha);
        // Integer arithmetic turns alpha 0 to 10 into 0 to 255; for example, alpha 7 gives 1785/10
        // = 178.
        float color = 255 * alpha / 10;
        if(miLabel3!=null) {
            miLabel3.setTextColor(Color.argb((int)color, 245,245,220));
        }
        gainLabel2.setTextColor(Color.argb((int)color, 245,245,220));
        steerLabel.setTextColor(Color.argb((int)color, 245,245,220));
        modeLabel.setTextColor(Color.argb((int)color, 245,245,220));
        prfLabel.setTextColor(Color.argb((int)color, 245,245,220));
        wfLabel.setTextColor(Color.argb((int)color, 245,245,220));
    }

}
