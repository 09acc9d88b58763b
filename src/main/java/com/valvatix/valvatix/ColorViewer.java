/*
 * Draws Color and PDI flow frames over the ultrasound image and lets the user move or resize the
 * scan cursor's box by touch. bind hands each frame, once the image view has a size, to
 * showColorFrame or showPdiFrame. These render the overlay through the shared ImageProcessor,
 * rebuild the color bar, map the frame's bounds into a rectangle or a sector on colorView, and
 * fill the text labels. The touch listener from setupGestures reads the ScanCursor from
 * ProbeRegistry's session and writes new bounds into it while the session is active; other touches
 * go to the gesture detector. sizeState, set through setSizeState, decides whether a one-finger
 * drag moves or resizes the box.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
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

import app.render.ColorFrame;
import app.render.ImageProcessor;
import app.render.PdiFrame;
import app.render.ProbeRegistry;
import app.render.ScanBuffer;
import app.render.ScanData;
import app.render.ImageFrame;
import app.render.ColorContext;
import app.render.SessionState;
import app.render.ScanCursor;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Only one instance is meant to exist. The constructor is protected so that other code goes
 * through getInstance.
 */
public class ColorViewer extends EnhanceViewer
{
	/**
	 * Image buffer of the frame shown last; the color bar bitmap is built from it.
	 */
	ScanBuffer currentRecord;
	/**
	 * After either show method runs, only one of colorFrame and pdiFrame is set, because each show
	 * method clears the other.
	 */
	ColorFrame colorFrame;
	PdiFrame pdiFrame;

	TextView gainLabel3;
	TextView steerLabel;
	TextView colorLabel;
	TextView miLabel4;
	TextView topLabel;
	TextView bottomLabel;

	ImageView colorBar;
	USColorView colorView;

	/**
	 * Unscaled bounds of the last shown frame, copied straight from its metrics.
	 */
	float gridLeft;
	float gridRight;
	float gridTop;
	float gridBottom;

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	protected static ColorViewer instance = null;

	/**
	 * When true, a one-finger drag resizes the cursor box instead of moving it.
	 */
	protected boolean sizeState = false;

	protected ColorViewer()
	{
	}

	/**
	 * Sets the two end labels of the color bar to the same value with opposite signs, derived from
	 * the frame's prf and frequency.
	 */
	private void updateScaleLabels(ColorFrame frame)
	{
		ColorFrame.ColorMetrics metrics = frame.metrics;
		// cos(PI/3) is 0.5, so the divisor is frequency * 2,000,000. Example: prf 1000 and
		// frequency 5 give 154,000,000 / 10,000,000 = 15.4, then / 4 = 3.85, then + 0.05 = 3.9.
		float colorScale = metrics.prf * 154000.0F / (metrics.frequency * 1000000.0F * 4.0F * (float) Math.cos((float) (Math.PI / 3.0))) / 4.0F + 0.05F;

		// One decimal place, so the worked value 3.9 prints as 3.9 on top and -3.9 at the bottom.
		DecimalFormat decimalFormat = new DecimalFormat("##0.0");

		this.topLabel.setText("" + decimalFormat.format(colorScale));
		this.bottomLabel.setText("" + decimalFormat.format(-colorScale));
	}

	/**
	 * Synchronized so that concurrent first calls still create only one ColorViewer.
	 */
	public static synchronized ColorViewer getInstance()
	{
		if (instance == null)
			instance = new ColorViewer();
		return instance;
	}

	/**
	 * Shows a Color frame: stores it, renders it into colorView, rebuilds the color bar with
	 * visible end labels, places the flow area and updates the MI/TIS, mode, gain and steer
	 * labels. It needs attach to have run, since every view field is dereferenced.
	 */
	private void showColorFrame(ColorFrame frame)
	{
		this.colorFrame = frame;
		this.pdiFrame = null;
		// The cast throws ClassCastException if the frame's image frame is not a ScanBuffer.
		this.currentRecord = (ScanBuffer) frame.imageFrame;

		Bitmap colorImage = this.processor.renderColor(frame, false);

		// The same processor scale is passed for both axes, so the overlay is scaled uniformly.
		this.colorView.setColorImage(colorImage, this.processor.getScale(), this.processor.getScale());

		topLabel.setVisibility(View.VISIBLE);
		bottomLabel.setVisibility(View.VISIBLE);

		// The base bitmap is stretched 15 times wide and 1.5 times tall with filtering, so a 1 by
		// 256 bar becomes 15 by 384.
		Matrix scale = new Matrix();
		scale.postScale(15f, 1.5f);
		Bitmap originBitmap = Bitmap.createBitmap(this.processor.getBaseBitmap(this.currentRecord, false), 0, 0,
				this.processor.getBaseBitmap(this.currentRecord, false).getWidth(), this.processor.getBaseBitmap(this.currentRecord, false).getHeight(),
				scale, true);
		colorBar.setImageBitmap(originBitmap);

		// Scale numbers are computed only for Color frames; showPdiFrame hides these labels
		// instead.
		updateScaleLabels(frame);

		ColorFrame.ColorMetrics bounds = frame.metrics;

		// The grid fields keep the bounds as given in the frame. Only the corner points handed to
		// colorView go through scalePoint with the steer value.
		this.gridLeft = bounds.left;
		this.gridRight = bounds.right;
		this.gridTop = bounds.top;
		this.gridBottom = bounds.bottom;

		ImageProcessor.Point pLeftTop = new ImageProcessor.Point(bounds.left, bounds.top);
		ImageProcessor.Point pRightTop = new ImageProcessor.Point(bounds.right, bounds.top);
		ImageProcessor.Point pLeftBottom = new ImageProcessor.Point(bounds.left, bounds.bottom);
		ImageProcessor.Point pRightBottom = new ImageProcessor.Point(bounds.right, bounds.bottom);

		int steer = bounds.steer;

		ImageProcessor.Point pLeftTop2 = this.processor.scalePoint(pLeftTop, steer);
		ImageProcessor.Point pRightTop2 = this.processor.scalePoint(pRightTop, steer);
		ImageProcessor.Point pLeftBottom2 = this.processor.scalePoint(pLeftBottom, steer);
		ImageProcessor.Point pRightBottom2 = this.processor.scalePoint(pRightBottom, steer);

		// Dual frames get a plain rectangle from the four scaled corners. Otherwise the origin is
		// set first, and the corners then define a sector around it.
		if (frame.imageFrame.isDual())
		{
			this.colorView.setRectArea(pLeftTop2, pRightTop2, pLeftBottom2, pRightBottom2);
		}
		else
		{
			ImageProcessor.Point pTipPoint = this.processor.getOrigin();
			this.colorView.setOrigin(pTipPoint);
			this.colorView.setSectorArea(pLeftTop2, pRightTop2, pLeftBottom2, pRightBottom2, false);
		}

		// If the layout has no MI label, only this text update is skipped.
		if (this.miLabel4 != null)
		{
			ImageFrame.ScanMetrics scanMetrics = this.colorFrame.imageFrame.getMetrics(2, this.colorFrame.index);
			this.miLabel4.setText(this.activity.getResources().getString(R.string.mi) + scanMetrics.mi + "  " + this.activity.getResources().getString(R.string.tis) + scanMetrics.tis);
		}

		colorLabel.setText("Color");
		gainLabel3.setText("GN: " + frame.metrics.gain);
		steerLabel.setText("Steer: " + frame.metrics.steer);
	}

	/**
	 * Same steps as showColorFrame, but for a PDI frame. Here the render call takes no flag, the
	 * color bar comes from getPdiBaseBitmap, and the end labels are hidden rather than computed.
	 */
	private void showPdiFrame(PdiFrame frame)
	{
		this.pdiFrame = frame;
		this.colorFrame = null;
		this.currentRecord = (ScanBuffer) frame.imageFrame;

		float imageScale = this.processor.getScale();
		Bitmap bitmap = this.processor.renderPdi(frame);
		this.colorView.setColorImage(bitmap, imageScale, imageScale);

		// No scale numbers exist for PDI, so labels left over from an earlier Color frame are
		// hidden rather than shown stale.
		topLabel.setVisibility(View.INVISIBLE);
		bottomLabel.setVisibility(View.INVISIBLE);

		Matrix scale = new Matrix();
		scale.postScale(15f, 1.5f);
		Bitmap originBitmap = Bitmap.createBitmap(this.processor.getPdiBaseBitmap(this.currentRecord), 0, 0,
				this.processor.getPdiBaseBitmap(this.currentRecord).getWidth(), this.processor.getPdiBaseBitmap(this.currentRecord).getHeight(),
				scale, true);
		colorBar.setImageBitmap(originBitmap);

		PdiFrame.PdiMetrics bounds = frame.metrics;

		this.gridLeft = bounds.left;
		this.gridRight = bounds.right;
		this.gridTop = bounds.top;
		this.gridBottom = bounds.bottom;

		int steer = bounds.steer;

		ImageProcessor.Point pLeftTop = new ImageProcessor.Point(bounds.left, bounds.top);
		ImageProcessor.Point pRightTop = new ImageProcessor.Point(bounds.right, bounds.top);
		ImageProcessor.Point pLeftBottom = new ImageProcessor.Point(bounds.left, bounds.bottom);
		ImageProcessor.Point pRightBottom = new ImageProcessor.Point(bounds.right, bounds.bottom);

		ImageProcessor.Point pLeftTop2 = processor.scalePoint(pLeftTop, steer);
		ImageProcessor.Point pRightTop2 = processor.scalePoint(pRightTop, steer);
		ImageProcessor.Point pLeftBottom2 = processor.scalePoint(pLeftBottom, steer);
		ImageProcessor.Point pRightBottom2 = processor.scalePoint(pRightBottom, steer);

		if (frame.imageFrame.isDual())
		{
			this.colorView.setRectArea(pLeftTop2, pRightTop2, pLeftBottom2, pRightBottom2);
		}
		else
		{
			ImageProcessor.Point pTipPoint = this.processor.getOrigin();
			this.colorView.setOrigin(pTipPoint);
			this.colorView.setSectorArea(pLeftTop2, pRightTop2, pLeftBottom2, pRightBottom2, false);
		}

		if (this.miLabel4 != null)
		{
			ImageFrame.ScanMetrics scanMetrics = this.pdiFrame.imageFrame.getMetrics(3, this.pdiFrame.index);
			this.miLabel4.setText(activity.getResources().getString(R.string.mi) + scanMetrics.mi + "  " + activity.getResources().getString(R.string.tis) + scanMetrics.tis);
		}

		colorLabel.setText("PDI");
		gainLabel3.setText("GN: " + frame.metrics.gain);
		steerLabel.setText("Steer: " + frame.metrics.steer);
	}

	/**
	 * Selects the named ImageProcessor and gives its pixel size to the scale view. It then places
	 * one scale mark from the frame's scaleValue, converted through the frame's image frame cast
	 * to ColorContext. Unlike the show methods, it sets one frame field without clearing the
	 * other.
	 */
	@Override
	protected void applyDataScale(ScanData data)
	{
		this.processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");
		this.scaleView.setPixelSize(this.processor.getPixelSize(), false);

		// Anything isColor() rejects is cast to PdiFrame. Data here must be one of the two frame types,
		// or the cast throws ClassCastException.
		if (data.isColor())
		{
			this.colorFrame = (ColorFrame) data;
			this.scaleView.setMarks(new float[]{((ColorContext) data.imageFrame).convertScale(this.colorFrame.metrics.scaleValue)}, -16737946);
		}
		else
		{
			this.pdiFrame = (PdiFrame) data;
			this.scaleView.setMarks(new float[]{((ColorContext) data.imageFrame).convertScale(this.pdiFrame.metrics.scaleValue)}, -16737946);
		}
	}

	/**
	 * Kept in step with colorView so that the drawing and the touch handler agree on resize mode.
	 */
	public void setSizeState(boolean state)
	{
		this.sizeState = state;
		this.colorView.setSizeState(state);
	}

	public boolean getSizeState()
	{
		return this.sizeState;
	}

	/**
	 * Inflates color_viewer and assigns every inherited and own view field from it. bindButtons
	 * and setupGestures run last because they use these fields and rootView.
	 */
	@Override
	public void attach(Activity activity)
	{
		this.activity = activity;
		this.rootView = this.activity.getLayoutInflater().inflate(R.layout.color_viewer, null);
		this.imageView = (USImageView) rootView.findViewById(R.id.color_image);
		this.scaleView = (USScaleView) rootView.findViewById(R.id.color_scale);
		this.grayBars = (ImageView) rootView.findViewById(R.id.color_grayBars);
		this.colorView = (USColorView) rootView.findViewById(R.id.color_color_image);
		this.markView = (USMarkView) rootView.findViewById(R.id.color_mark_view);
		this.miLabel4 = (TextView) rootView.findViewById(R.id.color_mi_label);
		this.timeLabel = (TextView) rootView.findViewById(R.id.color_timelabel);
		this.gainLabel = (TextView) rootView.findViewById(R.id.color_gainlabel);
		this.zoomLabel = (TextView) rootView.findViewById(R.id.color_zoomlabel);
		this.patientView = (LinearLayout) rootView.findViewById(R.id.color_patient_view);
		this.enhLabel = (TextView) rootView.findViewById(R.id.color_enh);
		this.drLabel = (TextView) rootView.findViewById(R.id.color_dr);
		this.freqLabel = (TextView) rootView.findViewById(R.id.color_f);
		this.liveLabel = (TextView) rootView.findViewById(R.id.color_live_label);
		this.countLabel = (TextView) rootView.findViewById(R.id.color_count_label);
		this.gainLabel3 = (TextView) rootView.findViewById(R.id.color_gain);
		this.steerLabel = (TextView) rootView.findViewById(R.id.color_steer);
		this.colorLabel = (TextView) rootView.findViewById(R.id.color_);
		this.colorBar = (ImageView) rootView.findViewById(R.id.color_colorbar);
		this.topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
		this.bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);
		this.infoView = (LinearLayout) rootView.findViewById(R.id.color_information);
		this.fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.color_fivebuttons_layout);
		this.upButton = (USButton) rootView.findViewById(R.id.color_btn_up);
		this.leftButton = (USButton) rootView.findViewById(R.id.color_btn_left);
		this.sureButton = (ImageButton) rootView.findViewById(R.id.color_btn_sure);
		this.rightButton = (USButton) rootView.findViewById(R.id.color_btn_right);
		this.downButton = (USButton) rootView.findViewById(R.id.color_btn_down);
		this.outLeftButton = (USButton) rootView.findViewById(R.id.color_btn_out_left);
		this.outRightButton = (USButton) rootView.findViewById(R.id.color_btn_out_right);
		this.cleanButton = (ImageButton) rootView.findViewById(R.id.color_clean);
		this.annotationInput = (EditText) rootView.findViewById(R.id.color_annote_editext);

		// Number of pixels that make up 10 mm on this display, stored statically on ScanViewer.
		ScanViewer.tenMmPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0F,
				activity.getResources().getDisplayMetrics());

		bindButtons();
		setupGestures();
	}

	/**
	 * Always allows closing.
	 */
	@Override
	public boolean canClose()
	{
		return true;
	}

	@Override
	public void bind(ScanData data)
	{
		super.bind(data);

		// Before layout the image view measures 0 by 0, so drawing is skipped and the data is only
		// bound by super.bind.
		if ((this.imageView.getWidth() <= 0) || (this.imageView.getHeight() <= 0))
		{
			return;
		}

		// Data that is neither a Color nor a PDI frame is bound by super.bind but not drawn here.
		if (data.isColor())
		{
			this.showColorFrame((ColorFrame) data);
		}
		else if (data instanceof PdiFrame)
		{
			this.showPdiFrame((PdiFrame) data);
		}
	}

	/**
	 * Installs a GestureDetector and a touch listener on rootView. The listener's fields carry one
	 * gesture's anchors from event to event.
	 */
	@Override
	protected void setupGestures()
	{
		// Clickable so the root view receives the whole touch stream, not only ACTION_DOWN.
		this.rootView.setClickable(true);
		this.gestureDetector = new GestureDetector(this.activity, new GestureListener());
		this.rootView.setOnTouchListener(new View.OnTouchListener()
		{
			private float downX;
			private float downY;
			private int startLeft;
			private int startRight;
			private int startTop;
			private int startBottom;
			// Declared volatile because the delay thread started on ACTION_POINTER_UP reads
			// pointerCount and writes dragging.
			private volatile int pointerCount = 0;
			private volatile boolean dragging = false;

			// Time of the last pinch anchor; ACTION_MOVE re-anchors once more than 100 ms have
			// passed.
			private Date lastTime;
			private float pointer1X, pointer1Y, pointer2X, pointer2Y;

			@Override
			@SuppressWarnings("deprecation")
			public boolean onTouch(View view, MotionEvent event)
			{
				// The registry session is read as a SessionState for the active check and again,
				// cast to ScanCursor, for reading and writing the bounds.
				SessionState appSession = ProbeRegistry.getInstance(activity).getSession();
				ScanCursor cursor = (ScanCursor) ProbeRegistry.getInstance(null).getSession();

				// Layout editing happens only while appSession.isActive() is true. Otherwise the event
				// goes to the gesture detector.
				if (appSession != null && appSession.isActive())
				{
					// ACTION_MASK strips the pointer index, so secondary-pointer events match
					// their cases.
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_DOWN:
						{
							// ACTION_DOWN snapshots the cursor values and the touch point. Every
							// later move is applied as a delta from this snapshot.
							this.startLeft = cursor.getStartLeft();
							this.startRight = cursor.getStartTop();
							this.startTop = cursor.getStartRight();
							this.startBottom = cursor.getStartBottom();

							this.downX = event.getX();
							this.downY = event.getY();
							this.pointerCount = 1;
							this.dragging = true;
						}
						break;

						case MotionEvent.ACTION_POINTER_DOWN:
						{
							this.pointerCount += 1;

							this.downX = event.getX(0);
							this.downY = event.getY(0);

							// The snapshot is retaken when the second finger lands, so pinch
							// deltas start from the cursor as it is at that moment.
							this.startLeft = cursor.getStartLeft();
							this.startRight = cursor.getStartTop();
							this.startTop = cursor.getStartRight();
							this.startBottom = cursor.getStartBottom();

							this.pointer1X = event.getX(0);
							this.pointer1Y = event.getY(0);
							this.pointer2X = event.getX(1);
							this.pointer2Y = event.getY(1);

							this.lastTime = new Date();

							double oriLen = Math.sqrt(Math.pow((event.getX(0) - event.getX(1)), 2)
									+ Math.pow((event.getY(0) - event.getY(1)), 2));

							// pointerCount is at least 2 here, so ACTION_MOVE switches from
							// dragging to the pinch branch.
							if (this.pointerCount > 1)
							{
								this.dragging = false;
							}
							break;
						}

						case MotionEvent.ACTION_POINTER_UP:
							this.pointerCount -= 1;

							// When back to one finger, the code re-anchors at the finger that stays
							// down and the current cursor values. The drag then resumes from where
							// the pinch stopped instead of jumping.
							if (this.pointerCount == 1)
							{
								// With two pointers down, lifting index 0 leaves index 1, and
								// lifting any other index leaves index 0.
								int remaining = event.getActionIndex() == 0 ? 1 : 0;
								this.downX = event.getX(remaining);
								this.downY = event.getY(remaining);

								this.startLeft = cursor.getStartLeft();
								this.startRight = cursor.getStartTop();
								this.startTop = cursor.getStartRight();
								this.startBottom = cursor.getStartBottom();

								// re-enable dragging shortly after the second finger is lifted
								new Thread()
								{
									@Override
									public void run()
									{
										super.run();
										try
										{
											Thread.sleep(100);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
										// Until this runs, one-finger moves are ignored, because
										// dragging is false and pointerCount is not 2. A second
										// finger put down again meanwhile keeps the pinch.
										if (pointerCount == 1) dragging = true;
									}
								}.start();
							}
							break;

					// One-finger drags use the anchor from ACTION_DOWN or the last re-anchor, and
					// two-finger moves use the pinch anchors. With neither active, the event
					// changes nothing.
					case MotionEvent.ACTION_MOVE:
						int deltaX;
						int deltaY;

						if (this.dragging)
						{
							float moveX = event.getX();
							float moveY = event.getY();

							ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");

							ImageProcessor.Point cScreenPoint1 = new ImageProcessor.Point(this.downX, this.downY);
							ImageProcessor.Point cScreenPoint2 = new ImageProcessor.Point(moveX, moveY);

							// Both points go through toImagePoint before subtracting, so the delta is in
							// image coordinates rather than screen pixels.
							ImageProcessor.Point cScalePoint1 = processor.toImagePoint(cScreenPoint1);
							ImageProcessor.Point cScalePoint2 = processor.toImagePoint(cScreenPoint2);

							deltaX = (int) (cScalePoint2.x - cScalePoint1.x);
							deltaY = (int) (cScalePoint2.y - cScalePoint1.y);

							// Resize mode grows the box by deltaX split over both sides. Integer
							// halving truncates, so deltaX 5 moves each side by 2. The vertical
							// values change only while startBottom plus deltaY stays above 20:
							// startBottom 30 with deltaY -15 sums to 15, so only the horizontal
							// change applies.
							if (sizeState)
							{
								cursor.setHorizontal(this.startLeft - deltaX / 2, this.startRight + deltaX / 2);

								if (this.startBottom + ((int) deltaY) > 20)
								{
									cursor.setVertical(this.startTop - deltaY / 2, this.startBottom + deltaY);
								}
							}
							else
							{
								// Move mode shifts both horizontal values by deltaX and the first
								// vertical value by deltaY; the second vertical value is kept.
								cursor.setHorizontal(this.startLeft + deltaX, this.startRight + deltaX);
								cursor.setVertical(this.startTop + deltaY, this.startBottom);

							}

							break;
						}
						else if (this.pointerCount == 2)
						{
							ImageProcessor processor = ImageProcessor.getInstance("GENERAL_VIEW_DSCOR");

							// md1 is the current finger separation in screen pixels.
							float md1 = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2)
									+ Math.pow(event.getY(0) - event.getY(1), 2));

							float ptr1X = event.getX(0);
							float ptr1Y = event.getY(0);

							float ptr2X = event.getX(1);
							float ptr2Y = event.getY(1);

							float cpointX = (ptr1X + ptr2X) / 2;
							float cpointY = (ptr1Y + ptr2Y) / 2;

							// lf1 is how far the fingers' midpoint has moved since the anchor;
							// dis1 is how much their separation has changed.
							float lf1 = (float) Math.sqrt(Math.pow(cpointX - (this.pointer1X + this.pointer2X) / 2, 2)
									+ Math.pow(cpointY - (this.pointer1Y + this.pointer2Y) / 2, 2));

							float dis1 = (float) Math.abs(Math.sqrt(Math.pow(this.pointer1X - this.pointer2X, 2)
									+ Math.pow(this.pointer1Y - this.pointer2Y, 2)) - Math.sqrt(Math.pow(ptr1X - ptr2X, 2)
									+ Math.pow(ptr1Y - ptr2Y, 2)));

							// A separation change over 80 px with fingers more than 100 px apart
							// always counts as a resize, because lf1 is forced to 0.
							if (dis1 > 80 && md1 > 100)
							{
								lf1 = 0;
							}

							// If the midpoint moved more than the separation changed, the gesture
							// pans the box. For example, a 30 px midpoint move with a 10 px
							// separation change pans, while 10 px and 30 px resizes.
							if (lf1 > dis1)
							{
								Log.e("TTTT", "onTouch: 6666");

								ImageProcessor.Point cScreenPoint1 = new ImageProcessor.Point((this.pointer1X + this.pointer2X) / 2, (this.pointer1Y + this.pointer2Y) / 2);
								ImageProcessor.Point cScreenPoint2 = new ImageProcessor.Point(cpointX, cpointY);

								ImageProcessor.Point cScalePoint1 = processor.toImagePoint(cScreenPoint1);
								ImageProcessor.Point cScalePoint2 = processor.toImagePoint(cScreenPoint2);

								deltaX = (int) (cScalePoint2.x - cScalePoint1.x);
								deltaY = (int) (cScalePoint2.y - cScalePoint1.y);

								cursor.setHorizontal(this.startLeft + deltaX, this.startRight + deltaX);
								cursor.setVertical(this.startTop + deltaY, this.startBottom);
							}
							else
							{
								Log.e("TTTT", "onTouch: 7777");

								ImageProcessor.Point p1 = new ImageProcessor.Point(this.pointer1X, this.pointer1Y);
								ImageProcessor.Point p2 = new ImageProcessor.Point(this.pointer2X, this.pointer2Y);

								ImageProcessor.Point sp1 = processor.toImagePoint(p1);
								ImageProcessor.Point sp2 = processor.toImagePoint(p2);

								p1 = new ImageProcessor.Point(ptr1X, ptr1Y);
								p2 = new ImageProcessor.Point(ptr2X, ptr2Y);

								ImageProcessor.Point mp1 = processor.toImagePoint(p1);
								ImageProcessor.Point mp2 = processor.toImagePoint(p2);

								// These deltas are the change in the fingers' absolute separation
								// along each axis, measured after toImagePoint. Spreading the fingers gives
								// positive values whichever finger is on which side.
								deltaX = (int) (Math.abs(mp1.x - mp2.x) - Math.abs(sp1.x - sp2.x));
								deltaY = (int) (Math.abs(mp1.y - mp2.y) - Math.abs(sp1.y - sp2.y));

								// Applies the same split horizontal resize and the same above-20
								// guard on the vertical change as the one-finger resize mode.
								cursor.setHorizontal(this.startLeft - deltaX / 2, this.startRight + deltaX / 2);

								if (this.startBottom + ((int) deltaY) > 20)
								{
									cursor.setVertical(this.startTop - deltaY / 2, this.startBottom + deltaY);
								}
							}

							Date currentTime = new Date();
							long timespan = currentTime.getTime() - this.lastTime.getTime();

							// Every 100 ms the anchors move to the current fingers and cursor
							// values. Later deltas are then measured from there rather than
							// accumulating from the pinch start.
							if (timespan > 100)
							{
								this.lastTime = currentTime;

								this.downX = event.getX(0);
								this.downY = event.getY(0);

								this.pointer1X = event.getX(0);
								this.pointer1Y = event.getY(0);
								this.pointer2X = event.getX(1);
								this.pointer2Y = event.getY(1);

								this.startLeft = cursor.getStartLeft();
								this.startRight = cursor.getStartTop();
								this.startTop = cursor.getStartRight();
								this.startBottom = cursor.getStartBottom();
							}

							break;
						}
					}
				}
				else
				{
					ColorViewer.this.gestureDetector.onTouchEvent(event);
				}

				// The event is never consumed here, so the clickable root view still handles it
				// itself.
				return false;
			}
		});
	}

	/**
	 * Extends the inherited label fading to this viewer's own labels. alpha runs from 0 to 10, and
	 * integer math maps 5 to 127 and 10 to 255.
	 */
	@Override
	protected void setTextAlpha(int alpha)
	{
		super.setTextAlpha(alpha);

		float colorAlpha = 255 * (alpha) / 10;

		if (this.miLabel4 != null)
		{
			this.miLabel4.setTextColor(Color.argb((int) colorAlpha, 245, 245, 220));
		}

		this.gainLabel3.setTextColor(Color.argb((int) colorAlpha, 245, 245, 220));
		this.steerLabel.setTextColor(Color.argb((int) colorAlpha, 245, 245, 220));
		this.colorLabel.setTextColor(Color.argb((int) colorAlpha, 245, 245, 220));
	}
}
