/*
 * Shows one ultrasound scan frame with its image, gray bar and text labels, and lets the user draw
 * measurements and annotations, steer a biopsy guide, and swipe between frames or planes. attach
 * inflates the layout and looks up every view, so it must run before bind, startMarkCreation or
 * any click arrives. The touch listener in startMarkCreation and the click handler onClick share
 * state: the markView creating and selected fields, markMoved and biopsyMode. While biopsyMode is
 * set, the five-button pad moves the biopsy guide and mark touches are ignored. Label fades run on
 * FadeThread, which posts alpha steps back to the handler.
 */
package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.render.ImageFrame;
import app.render.ImageProcessor;
import app.render.core.MultiPlaneSession;
import app.render.ProbeRegistry;
import app.render.ScanData;
import app.render.SessionState;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A single shared viewer. It is both the click listener for the pad and clean buttons and the
 * owner of the mark touch listener.
 */
public class ScanViewer extends BaseViewer implements View.OnClickListener {

    /**
     * Holds the graphics group plus the creatingMeasure, creatingAnnotation, selectedMeasure and
     * selectedAnnotation fields that the touch and click code moves items between.
     */
    USMarkView markView;

    TextView timeLabel;
    TextView gainLabel;
    TextView zoomLabel;
    TextView miLabel;

    /**
     * Kept for the life of the process, so views found by the latest attach replace the ones from
     * earlier attaches.
     */
    protected static ScanViewer instance;

    protected ScanViewer() {

    }

    /**
     * Synchronized so that two threads calling this at the same time still get one instance.
     */
    public static synchronized ScanViewer getInstance(){
        if(instance == null){
            instance = new ScanViewer();
        }
        return instance;
    }

    /**
     * Set only when bind accepts data. startMarkCreation loads it into the processor to get the
     * measurement scale.
     */
    ScanData scanData;
    /**
     * The frame of the last accepted scan. The vertical fling code reads its model name to choose
     * between plane switching and frame stepping.
     */
    ImageFrame frame;

    RelativeLayout fiveButtonsLayout;
    USButton upButton;
    USButton leftButton;
    ImageButton sureButton;
    USButton rightButton;
    USButton downButton;

    ImageButton cleanButton;     //标注-清除按钮

    EditText annotationInput;       //标注文字输入框

    USButton outLeftButton;
    USButton outRightButton;

    GestureDetector gestureDetector;

    TextView biopsyPositionLabel;
    TextView biopsyPositionXLabel;
    TextView biopsyAngleLabel;

    /**
     * Pixels in ten millimetres on this display, set in attach. Touch points for measures are
     * shifted by 0.7 of it. For example, if 10 mm is 63 px, the shift is 44.1 px on each axis.
     */
    public static float tenMmPixels;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the viewer, so
     * setTextAlpha runs on that thread even though FadeThread produces the steps.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 20004 is handled. Its obj is a boxed fade step from 0 to 10.
            if(msg.what == 20004){
                int obj = (Integer) msg.obj;
                setTextAlpha(obj);
            }
        }
    };

    /**
     * At most one fade is meant to send steps at a time; restartFade cancels the previous thread
     * before starting another.
     */
    protected FadeThread fadeThread = null;

    /**
     * Receives 8193 or 8194 on horizontal flings. While it is null, horizontal flings do nothing.
     */
    protected Handler messageHandler;

    @Override
    public void attach(Activity activity){
        super.attach(activity);

        // The layout is inflated again on every attach, and every view field below points into
        // this new tree.
        rootView = this.activity.getLayoutInflater().inflate(R.layout.general_viewer, null);
        scaleView = (USScaleView) rootView.findViewById(R.id.general_scale);
        imageView = (USImageView) rootView.findViewById(R.id.general_image);
        grayBars = (ImageView) rootView.findViewById(R.id.general_grayBars);
        miLabel = (TextView) rootView.findViewById(R.id.general_mi_label);

        timeLabel = (TextView) rootView.findViewById(R.id.general_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.general_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.general_zoomlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.general_patient_view);

        liveLabel = (TextView) rootView.findViewById(R.id.general_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.general_count_label);
        markView = (USMarkView) rootView.findViewById(R.id.mark_view);

        biopsyView = (USBiopsyView) rootView.findViewById(R.id.general_biopsy);

        biopsyPositionLabel = (TextView) rootView.findViewById(R.id.general_biopsy_position_label);
        biopsyPositionXLabel = (TextView)rootView.findViewById(R.id.general_biopsy_position_x_label);
        biopsyAngleLabel = (TextView) rootView.findViewById(R.id.general_biopsy_angel_label);

        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.general_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.general_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.general_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.general_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.general_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.general_btn_down);

        outLeftButton = (USButton) rootView.findViewById(R.id.general_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.general_btn_out_right);

        cleanButton = (ImageButton) rootView.findViewById(R.id.general_clean);

        annotationInput = (EditText) rootView.findViewById(R.id.general_annote_editext);

        infoView = (LinearLayout) rootView.findViewById(R.id.general_information);

        // applyDimension converts 10 mm to pixels using the display metrics of this activity.
        tenMmPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        // Both calls need the views found above, so they must stay after the lookups.
        bindButtons();
        setupGestures();

        // If auto-show is off, start with labels hidden
        if (!BaseViewer.autoShow) {
            // Alpha step 0 makes the time, gain, depth and MI labels fully transparent.
            setTextAlpha(0);
        }

        // The full display height is the baseline for detecting the soft keyboard from the visible
        // window frame.
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight(); //屏幕高度
        keyboardShown = false;
        // If more than a third of the screen is hidden, the keyboard counts as shown. Example:
        // screenHeight 1920 and a visible frame 1100 tall give a difference of 820, which is above
        // 640, so the keyboard counts as shown.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                ScanViewer.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int heightDifference = (int) (screenHeight - (rect.bottom - rect.top));
                boolean isKeyboardShown = heightDifference > ((float)screenHeight / 3);
                // Global layout fires often, so the input is moved only when the keyboard state
                // flips.
                if((keyboardShown && !isKeyboardShown) || (!keyboardShown && isKeyboardShown)) {
                    keyboardShown = isKeyboardShown;
                    if (markView.selectedAnnotation != null) { //当显示编辑框时，弹出键盘，需要把编辑框也向上移动
                        Sprite.Bounds annotateLabelBounds = markView.selectedAnnotation.getBounds();
                        if (!isKeyboardShown) {//键盘已经收起
                            annotationInput.setX(annotateLabelBounds.left);
                            annotationInput.setY(annotateLabelBounds.top);
                        } else {
                            // Example: with screenHeight 1920 and a difference of 820, the visible
                            // height is 1100. A label top of 1050 is above 1020, so the input
                            // moves to 1920 - 820 - 150 = 950, which keeps it above the keyboard.
                            if(annotateLabelBounds.top > rect.bottom - rect.top - 80) {
                                //若建议的顶部小于等于键盘的顶部则顶部不动，否则向上移动
                                annotationInput.setY(screenHeight - heightDifference - 150);
                            }
                        }
                    }
                }
            }
        };
        // The listener sits on the window decor view, so it sees layout passes of the whole window
        // and not only of rootView.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Takes the scale from the shared processor and passes the viewer's shown flag to the scale
     * view as its revert setting.
     */
    protected void applyDataScale(ScanData data) {
        ImageProcessor processor = this.processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");

        scaleView.setScale(processor.getScale());
        scaleView.setRevert(shown);
    }

    @Override
    public boolean canClose(){
        return true;
    }

    @Override
    public void bind(ScanData data) {
        ImageProcessor processor = this.processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
        if (data != null && data.time != null && processor.prepare(imageView.getWidth(), imageView.getHeight())) {
            scanData = data;
            frame = data.imageFrame;
            applyDataScale(data);

            // Draw source scan data
            imageView.showScanData(data, 0, ready, shown);

            // Draw gray bars
            Bitmap grayBar = processor.getGrayBar(frame);
            // The gray bar bitmap is stretched to exactly fill the grayBars view. Example: a
            // 20x256 bar in a 40x512 view gives scale factors 2 and 2.
            float grayBarWidth = (float) grayBar.getWidth();
            float grayBarHeight = (float) grayBar.getHeight();
            float imageViewWidth = (float) grayBars.getWidth();
            float imageViewHeight = (float) grayBars.getHeight();
            // Before layout the view has no size, and scaling would divide by zero or produce an
            // empty bitmap, so that case is skipped.
            if(imageViewHeight > 0 && imageViewWidth > 0) {
                Matrix matrix = new Matrix();
                matrix.setScale(imageViewWidth  / grayBarWidth, imageViewHeight / grayBarHeight);
                Bitmap matrixBitmap = Bitmap.createBitmap(grayBar, 0, 0, grayBar.getWidth(), grayBar.getHeight(), matrix, true);
                grayBars.setImageBitmap(matrixBitmap);
            }

            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(time.format(data.time));
            gainLabel.setText("GN: " + data.gain + "dB");
            // The depth shown is the entry of the frame's depth table at the data's depth index,
            // in millimetres.
            zoomLabel.setText("D: " + data.imageFrame.depthTable.depths[data.depthIndex] + "mm");
            if(miLabel != null){
                // Metrics for index 0 with false supply the MI and TIS values that follow their
                // localized prefixes.
                ImageFrame.ScanMetrics metrics = data.imageFrame.getMetrics(0, false);
                String tis = activity.getResources().getString(R.string.mi) + metrics.mi + "  " + activity.getResources().getString(R.string.tis) + metrics.tis;
                miLabel.setText(tis);
            }

            if(biopsyView != null) {
                biopsyView.update(data);
            }
        }
        // Runs for every non-null data, whether or not it was drawn, so bind always releases the
        // frame it was handed.
        if (data != null) data.imageFrame.release();
    }

    @Override
    protected void setInfoVisible(boolean visible) {
        super.setInfoVisible(visible);
        restartFade(visible);
    }

    @Override
    public void setModeLabel(int mode) {
        super.setModeLabel(mode);

        if (mode == 1) {
            if(markView != null)
                markMoved = false;
        } else {
            // Exiting biopsy mode
            if(biopsyView != null) {
                biopsyMode = false;
                biopsyAngleLabel.setVisibility(View.INVISIBLE);
                biopsyPositionLabel.setVisibility(View.INVISIBLE);
                biopsyPositionXLabel.setVisibility(View.INVISIBLE);
                setFiveButtonsVisible(false);
            }
        }
    }

    public void clearMarks() {
        // After clearing, this also ends a mark being created, closes the annotation editor and
        // the clean button and drops the highlight state.
        if( markView.graphics != null) {
            markView.graphics.clearAll();
            markView.creatingMeasure = null;
            markView.creatingAnnotation = null;
            // saveAnnotation writes any open input text into the selected annotation, deselects
            // it, empties the input and hides both the input and the clean button.
            saveAnnotation();
            markView.invalidate();
            markView.graphics.hasHighlight = false;
            markMoved = false;
            setFiveButtonsVisible(false);
        }
    }

    /**
     * Drops the selection in the marks shown; the marks themselves stay.
     */
    public void clear() {
        // No-op until graphics exist.
        if (markView.graphics != null) markView.graphics.clear();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void startMarkCreation(MarkItem markItem) {
        //开启描画时，关闭生物针功能
        if (biopsyMode) {
            biopsyMode = false;
            biopsyAngleLabel.setVisibility(View.INVISIBLE);
            biopsyPositionLabel.setVisibility(View.INVISIBLE);
            biopsyPositionXLabel.setVisibility(View.INVISIBLE);
            setFiveButtonsVisible(false);
        }

        if(markView == null){
            return;
        }

        if (markView.creatingAnnotation != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }
        if(markView.selectedAnnotation != null){
            // An annotation left open is saved before anything else, so its text is not lost when
            // the selection is dropped below.
            saveAnnotation();
        }
        if (markView.creatingMeasure != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }
        // At most four measures may exist. A fifth is refused with a long toast and the mark view
        // is not changed.
        if(markItem.getType() == 1 && markView.graphics.countGraphics(1) >= 4) {
            Log.d("TTT", "Too much Measuring.");
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
            return;
        }

        // Remove the highlight graphic
        if (markItem.getType() == 1 && markView.graphics.hasHighlight && ((Sprite) markItem).isHighlight()
                && markView.graphics.getHighlightSprite() != null) {
            MarkItem oldHighlightGraphic = markView.graphics.getHighlightSprite();
            markView.graphics.removeGraphic(oldHighlightGraphic);
            markView.graphics.hasHighlight = false;
            markMoved = false;
        }
        // Drops the selection on existing marks, so that only the new item is active.
        markView.graphics.clear();
        markView.graphics.addGraphic(markItem);
        if (markItem.getType() == 1) {
            markView.creatingMeasure = (Sprite) markItem;
            ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
            // Uses the last bound scan, so the measure's X scale matches the frame on screen.
            processor.load(scanData);
            float scaleX = processor.getScale();
            markView.creatingMeasure.setScaleX(scaleX);
            // The measure is hidden or shown according to the inherited enabled flag.
            markView.creatingMeasure.setVisible(enabled);
            // Set up images
            Bitmap image1, image2;
            // Highlight items use bitmap 4 for both images. Other measures use their own index,
            // with the second flag set to true for the second image.
            if (markView.creatingMeasure.isHighlight()) {
                image1 = markView.getMarkBitmap(4, false);
                image2 = markView.getMarkBitmap(4, false);
            } else {
                image1 = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), false);
                image2 = markView.getMarkBitmap(markView.creatingMeasure.getIndex(), true);
            }
            markView.creatingMeasure.setImages(image1, image2);
            markView.selectedMeasure = null;
        } else if (markItem.getType() == 2) {
            markView.creatingAnnotation = (AnnotationLabel) markItem;
            markView.creatingAnnotation.select();
            markView.selectedAnnotation = null;
        }
        markView.invalidate();

        // Set up the markView to process creating message
        markView.setClickable(true);
        markView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Every touch on the marks hides the soft keyboard of the annotation input.
                imm.hideSoftInputFromWindow(annotationInput.getWindowToken(), 0);
                // In biopsy mode the touch goes to ignoreTouch, which returns false without
                // changing any marks.
                if (biopsyMode) {
                    return ignoreTouch(view, motionEvent);
                } else {
                    return handleMarkTouch(view, motionEvent);
                }
            }

            //处理在生物针模式下屏蔽描画操作
            protected boolean ignoreTouch(View view, MotionEvent motionEvent) {
                return false;
            }

            // Always returns false, so markView's own touch handling still runs after this one.
            protected boolean handleMarkTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                final ImageProcessor.Point cursorPoint = new ImageProcessor.Point(x, y);  //被点下的那个点
                // Touch point shifted up and left by 0.7 of ten millimetres
                ImageProcessor.Point newPoint = new ImageProcessor.Point((float) (x-tenMmPixels*0.7), (float) (y-tenMmPixels*0.7));
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchActive = true;
                        motionEvent.getY();
                        // The first tap on an unplaced annotation gives it a box 50 px tall and as
                        // wide as the input. The box is clamped so the input fits. Example: a root
                        // 1080 wide with an input 400 wide limits x to 600.
                        if(markView.creatingAnnotation != null && !markView.creatingAnnotation.hasBounds()) {
                            // Keep the annotation box inside the view
                            if (y > rootView.getHeight() - annotationInput.getHeight()) {
                                y = rootView.getHeight() - annotationInput.getHeight();
                            }
                            if (x > rootView.getWidth() - annotationInput.getWidth() - 80) {
                                x = rootView.getWidth() - annotationInput.getWidth() - 80;
                            }
                            Sprite.Bounds bounds = new Sprite.Bounds(x,y,annotationInput.getWidth(),50);
                            markView.creatingAnnotation.setBounds(bounds);
                            markView.invalidate();
                            // Once the annotation has bounds it moves from creating to selected,
                            // and the code below opens the input over it.
                            if(markView.creatingAnnotation.hasBounds()) {
                                markView.selectedAnnotation = markView.creatingAnnotation;
                                markView.creatingAnnotation = null;
                            }
                        }else{
                            // A measure that is not yet movable is still taking points. Highlights
                            // take the raw touch point; other measures take the shifted one.
                            // Creation ends once the measure reports movable.
                            if (markView.creatingMeasure != null && !markView.creatingMeasure.isMovable()) {
                                //正在轨迹绘画处于没绘完的状态
                                if (markView.creatingMeasure.isHighlight()) {
                                    markView.creatingMeasure.onTouch(cursorPoint);
                                } else {
                                    markView.creatingMeasure.onTouch(newPoint);
                                    markView.invalidate();
                                    if (markView.creatingMeasure.isMovable()) {
                                        markView.creatingMeasure = null;
                                    }
                                    MarkItem hitGraphic = markView.graphics.findGraphic(newPoint);
                                    if (hitGraphic != null && hitGraphic.getType() == 1) {
                                        markView.selectedMeasure = (Sprite) hitGraphic;
                                    }
                                }
                            } else {
                                //轨迹绘制结束
                                markView.graphics.clear();
                                markView.selectedMeasure = null;
                                MarkItem hitGraphic = markView.graphics.findGraphic(cursorPoint);
                                if (hitGraphic != null) {
                                    if(hitGraphic.getType() == 1){
                                        markView.selectedMeasure = (Sprite)hitGraphic;
                                    }else if(hitGraphic.getType() == 2){
                                        saveAnnotation();
                                        markView.selectedAnnotation = (AnnotationLabel) hitGraphic;
                                    }
                                } else {
                                    // An empty tap after a highlight was drawn counts as hitting
                                    // it when it lands within 20 px of its outline. The highlight
                                    // is then selected by hit-testing 5 px inside the top-left of
                                    // its bounds.
                                    if (markMoved) {
                                        FreehandAreaTool h = (FreehandAreaTool) markView.graphics.getHighlightSprite();
                                        if (h != null){
                                            if(isNearPoint(h.getPoints(), cursorPoint)){
                                                Sprite.Bounds bounds = h.getBounds();
                                                float x1 = bounds.left + 5;
                                                float y1 = bounds.top + 5;
                                                ImageProcessor.Point auxPoint = new ImageProcessor.Point(x1, y1);
                                                MarkItem outlineHit = markView.graphics.findGraphic(auxPoint);
                                                if (outlineHit != null && outlineHit.getType() == 1) {
                                                    markView.selectedMeasure = (Sprite) outlineHit;
                                                }
                                            }
                                        }
                                    }
                                    // A tap on empty space commits and closes any open annotation.
                                    saveAnnotation();
                                }
                            }
                        }
                        // The clean button sits 40 px in from the selected measure's right edge
                        // and 10 px below its top, or at the top-right corner of a selected
                        // annotation.
                        if(markView.selectedMeasure != null) {
                            if(markView.selectedMeasure.isSelected()) {
                                cleanButton.setX(markView.selectedMeasure.getBounds().left + markView.selectedMeasure.getBounds().width - 40);
                                cleanButton.setY(markView.selectedMeasure.getBounds().top + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                                // Selecting a highlight sets markMoved, which tells the clean
                                // action to reset the highlight flag when the highlight is
                                // removed.
                                if(markView.selectedMeasure.isHighlight()){
                                    markMoved = true;
                                }
                            }
                        } else {
                            if(markView.selectedAnnotation != null){
                                cleanButton.setX(markView.selectedAnnotation.getBounds().left + markView.selectedAnnotation.getBounds().width);
                                cleanButton.setY(markView.selectedAnnotation.getBounds().top);
                                cleanButton.setVisibility(View.VISIBLE);
                            }else{
                                cleanButton.setVisibility(View.INVISIBLE);
                            }
                        }
                        markView.invalidate();
                        // The pad appears only for a selected measure that has an icon. markView
                        // stops being clickable when nothing is selected and either nothing is
                        // being created or a highlight being created is closed.
                        if (markView.selectedMeasure != null) {
                            markView.setClickable(true);
                            if (markView.selectedMeasure.getIcon() != null) {
                                setFiveButtonsVisible(true);
                            }
                        }else{
                            setFiveButtonsVisible(false);
                            if (markView.creatingMeasure == null) {
                                // Restore default behavior of markView
                                markView.setClickable(false);
                            } else if (markView.creatingMeasure.isHighlight()) {
                                if (((FreehandAreaTool)markView.creatingMeasure).isClosed()) {
                                    // Restore default behavior of markView
                                    markView.setClickable(false);
                                }
                            }
                        }
                        // The input overlays the annotation's bounds. It shows the existing text,
                        // or the localized hint when there is none.
                        if(markView.selectedAnnotation != null){
                            Sprite.Bounds bounds = markView.selectedAnnotation.getBounds();
                            annotationInput.setX(bounds.left);
                            annotationInput.setY(bounds.top);
                            annotationInput.setWidth((int)bounds.width);
                            String str = markView.selectedAnnotation.getText();
                            if(str != null && str.length() > 0){
                                annotationInput.setText(str);
                            }else{
                                annotationInput.setHint(MyApplication.getInstance().getResources().getString(R.string.annotate));
                            }
                            annotationInput.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A highlight being drawn grows with every move point. Otherwise the
                        // selected measure's icon follows the finger with the same 0.7 of ten
                        // millimetres shift used on press.
                        if (markView.creatingMeasure != null && markView.creatingMeasure.isHighlight()) {
                            x = motionEvent.getX();
                            y = motionEvent.getY();
                            final ImageProcessor.Point modifyPoint = new ImageProcessor.Point(x, y);
                            markView.creatingMeasure.onTouch(modifyPoint);
                            markView.invalidate();
                            markMoved = true;
                        } else if (markView.selectedMeasure != null && markView.selectedMeasure.getIcon() != null) {
                            touchActive = false;
                            markView.selectedMeasure.getIcon().x = (float)(motionEvent.getX() - tenMmPixels*0.7);
                            markView.selectedMeasure.getIcon().y = (float)(motionEvent.getY() - tenMmPixels*0.7);
                            markView.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger adds the last point, closes the freehand area and
                        // ends its creation.
                        if (markView.creatingMeasure != null && markView.creatingMeasure.isHighlight()) {
                            // Point up
                            x = motionEvent.getX();
                            y = motionEvent.getY();
                            final ImageProcessor.Point upPoint = new ImageProcessor.Point(x, y);
                            markView.creatingMeasure.onTouch(upPoint);
                            ((FreehandAreaTool)markView.creatingMeasure).close();
                            markView.creatingMeasure = null;
                        }
                        touchActive = false;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The nearest point counts only if it is under 50 px, and the result is true only when it is
     * under 20 px. An empty list gives false. Example: a nearest point 15 px away gives true; 30
     * px gives false.
     */
    private boolean isNearPoint(ArrayList<ImageProcessor.Point> points, ImageProcessor.Point point){
        float minDistance = 10000;
        for(int i = 0; i < points.size(); i++){
            ImageProcessor.Point p = points.get(i);
            float dis = (float)Math.sqrt((p.x - point.x)*(p.x - point.x) + (p.y - point.y)*(p.y - point.y));
            if(dis < 50 && dis < minDistance){
                minDistance = dis;
            }
        }
        return minDistance < 20;
    }

    /**
     * Set when a press starts, and cleared on an icon drag or when the finger lifts.
     */
    boolean touchActive;
    /**
     * True after a highlight was drawn by moving or was selected. The empty-tap reselection and
     * the clean action read it.
     */
    boolean markMoved = false;

    /**
     * No-op when no annotation is selected. Otherwise it copies the input's text, width, height
     * and text size into the annotation and then closes the editor.
     */
    protected void saveAnnotation(){
        if(markView.selectedAnnotation != null){
            String title = annotationInput.getText().toString();
            markView.selectedAnnotation.setText(title);
            int width = annotationInput.getWidth();
            int height = annotationInput.getHeight();
            Sprite.Bounds bounds = markView.selectedAnnotation.getBounds();
            bounds.width = width;
            bounds.height = height;
            markView.selectedAnnotation.setBounds(bounds);
            float textSize = annotationInput.getTextSize();
            markView.selectedAnnotation.setTextSize(textSize);
            markView.selectedAnnotation = null;

            annotationInput.setText("");
            annotationInput.setVisibility(View.INVISIBLE);
            cleanButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Layouts without a biopsy view make this and setBiopsyRevert no-ops.
     */
    public void setBiopsyRight(boolean b) {

        if(biopsyView == null) {
            return;
        }

        biopsyView.setBiopsyR(b);
    }
    public void setBiopsyRevert(boolean revert) {

        if(biopsyView == null) {
            return;
        }
        biopsyView.setRevert(revert);
    }

    /**
     * Hiding the pad also hides the two outer buttons. Showing it leaves them as setBiopsyMode set
     * them.
     */
    protected void setFiveButtonsVisible(boolean visible){
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Biopsy type 1 shows position and angle, and type 2 shows X and Y positions with a radius.
     * Any other type hides the labels and the pad and returns before the pad is shown.
     */
    protected void updateBiopsyLabels() {
        // Keeps one decimal place, so 12.345 prints as 12.3 and 0.04 prints as 0.0.
        DecimalFormat df = new DecimalFormat("##0.0"); //这是设置了保留几位小数点
        String biopsyPositionStr = MyApplication.getInstance().getResources().getString(R.string.position);
        String biopsyRadiusStr = MyApplication.getInstance().getResources().getString(R.string.radius);
        String biopsyAngleStr = MyApplication.getInstance().getResources().getString(R.string.angle);
        if(USBiopsyView.biopsyType == 1) {
            biopsyPositionLabel.setText(biopsyPositionStr + "：" + df.format(USBiopsyView.lineParams.position) + "mm");
            biopsyAngleLabel.setText(biopsyAngleStr + USBiopsyView.lineParams.angle + "°");
            biopsyPositionLabel.setVisibility(View.VISIBLE);
            biopsyPositionXLabel.setVisibility(View.INVISIBLE);
            biopsyAngleLabel.setVisibility(View.VISIBLE);
            biopsyAngleLabel.invalidate();
        }else if(USBiopsyView.biopsyType == 2) {
            biopsyPositionLabel.setText(biopsyPositionStr + "Y：" + df.format(USBiopsyView.arbitraryParams.positionY) + "mm");
            biopsyPositionXLabel.setText(biopsyPositionStr + "X：" + df.format(USBiopsyView.arbitraryParams.positionX) + "mm");
            biopsyAngleLabel.setText(biopsyRadiusStr + df.format(USBiopsyView.arbitraryParams.radius) + "mm");
            biopsyPositionLabel.setVisibility(View.VISIBLE);
            biopsyPositionXLabel.setVisibility(View.VISIBLE);
            biopsyAngleLabel.setVisibility(View.VISIBLE);
        }else{
            //其他模式
            biopsyPositionLabel.setVisibility(View.INVISIBLE);
            biopsyPositionXLabel.setVisibility(View.INVISIBLE);
            biopsyAngleLabel.setVisibility(View.INVISIBLE);
            setFiveButtonsVisible(false);
            return;
        }
        setFiveButtonsVisible(true);
    }

    @Override
    public void onClick(View v) {
        if(biopsyMode) {
            switch (v.getId()) {
                case R.id.general_btn_up:
                case R.id.enhance_btn_up:
                    biopsyView.move(0);
                    break;
                case R.id.general_btn_right:
                case R.id.enhance_btn_right:
                    // For biopsy type 2 the right and left buttons use codes 4 and 5; for other
                    // types they use 3 and 2, the same codes as the outer left and right buttons.
                    if (USBiopsyView.biopsyType == 2) {
                        biopsyView.move(4);
                    } else {
                        biopsyView.move(3);
                    }
                    break;
                case R.id.general_btn_left:
                case R.id.enhance_btn_left:
                    if (USBiopsyView.biopsyType == 2) {
                        biopsyView.move(5);
                    } else {
                        biopsyView.move(2);
                    }
                    break;
                case R.id.general_btn_out_right:
                case R.id.enhance_btn_out_right:
                    biopsyView.move(2);
                    break;
                case R.id.general_btn_out_left:
                case R.id.enhance_btn_out_left:
                    biopsyView.move(3);
                    break;
                case R.id.general_btn_sure:
                case R.id.enhance_btn_sure:
                    // Confirming leaves biopsy mode and returns before the label refresh, so the
                    // labels stay hidden.
                    biopsyMode = false;
                    biopsyAngleLabel.setVisibility(View.INVISIBLE);
                    biopsyPositionLabel.setVisibility(View.INVISIBLE);
                    biopsyPositionXLabel.setVisibility(View.INVISIBLE);
                    setFiveButtonsVisible(false);
                    return;
                case R.id.general_btn_down:
                case R.id.enhance_btn_down:
                    biopsyView.move(1);
                    break;
                default:
                    return;
            }
            updateBiopsyLabels();
        }else if(!biopsyMode) {
            switch (v.getId()) {
                case R.id.general_btn_up:
                case R.id.enhance_btn_up:
                case R.id.color_btn_up:
                case R.id.color_ex_btn_up:
                    // Each arrow press moves the selected measure's icon by 2 px. Without a
                    // selected measure or icon it returns without redrawing.
                    if (markView.selectedMeasure != null) {
                        Sprite.Icon icon = markView.selectedMeasure.getIcon();
                        if (icon != null) {
                            icon.y -= 2;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.general_btn_right:
                case R.id.enhance_btn_right:
                case R.id.color_btn_right:
                case R.id.color_ex_btn_right:
                    if (markView.selectedMeasure != null) {
                        Sprite.Icon icon = markView.selectedMeasure.getIcon();
                        if (icon != null) {
                            icon.x += 2;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.general_btn_left:
                case R.id.enhance_btn_left:
                case R.id.color_btn_left:
                case R.id.color_ex_btn_left:
                    if (markView.selectedMeasure != null) {
                        Sprite.Icon icon = markView.selectedMeasure.getIcon();
                        if (icon != null) {
                            icon.x -= 2;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.general_btn_sure:
                case R.id.enhance_btn_sure:
                case R.id.color_btn_sure:
                case R.id.color_ex_btn_sure:
                    if (markView.selectedMeasure != null) {
                        // Confirm drops the measure's selection and hides the pad, but the measure
                        // itself stays.
                        markView.selectedMeasure.clear();
                        markView.selectedMeasure = null;
                        setFiveButtonsVisible(false);
                    } else {
                        return;
                    }
                    break;
                case R.id.general_btn_down:
                case R.id.enhance_btn_down:
                case R.id.color_btn_down:
                case R.id.color_ex_btn_down:
                    if (markView.selectedMeasure != null) {
                        Sprite.Icon icon = markView.selectedMeasure.getIcon();
                        if (icon != null) {
                            icon.y += 2;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.general_clean:
                case R.id.enhance_clean:
                case R.id.color_clean:
                case R.id.color_ex_clean:
                    if(markView.selectedMeasure != null){
                        // Clean removes the selected measure, or else the selected annotation. The
                        // measure path returns early, so it never reaches the final invalidate and
                        // leaves selectedMeasure unchanged.
                        markView.graphics.removeGraphic(markView.selectedMeasure);
                        cleanButton.setVisibility(View.INVISIBLE);
                        markView.invalidate();
                        fiveButtonsLayout.setVisibility(View.INVISIBLE);
                        // When the removed mark was the moved highlight, the highlight flag is
                        // reset so a new highlight can start.
                        if(markMoved){
                            markView.graphics.hasHighlight = false;
                            markMoved = false;
                        }
                        return;
                    }else if(markView.selectedAnnotation != null){
                        markView.graphics.removeGraphic(markView.selectedAnnotation);
                        markView.selectedAnnotation = null;
                        annotationInput.setHint(MyApplication.getInstance().getResources().getString(R.string.annotate));
                        annotationInput.setVisibility(View.INVISIBLE);
                        cleanButton.setVisibility(View.INVISIBLE);
                    }else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            markView.invalidate();
        }
    }

    /**
     * The previous thread is cancelled first so that two fades do not interleave their alpha
     * steps. Showing fades the labels in, and hiding fades them out.
     */
    protected void restartFade(boolean fadeIn) {
        // Both branches differ only in direction. A cancelled thread stops once its current 100 ms
        // sleep ends.
        if (fadeIn) {
            if (fadeThread != null) {
                fadeThread.cancel();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(true);
            fadeThread.start();
        } else {
            if (fadeThread != null) {
                fadeThread.cancel();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(false);
            fadeThread.start();
        }
    }

    /**
     * All eight controls route to onClick, which sorts them by view id.
     */
    protected void bindButtons() {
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
     * The root view consumes every touch, feeds it to the gesture detector and takes focus, which
     * moves focus away from the annotation input.
     */
    protected void setupGestures() {
        gestureDetector = new GestureDetector(activity, new GestureListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                return true;
            }
        });
        rootView.setClickable(true);
        rootView.setLongClickable(true);
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x_diff = e1.getX() - e2.getX();
            float y_diff = e1.getY() - e2.getY();
            float abs_x = Math.abs(x_diff);
            float abs_y = Math.abs(y_diff);
            SessionState session = ProbeRegistry.getInstance(activity).getSession();
            if (abs_x > abs_y) {
                // Horizontal swipe
                if (session != null && !session.isScanning()) {
                    if (messageHandler != null) {
                        Message msg;
                        if (x_diff > 0) {
                            msg = new Message();
                            msg.what = 8193;
                            messageHandler.sendMessage(msg);
                        } else {
                            msg = new Message();
                            msg.what = 8194;
                            messageHandler.sendMessage(msg);
                        }
                    }
                }
            } else {
                // Vertical swipe
                if (session != null && session.isScanning()) {
                    if (y_diff > 0) {
                        // Swipe up
                        if (!autoShow) {
                            applyAutoShow(true, false);
                        }
                        // Probes whose model name starts with either prefix switch among four
                        // planes, and the session is cast to a multi-plane session. Other probes
                        // step the session to the previous or next frame.
                        if (frame.getModelName().startsWith("SW-1C ") || frame.getModelName().startsWith("SA-1C ")) {
                            MultiPlaneSession planeSession;
                            planeSession = (MultiPlaneSession) ProbeRegistry.getInstance(activity).getSession();
                            // Example for an upward swipe: with shown set, plane 0 gives (4 + 0 -
                            // 1) % 4 = 3; with shown cleared, it gives 1. With limited planes, 3
                            // is replaced by 2 when shown and by 0 otherwise, so only planes 0 to
                            // 2 are used.
                            int t = (4 + planeSession.getPlane() - 1) % 4;
                            if (!BaseViewer.shown) {
                                t = (planeSession.getPlane() + 1) % 4;
                            }
                            if(planeSession.hasLimitedPlanes()){
                                if(t == 3) {
                                    if(!BaseViewer.shown){
                                        t = 0;
                                    }else{
                                        t = 2;
                                    }
                                }
                                planeSession.setPlane(t);
                            }else{
                                planeSession.setPlane(t);
                            }

                        } else {
                            // The shown flag reverses the stepping direction, and a downward swipe
                            // reverses it again.
                            if (BaseViewer.shown) {
                                session.previous();
                            } else {
                                session.next();
                            }
                        }
                    } else {
                        // Swipe down
                        if (!autoShow) {
                            applyAutoShow(true, false);
                        }
                        if (frame.getModelName().startsWith("SW-1C ") || frame.getModelName().startsWith("SA-1C ")) {
                            MultiPlaneSession planeSession;
                            planeSession = (MultiPlaneSession) ProbeRegistry.getInstance(activity).getSession();
                            // A downward swipe mirrors the upward one. Shown steps forward, and
                            // with limited planes 3 becomes 0 when shown and 2 otherwise.
                            int t = (4 + planeSession.getPlane() - 1) % 4;
                            if (BaseViewer.shown) {
                                t = (planeSession.getPlane() + 1) % 4;
                            }
                            if(planeSession.hasLimitedPlanes()){
                                if(t == 3) {
                                    if(BaseViewer.shown){
                                        t = 0;
                                    }else{
                                        t = 2;
                                    }
                                }
                                planeSession.setPlane(t);
                            }else{
                                planeSession.setPlane(t);
                            }
                        } else {
                            if (!BaseViewer.shown) {
                                session.previous();
                            } else {
                                session.next();
                            }
                        }
                    }
                }
            }
            // The base listener's result is returned, so a fling is not reported as consumed here.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Places the result panel, 180 x 70 density units, at the right edge, 4.5 panel heights above
     * the bottom. Example: at density 2 on a 1080x1920 view it sits at (720, 1290) and is 360x140.
     */
    public void showMeasureResult(GraphicGroup graphic) {
        int width1 = markView.getWidth();
        int height1 = markView.getHeight();
        float testWidth = MyApplication.getDensity() * 180;
        float testHeight = MyApplication.getDensity() * 70;
        Sprite.Bounds bgBounds = new Sprite.Bounds(width1 - testWidth, height1 - 4.5f * testHeight, testWidth, testHeight);
        ItemGroup.setSharedBounds(bgBounds);
        markView.setGraphics(graphic);

        // The pad is left alone in biopsy mode because it steers the guide there.
        if(!biopsyMode) {
            setFiveButtonsVisible(false);
        }
        cleanButton.setVisibility(View.INVISIBLE);
        annotationInput.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs ten 100 ms steps, about one second. A fade in sends steps 1 to 10, and a fade out sends
     * 9 down to 0.
     */
    protected class FadeThread extends Thread {

        boolean fadeIn = false;
        /**
         * Volatile so that cancel, called from another thread, is seen by the loop.
         */
        volatile boolean running = true;

        public void setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int t = 0;
            while (running && t < 10) {
                try {
                    // An interrupt only cuts that step short; the loop still counts the step and
                    // goes on.
                    sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ++t;
                // Checked again after the sleep so that a thread cancelled while sleeping sends no
                // further step.
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    if (fadeIn) {
                        msg.obj = t;
                    } else {
                        msg.obj = 10 - t;
                    }
                    handler.sendMessage(msg);
                }
            }
        }
    }
    public void setBiopsyMode(int in_mode) {

        if(biopsyView == null) {
            return;
        }

        // The view gets the mode before the flags change, and the label refresh at the end reads
        // its biopsy type.
        biopsyView.setBiopsy(in_mode);

        // Mode 2 shows the outer buttons and mode 1 hides them. Mode 0 leaves biopsy mode; the
        // label refresh below then hides its labels and buttons.
        if(in_mode == 0) {
            biopsyMode = false;
        }else if(in_mode == 1) {
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
            biopsyMode = true;
        }else if(in_mode == 2){
            outLeftButton.setVisibility(View.VISIBLE);
            outRightButton.setVisibility(View.VISIBLE);
            biopsyMode = true;
        }

        updateBiopsyLabels();
    }
    /**
     * Routes input: touches on marks are ignored and pad buttons steer the biopsy guide while it
     * is set.
     */
    boolean biopsyMode = false;

    /**
     * Must be called for horizontal flings to have any effect.
     */
    public void setHandler(Handler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Maps step t to alpha 255 * t / 10 with integer division, so 3 gives 76 and 10 gives 255. All
     * labels keep the same cream colour and only alpha changes.
     */
    protected void setTextAlpha(int t) {
        int alpha = 255 * t / 10;
        timeLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        gainLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        zoomLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        if(miLabel != null){
            miLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        }

        if(patientView != null) {

            // Patient labels follow the fade only when auto-show is on; otherwise they are always
            // transparent. The id label lookup decides whether the patient labels are present at
            // all.
            if (BaseViewer.autoShow) {
                TextView view = (TextView) patientView.findViewById(R.id.patient_id_label);
                if (view != null) {
                    view.setTextColor(Color.argb(alpha, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_name_label);
                    view.setTextColor(Color.argb(alpha, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_sex_label);
                    view.setTextColor(Color.argb(alpha, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_age_label);
                    view.setTextColor(Color.argb(alpha, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_lmp_label);
                    view.setTextColor(Color.argb(alpha, 245, 245, 220));
                }
            }else{
                TextView view = (TextView) patientView.findViewById(R.id.patient_id_label);
                if (view != null) {
                    view.setTextColor(Color.argb(0, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_name_label);
                    view.setTextColor(Color.argb(0, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_sex_label);
                    view.setTextColor(Color.argb(0, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_age_label);
                    view.setTextColor(Color.argb(0, 245, 245, 220));
                    view = (TextView)patientView.findViewById(R.id.patient_lmp_label);
                    view.setTextColor(Color.argb(0, 245, 245, 220));
                }
            }
        }
    }

    /**
     * Kept in a field so that the listener added in attach can be referred to later.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Last keyboard state seen by the layout listener. It starts false on every attach.
     */
    protected boolean keyboardShown;
    /**
     * Full display height taken in attach and compared with the visible frame to detect the
     * keyboard.
     */
    protected float screenHeight;

}
