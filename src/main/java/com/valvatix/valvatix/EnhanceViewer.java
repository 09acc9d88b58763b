/*
 * Drives a single shared screen, extending ScanViewer, that shows enhance-mode scans. attach
 * inflates the enhance_viewer layout, looks up its image, scale, label, biopsy and button views,
 * binds buttons and gestures, and registers a listener that tracks the soft keyboard. bind lets
 * the superclass fill the shared fields, then writes the enhance level, dynamic range, MI/TIS and
 * probe frequency from the EnhanceData. applyDataScale configures the depth scale, and
 * setTextAlpha fades the extra labels along with the inherited ones. attach must run before bind
 * or setTextAlpha, since both use enhLabel, drLabel and freqLabel without null checks.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.render.EnhanceData;
import app.render.ImageFrame;
import app.render.ImageProcessor;
import app.render.ScanData;
import app.render.ScanProbe;

public class EnhanceViewer extends ScanViewer {

	protected EnhanceViewer() {}
	protected static EnhanceViewer instance = null;
	
	/**
	 * Creates the instance lazily on first call; synchronized so two threads calling at once
	 * cannot both create one.
	 */
	public static synchronized EnhanceViewer getInstance() {
		if (instance == null) {
			instance = new EnhanceViewer();
		}
		
		return instance;
	}
	
	@Override
	protected void applyDataScale(ScanData data) {
		// Each call fetches the processor registered as "GENERAL_VIEW_DSCOR" and keeps it in the
		// inherited field, and its pixel size sets the scale's spacing.
		ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
		this.processor = processor;
		scaleView.setPixelSize(processor.getPixelSize(), false);
		// The cast requires an EnhanceData. The scale marks the depths of its gain (TGC) bands.
		scaleView.setMarks(((EnhanceData) data).getGain(), -1);
		scaleView.setRevert(shown);
	}
	
	EnhanceData enhanceData;
	ScanProbe probeInfo;
	
	TextView miLabel2;
	TextView enhLabel;
	TextView drLabel;
	TextView freqLabel;
	
	/**
	 * Keeps the stored flag and the biopsy view's own setting in step; a call made before attach
	 * is dropped, not remembered for later.
	 */
	public void setBiopsyEnhance(boolean status){
		if(biopsyView!= null){
			// The biopsyEnhance flag changes only once attach has found a biopsy view.
			this.biopsyEnhance = status;
			biopsyView.setBiopsyEnhance(status);
		}
	}
	@Override
	public void attach(Activity activity) {
		this.activity = activity;
		
		// Inflated with a null parent, so the root view is not added to any container here.
		rootView = activity.getLayoutInflater().inflate(R.layout.enhance_viewer, null);		
		imageView = (USImageView) rootView.findViewById(R.id.enhance_image);
		scaleView = (USScaleView) rootView.findViewById(R.id.enhance_scale);
		grayBars = (ImageView) rootView.findViewById(R.id.enhance_grayBars);
		miLabel2 = (TextView) rootView.findViewById(R.id.enhance_mi_label);
		timeLabel = (TextView) rootView.findViewById(R.id.enhance_timelabel);
		gainLabel = (TextView) rootView.findViewById(R.id.enhance_gainlabel);
		zoomLabel = (TextView) rootView.findViewById(R.id.enhance_zoomlabel);
		patientView = (LinearLayout) rootView.findViewById(R.id.enhance_patient_view);
		enhLabel = (TextView) rootView.findViewById(R.id.enhance_enh);
		drLabel = (TextView) rootView.findViewById(R.id.enhance_dr);
		freqLabel = (TextView) rootView.findViewById(R.id.enhance_f);
		liveLabel = (TextView) rootView.findViewById(R.id.enhance_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.enhance_count_label);
		markView = (USMarkView) rootView.findViewById(R.id.enhance_mark_view);
		biopsyView = (USBiopsyView) rootView.findViewById(R.id.enhance_biopsy);
		biopsyPositionLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_label);
		biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_x_label);
		biopsyAngleLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_angel_label);
		

		fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.enhance_fivebuttons_layout);
		upButton = (USButton) rootView.findViewById(R.id.enhance_btn_up);
		leftButton = (USButton) rootView.findViewById(R.id.enhance_btn_left);
		sureButton = (ImageButton) rootView.findViewById(R.id.enhance_btn_sure);
		rightButton = (USButton) rootView.findViewById(R.id.enhance_btn_right);
		downButton = (USButton) rootView.findViewById(R.id.enhance_btn_down);
		outLeftButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_left);
		outRightButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_right);
		cleanButton = (ImageButton) rootView.findViewById(R.id.enhance_clean);
		annotationInput = (EditText) rootView.findViewById(R.id.enhance_annote_editext);
		// Pixels that 10 mm spans on this display; at 254 dpi that is 10 / 25.4 * 254 = 100
		// pixels.
		tenMmPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0F, activity.getResources().getDisplayMetrics());
	
		infoView = (LinearLayout) rootView.findViewById(R.id.enhance_information);
		
		bindButtons();
		setupGestures();
		

		
		// Read once at attach, so every later keyboard check compares against this height.
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		keyboardShown = false;
		// Tracks the soft keyboard and keeps the annotation editor visible above it
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {        
		    @Override
		    public void onGlobalLayout() {
		        Rect r = new Rect();
		        
		        EnhanceViewer.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        // The height missing from the visible frame is taken as the keyboard; with
		        // screenHeight 1920 and a visible frame 1100 tall it is 820, above the 640
		        // threshold (1920 / 3), so the keyboard counts as shown.
		        int keyboardHeight = (int) (screenHeight - (r.bottom - r.top));
		        boolean isKeyboardShow = keyboardHeight > screenHeight / 3.0F;
		        
		        // Acts only when the shown or hidden state flips, so repeated layout passes with
		        // no change leave the editor where it is.
		        if ((keyboardShown && !isKeyboardShow) || (!keyboardShown && isKeyboardShow)) {
		        	
		        	keyboardShown = isKeyboardShow;
			    	AnnotationLabel selected = markView.selectedAnnotation;
			    	if (selected != null) {
			    		Sprite.Bounds bounds = selected.getBounds();
			    		// On hiding, the editor goes back to the selected annotation's top-left
			    		// corner.
			    		if (!isKeyboardShow) {		
			    			annotationInput.setX(bounds.left);
			    			annotationInput.setY(bounds.top);
			    		} else {
			    			// On showing, only an annotation whose top lies within 80 pixels of
			    			// the visible bottom moves the editor to 150 pixels above the
			    			// keyboard; with the numbers above, top over 1020 puts it at 1920 -
			    			// 820 - 150 = 950.
			    			if (bounds.top > r.bottom - r.top - 80) {
			    				annotationInput.setY(screenHeight - keyboardHeight - 150);
			    			}
			    		}
			    	}
		        }
		     }
		}; 
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void bind(ScanData data) {
		// The superclass binds first; then both casts must hold or a ClassCastException is thrown.
		super.bind(data);
		enhanceData = (EnhanceData) data;
		
		probeInfo = (ScanProbe) data.imageFrame;
		enhLabel.setText("ENH: " + enhanceData.enhance);
		drLabel.setText("DR: " + enhanceData.dynamicRange);
		
		if (miLabel2 != null) {
			// Metrics come from index 0 with the harmonic flag, so MI and TIS follow the current
			// harmonic mode.
			ImageFrame.ScanMetrics metrics = enhanceData.imageFrame.getMetrics(0, enhanceData.harmonic);
			miLabel2.setText(activity.getResources().getString(R.string.mi)+
					metrics.mi + "  " + activity.getResources().getString(R.string.tis) + metrics.tis);
		}
		
		// Harmonic mode shows the probe's harmonic frequency marked with H; otherwise the
		// fundamental is shown.
		if (enhanceData.harmonic) {
			freqLabel.setText("F: H" + probeInfo.probeFreq.harmonic + " MHz");
		} else { 
			freqLabel.setText("F: " + (probeInfo.probeFreq.fundamental) + " MHz");
		}
	}
	
	@Override
	protected void setTextAlpha(int alpha) {	
		super.setTextAlpha(alpha);
		// Integer arithmetic runs before the float conversion: alpha 7 gives 1785 / 10 = 178, and
		// alpha 10 gives full opacity 255.
		float a = alpha * 255 / 10;
		// All four labels share one RGB colour (245, 245, 220); only the alpha changes.
		if (miLabel2 != null) miLabel2.setTextColor(Color.argb((int) a, 245, 245, 220));
		enhLabel.setTextColor(Color.argb((int) a, 245, 245, 220));
		drLabel.setTextColor(Color.argb((int) a, 245, 245, 220));
		freqLabel.setTextColor(Color.argb((int) a, 245, 245, 220));
	}
	
	
}
