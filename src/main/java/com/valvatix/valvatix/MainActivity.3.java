package com.valvatix.valvatix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.render.ImageFrame;
import app.render.ProbeRegistry;
import app.render.ProbeSession;
import app.render.SessionState;

import com.valvatix.valvatix.dicom.DicomFileScanner;
import com.valvatix.valvatix.list.DicomStudyEntry;
import com.valvatix.valvatix.list.ItemAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Main scanning screen. It owns the toolbar buttons, the mode popup, capture to JPEG and DICOM,
 * and the results coming back from the channel and patient screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        EasyPermissions.PermissionCallbacks {
    public static MainActivity instance;

    View popupView;
    BaseViewer currentMode;
    MeasurementRecord currentPatient;

    ImageButton connectButton;
    USButton gainAddButton;
    USButton gainMinusButton;
    ImageButton freezeButton;
    ImageButton focusPosButton;
    ImageButton dynamicRangeButton;
    ImageButton eraseButton;
    ImageButton clearButton;
    ImageButton captureButton;
    ImageButton playButton;
    ImageButton measureButton;
    ImageButton anchorButton;
    ImageButton annotateButton;
    ImageButton clearButton2;
    ImageButton exportButton;
    ImageButton deleteAllButton;
    ImageButton biopsyButton;
    ImageButton presetButton;

    Button moveSizeButton;
    Button lengthButton;
    Button baseLineButton;
    Button labelButton;
    Button prfButton;
    Button angleButton;

    USButton colorGainDecButton;
    USButton cameraButton;

    Button modeAButton;
    Button modeBButton;

    boolean isRecording;
    boolean isPaused;
    boolean isPlayingBack;
    boolean connected;
    boolean isActive;
    boolean controlsEnabled;
    boolean busy2;
    boolean hasWarningFlag;
    boolean hasLimitFlag;
    boolean isExporting;
    boolean hasWrite;

    /**
     * A non-empty list enables the review buttons (play, measure, export and the rest) while not
     * live.
     */
    ArrayList<ViewData> frames;

    /**
     * Per the check below, 5, 6 and 7 select COLOR, PDI and PW.
     */
    int colorSelector;

    private LinearLayout bottomBar;

    private EditText nameEdit;
    private EditText commentField;
    private EditText endDateEdit;
    private ItemAdapter<DicomStudyEntry> dicomAdapter;

    private PopupWindow examPopup;

    private int alphaValue;

    protected ProbeRegistry deviceController;

    RelativeLayout rootLayout;
    LinearLayout imageArea;

    PopupWindow modePopup;

    private PopupWindow measurePopup;


    /**
     * EasyPermissions calls this method again once permissions for request code 10005 are granted.
     */
    @AfterPermissionGranted(10005)
    public void saveCapture() {
        // Writing to shared storage needs the runtime permission only up to Android 9
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10011);
        else {
            Bitmap image = MediaUtil.captureView(imageArea);
            String fileName;
            // 14-digit local timestamp to the second, so two captures in the same second with the
            // same patient get the same name.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            if (currentPatient != null)
                fileName = format.format(new Date()) + "_" + currentPatient.getId() + "_" + currentPatient.getName() + "_" + currentPatient.getLabel() + ".jpg";
            else
                fileName = format.format(new Date()) + ".jpg";

            MediaSaver.saveImage(this, image, fileName);

            File dir = new File(getExternalFilesDir(null), "dcm");
            // The return value of mkdirs is ignored; the save below assumes the directory now
            // exists.
            if (!dir.exists()) dir.mkdirs();

            // Same name as the JPEG, with the extension swapped
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dcm";
            File file = new File(dir, fileName);
            // currentMode must be set before a capture, and so must its processor.
            float zoom = currentMode.getProcessor().getZoom();


            // currentPatient may be null here; the JPEG name above already handles that case.
            DicomFileScanner.save(instance, image, file.getPath(), currentPatient, zoom);

            Toast toast = Toast.makeText(this, getString(R.string.success_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    public void createPopupWindow(View anchor) {
        if (hasWarningFlag) {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(R.layout.b_popupwindow, null, false);

                // Sizes come from anchorButton, not from the anchor parameter. The anchor
                // parameter only supplies the window token for showAtLocation.
                modePopup = new PopupWindow(popupView, anchorButton.getWidth() * 4, anchorButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(R.layout.b_popupwindow_phone, null, false);

                modePopup = new PopupWindow(popupView, anchorButton.getWidth(), anchorButton.getHeight() * 4, true);
            }

            int[] locations = new int[2];
            anchorButton.getLocationOnScreen(locations);
            int x, y;

            if (isLargeScreen(this)) {
                // Tablet layout opens the strip to the right of the anchor button, 1 px clear of
                // its edge.
                x = locations[0] + anchorButton.getWidth() + 1;
                y = locations[1];
            } else {
                x = locations[0];
                // Phone layout stacks four buttons upward, so the popup's bottom edge meets the
                // anchor's top. For example, an anchor at y=1000 with height 100 gives a popup
                // from y=600 to 1000.
                y = locations[1] - anchorButton.getHeight() * 4;
            }

            modePopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

            // ViewGroup dispatch gives this listener only touches that no child button takes, so a
            // tap on the popup's empty area closes it. Returning false leaves the event
            // unconsumed.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }

                    return false;
                }
            });

            Button button;

            // Every mode button routes to the activity's shared onClick, which tells them apart by
            // view id.
            button = popupView.findViewById(R.id.button_b);
            button.setOnClickListener(this);

            button = popupView.findViewById(R.id.button_b_m);
            button.setOnClickListener(this);

            button = popupView.findViewById(R.id.button_color);
            button.setOnClickListener(this);

            button = popupView.findViewById(R.id.button_pdi);
            button.setOnClickListener(this);

            button = popupView.findViewById(R.id.button_pw);
            button.setOnClickListener(this);
        } else {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(R.layout.general_b_popupwindow, null, false);

                modePopup = new PopupWindow(popupView, anchorButton.getWidth() * 2, anchorButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(R.layout.general_b_popupwindow_phone, null, false);

                modePopup = new PopupWindow(popupView, anchorButton.getWidth(), anchorButton.getHeight() * 2, true);
            }

            int[] locations = new int[2];
            anchorButton.getLocationOnScreen(locations);
            int x, y;

            if (isLargeScreen(this)) {
                x = locations[0] + anchorButton.getWidth() + 1;
                y = locations[1];
            } else {
                x = locations[0];
                y = locations[1] - anchorButton.getHeight() * 2;
            }

            modePopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (modePopup != null && modePopup.isShowing()) {
                        modePopup.dismiss();
                        modePopup = null;
                    }

                    return false;
                }
            });

            Button button;

            button = popupView.findViewById(R.id.button_b);
            button.setOnClickListener(this);

            button = popupView.findViewById(R.id.button_b_m);
            button.setOnClickListener(this);
        }
    }

    public void setRecording(boolean value) {
        currentMode.applyAutoShow(value, true);
    }


    /**
     * Convention: alpha 1.0 means enabled and 0.5 means disabled. Later blocks overwrite earlier
     * ones, so the order of these blocks decides the final state.
     */
    void updateButtonStates() {


        if (connected) {
            connectButton.setAlpha(1.0f);
            connectButton.setEnabled(true);
        } else {
            connectButton.setAlpha(0.5f);
            connectButton.setEnabled(false);
        }

        if (isActive) {
            gainAddButton.setAlpha(1.0f);
            gainAddButton.setEnabled(true);

            gainMinusButton.setAlpha(1.0f);
            gainMinusButton.setEnabled(true);

            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);

            anchorButton.setAlpha(1.0f);
            anchorButton.setEnabled(true);

            // Biopsy is off while recording, and the colour-mode block below also turns it off for
            // COLOR, PDI and PW.
            if(isRecording){
                biopsyButton.setAlpha(0.5f);
                biopsyButton.setEnabled(false);
            }else{
                biopsyButton.setAlpha(1.0f);
                biopsyButton.setEnabled(true);
            }


            if (hasLimitFlag) {
                focusPosButton.setAlpha(1.0f);
                focusPosButton.setEnabled(true);

                dynamicRangeButton.setAlpha(1.0f);
                dynamicRangeButton.setEnabled(true);

                eraseButton.setAlpha(1.0f);
                eraseButton.setEnabled(true);

                clearButton.setAlpha(1.0f);
                clearButton.setEnabled(true);

                // During playback or pause, focus is always off, and erase stays on only for an
                // editable session.
                if (isPlayingBack || isPaused) {
                    // getSession() is declared as SessionState, so this cast throws unless the
                    // live session is a ProbeSession.
                    if (!((ProbeSession) deviceController.getSession()).isEditable()) {
                        eraseButton.setAlpha(0.5f);
                        eraseButton.setEnabled(false);
                    }
                    focusPosButton.setAlpha(0.5f);
                    focusPosButton.setEnabled(false);
                }
            }

            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);

            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);

            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);

            clearButton2.setAlpha(0.5f);
            clearButton2.setEnabled(false);

            exportButton.setAlpha(0.5f);
            exportButton.setEnabled(false);

            deleteAllButton.setAlpha(0.5f);
            deleteAllButton.setEnabled(false);

            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);


            // The root layout takes input only while live with controls enabled. It is always
            // disabled when not live.
            if (controlsEnabled) {
                rootLayout.setEnabled(true);
            } else {
                rootLayout.setEnabled(false);
            }

        } else {
            gainAddButton.setAlpha(0.5f);
            gainAddButton.setEnabled(false);

            gainMinusButton.setAlpha(0.5f);
            gainMinusButton.setEnabled(false);

            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);

            anchorButton.setAlpha(0.5f);
            anchorButton.setEnabled(false);

            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);

            focusPosButton.setAlpha(0.5f);
            focusPosButton.setEnabled(false);

            dynamicRangeButton.setAlpha(0.5f);
            dynamicRangeButton.setEnabled(false);

            eraseButton.setAlpha(0.5f);
            eraseButton.setEnabled(false);

            clearButton.setAlpha(0.5f);
            clearButton.setEnabled(false);

            if (frames.size() > 0) {
                playButton.setAlpha(1.0f);
                playButton.setEnabled(true);

                measureButton.setAlpha(1.0f);
                measureButton.setEnabled(true);

                if (isRecording || isPlayingBack) {
                    annotateButton.setAlpha(0.5f);
                    annotateButton.setEnabled(false);
                } else {
                    annotateButton.setAlpha(1.0f);
                    annotateButton.setEnabled(true);
                }

                clearButton2.setAlpha(1.0f);
                clearButton2.setEnabled(true);

                exportButton.setAlpha(1.0f);
                exportButton.setEnabled(true);

                deleteAllButton.setAlpha(1.0f);
                deleteAllButton.setEnabled(true);
            } else {
                playButton.setAlpha(0.5f);
                playButton.setEnabled(false);

                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);

                annotateButton.setAlpha(0.5f);
                annotateButton.setEnabled(false);

                clearButton2.setAlpha(0.5f);
                clearButton2.setEnabled(false);

                exportButton.setAlpha(0.5f);
                exportButton.setEnabled(false);

                deleteAllButton.setAlpha(0.5f);
                deleteAllButton.setEnabled(false);

                presetButton.setAlpha(0.5f);
                presetButton.setEnabled(false);
            }

            // This runs after the frame-count branch, so when not live the preset button always
            // ends enabled, whatever the frame count; only busy2 or isExporting below can turn it
            // off again.
            presetButton.setAlpha(1.0f);
            presetButton.setEnabled(true);


            rootLayout.setEnabled(false);
        }


        if (isActive && (colorSelector == 5 || colorSelector == 6 || colorSelector == 7)) { // COLOR, PDI PW
            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);

            modeAButton.setVisibility(View.VISIBLE);

            modeBButton.setVisibility(View.VISIBLE);


            // Because of short-circuiting, the probe info is read only when hasWrite is false, and
            // it must then be non-null. Both model prefixes include a trailing space, so a bare
            // prefix with nothing after it does not match.
            if (!hasWrite && !deviceController.getProbeInfo().modelName.startsWith("SA-1C ") && !deviceController.getProbeInfo().modelName.startsWith("UX-1C ")) {
                modeBButton.setVisibility(View.INVISIBLE);
            } else {
                modeBButton.setAlpha(1.0f);
                modeBButton.setEnabled(true);
            }

            cameraButton.setVisibility(View.VISIBLE);

            colorGainDecButton.setVisibility(View.VISIBLE);

            // PW shows length and angle in place of move/size. INVISIBLE rather than GONE keeps
            // the bar's layout from shifting between modes.
            if (colorSelector == 7) {
                lengthButton.setVisibility(View.VISIBLE);
                moveSizeButton.setVisibility(View.INVISIBLE);
                angleButton.setVisibility(View.VISIBLE);

            } else {
                lengthButton.setVisibility(View.INVISIBLE);
                moveSizeButton.setVisibility(View.VISIBLE);
                angleButton.setVisibility(View.INVISIBLE);
            }


            switch (colorSelector) {
                case 1:
                    modeAButton.setText("BM");
                    break;
                case 5:
                    modeAButton.setText("COLOR");
                    break;
                case 6:
                    modeAButton.setText("PDI");
                    break;
                case 7:
                    modeAButton.setText("PW");
                    break;
            }


            if (currentMode == ColorViewer.getInstance()) {
                if (ColorViewer.getInstance().getSizeState()) {
                    moveSizeButton.setText(getString(R.string.size_button));
                } else {
                    moveSizeButton.setText(getString(R.string.move_button));
                }


            }

            // If currentMode is neither extended viewer, the label, PRF and baseline buttons keep
            // whatever visibility an earlier call gave them. Likewise, PwViewer below only ever
            // shows the baseline button.
            if (currentMode == ColorExViewer.getInstance()) {

                labelButton.setVisibility(View.VISIBLE);
                prfButton.setVisibility(View.VISIBLE);

                baseLineButton.setVisibility(View.INVISIBLE);


                if (ColorExViewer.getInstance().getSizeState()) {
                    moveSizeButton.setText(getString(R.string.size_button));
                } else {
                    moveSizeButton.setText(getString(R.string.move_button));
                }


            } else if (currentMode == PwExViewer.getInstance()) {

                labelButton.setVisibility(View.INVISIBLE);
                prfButton.setVisibility(View.VISIBLE);
                baseLineButton.setVisibility(View.VISIBLE);

            }

            if (currentMode == PwViewer.getInstance()) {
                baseLineButton.setVisibility(View.VISIBLE);
            }


        } else {

            modeAButton.setVisibility(View.INVISIBLE);
            modeBButton.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            colorGainDecButton.setVisibility(View.INVISIBLE);
            lengthButton.setVisibility(View.INVISIBLE);
            moveSizeButton.setVisibility(View.INVISIBLE);
            angleButton.setVisibility(View.INVISIBLE);
            labelButton.setVisibility(View.INVISIBLE);
            prfButton.setVisibility(View.INVISIBLE);
            baseLineButton.setVisibility(View.INVISIBLE);
        }

        // Capture is off during live imaging and available only when not live.
        if (isActive) {
            captureButton.setAlpha(0.5f);
            captureButton.setEnabled(false);

            // Runs after the colour-mode else branch, so in B mode the mode button reappears
            // labelled "BM" even though it was just hidden there.
            if (currentMode == BModePanel.getInstance()) {
                modeAButton.setVisibility(View.VISIBLE);
                modeAButton.setText("BM");
            }

        } else {
            captureButton.setAlpha(1.0f);
            captureButton.setEnabled(true);
        }

        if (busy2) {
            captureButton.setAlpha(0.5f);
            captureButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearButton2.setAlpha(0.5f);
            clearButton2.setEnabled(false);
            exportButton.setAlpha(0.5f);
            exportButton.setEnabled(false);
            deleteAllButton.setAlpha(0.5f);
            deleteAllButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }

        if (isExporting) {
            captureButton.setAlpha(0.5f);
            captureButton.setEnabled(false);
            // This block and the isExporting one below run last so they override every enable set
            // above; moving them earlier would let later branches re-enable buttons during a busy
            // or exporting state.
            connectButton.setAlpha(0.5f);
            connectButton.setEnabled(false);

            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearButton2.setAlpha(0.5f);
            clearButton2.setEnabled(false);
            exportButton.setAlpha(0.5f);
            exportButton.setEnabled(false);
            deleteAllButton.setAlpha(0.5f);
            deleteAllButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10001: {
                if (resultCode == RESULT_OK && data != null) {
                    // A missing "channel" extra falls back to channel 1.
                    int channel = data.getIntExtra("channel", 1);
                    SessionState session = deviceController.getSession();
                    ImageFrame frame = session.frame;
                    // The frame's channel is read only when connected, so frame may be null while
                    // disconnected. setChannel is applied even when the channel is unchanged.
                    Toast toast = Toast.makeText(this, connected ?
                                    (frame.channel == channel ? getString(R.string.channel_using) :
                                            getString(R.string.restart_probe)) :
                                    getString(R.string.not_connected),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    if (connected) session.setChannel(channel);
                }
                break;
            }

            case 10004: {
                if (resultCode == RESULT_OK && data != null) {
                    // Replaces the current patient. Later capture file names and the DICOM save
                    // both use it.
                    currentPatient = (MeasurementRecord) data.getSerializableExtra("Patient");
                    showPatientInfo(currentPatient);
                }
                break;
            }


        }


    }


}
