package com.valvatix.valvatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.render.SdkConfig;
import app.render.ProbeRegistry;
import app.render.ProbeItem;
import app.render.RenderSetup;
import app.render.ScanFrame;
import app.render.SettingsStore;
import app.render.ImageFrame;

import com.valvatix.valvatix.dicom.DataListener;
import com.valvatix.valvatix.init.AppInitializer;
import com.valvatix.valvatix.listitems.DicomFileEntry;
import com.valvatix.valvatix.listitems.DicomStudyEntry;
import com.valvatix.valvatix.listitems.ItemAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/// @brief Main screen that orchestrates probe control, imaging, and export.
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks {
    View mainView;
    TextView versionLabel;
    ImageView dcmImage;
    ImageButton modeButton;
    ImageButton connectButton;
    USButton gainAddButton;
    USButton gainMinusButton;
    ImageButton focusPosButton;
    ImageButton freezeButton;
    ImageButton dynamicRangeButton;
    ImageButton eraseButton;
    ImageButton clearButton;
    ImageButton anchorButton;
    ImageButton captureButton;
    ImageButton playButton;
    ImageButton measureButton;
    ImageButton annotateButton;
    ImageButton clearButton2;
    ImageButton saveImageButton;
    ImageButton deleteAllButton;
    ImageButton biopsyButton;
    ImageButton presetButton;
    Button modeAButton;
    Button modeBButton;
    USButton cameraButton;
    USButton colorGainDecButton;
    Button moveSizeButton;
    Button lengthButton;
    Button angleButton;
    Button labelButton;
    Button prfButton;
    Button baseLineButton;
    TextView wifiLabel;
    TextView nameText;
    TextView idLabel;
    TextView sexLabel;
    TextView ageLabel;
    TextView lmpLabel;
    ImageView copyView;
    LinearLayout imageArea;
    ProgressBar progressBar;
    TextView progressText;

    @SuppressLint("HandlerLeak")
    Handler handler;
    private TextView infoText;
    protected TimeoutThread timeoutThread;
    protected ProbeRegistry deviceController;
    public static View patientView;
    static String patientName;
    /// @brief Buffered video frames used during playback and export.
    ArrayList<ViewData> frames;
    /// @brief True while video export is running.
    boolean isExporting;
    RelativeLayout rootLayout;
    private int clickCount;
    private long lastSelectTime;
    private PopupWindow dcmMwlPopup;
    private PopupWindow dcmFilePopup;
    private PopupWindow settingsPopup;
    private int popupOffsetX;
    private int popupOffsetY;
    private int selectedIndex;
    private View overlayView;
    private boolean searching;
    private ExaminationAdapter examAdapter;
    WeightOverlay detailHost;

    /**
     * Counts up to 60 * 15 one-second sleeps, about 15 minutes, then posts message 10007 to the
     * handler. Calling stopRunning before then ends the loop without posting anything.
     */
    protected class TimeoutThread extends Thread {
        boolean running = true;

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;
            boolean active;
            while (true) {
                active = running;
                if (!active || count >= 60 * 15) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                count++;
            }
            // Holds the flag as it was last read, so the message is posted only when the loop
            // ended by reaching the count rather than by stopRunning.
            if (active) {

                Message msg = new Message();
                msg.what = 10007;
                MainActivity.this.handler.sendMessage(msg);

            }
        }
    }

    /**
     * Estimates playback frame rate from the median gap between consecutive frame timestamps,
     * using only the middle half of the buffer so the first and last quarter do not skew it.
     * Expects at least two frames and a median gap above zero milliseconds.
     */
    private int estimateFrameRate() {
        List<Integer> diffs = new ArrayList<Integer>();
        // The loop stops below three quarters of the size, so i + 1 always stays inside the list.
        for (int i = frames.size() / 4; i < (frames.size() * 3) / 4; i++) {
            diffs.add((int) (frames.get(i + 1).frame.timestamp.getTime() - frames.get(i).frame.timestamp.getTime()));
        }
        int mid = diffs.size() / 2;
        Collections.sort(diffs);
        int delta;
        if (diffs.size() % 2 == 0)
            delta = (diffs.get(mid) + diffs.get(mid - 1)) / 2;
        else
            delta = diffs.get(mid);
        // The median gap is in milliseconds, so gaps of 33, 33, 34 and 40 give a median of (33 +
        // 34) / 2 = 33 and a rate of 1000 / 33 = 30 frames per second.
        return 1000 / delta;
    }

    /**
     * True for the large and xlarge screen size classes.
     */
    public static boolean isLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void showFrame(int i) {
        ViewData viewData = frames.get(i);
        int N = frames.size();
        if (viewData.frame.isBModePanel()) {
            ViewerHost.show(imageArea, BModePanel.getInstance(), patientView);
            BModePanel.getInstance().bind(viewData.frame);
            BModePanel.getInstance().setSettings(viewData.settings);
        } else {
            if (viewData.frame.isColor() || viewData.frame.isColorVariant()) {
                ViewerHost.show(imageArea, ColorViewer.getInstance(), patientView);
                ColorViewer.getInstance().bind(viewData.frame);
                ColorViewer.getInstance().showMeasureResult(viewData.settings);
            } else if (viewData.frame.isColorEx() || viewData.frame.isColorExVariant()) {
                ViewerHost.show(imageArea, ColorExViewer.getInstance(), patientView);
                ColorExViewer.getInstance().bind(viewData.frame);
                ColorExViewer.getInstance().showMeasureResult(viewData.settings);
            } else if (viewData.frame.isPw()) {
                // Pulsed-wave frames are also stored in FrameStore and marked frozen before their
                // viewer is shown, unlike the other frame kinds.
                app.render.FrameStore.getInstance().setFrame((ScanFrame) viewData.frame);
                app.render.FrameStore.getInstance().setFrozen(true);
                ViewerHost.show(imageArea, PwViewer.getInstance(), patientView);
                PwViewer.getInstance().bind(viewData.frame);
                PwViewer.getInstance().showMarkPanel(viewData.settings);
            } else if (viewData.frame.isPwEx()) {
                app.render.FrameStore.getInstance().setItem((ProbeItem) viewData.frame);
                app.render.FrameStore.getInstance().setFrozen(true);
                ViewerHost.show(imageArea, PwExViewer.getInstance(), patientView);
                PwExViewer.getInstance().bind(viewData.frame);
                PwExViewer.getInstance().showMarkPanel(viewData.settings);
            } else {
                if (viewData.frame.isEnhance()) {
                    ViewerHost.show(imageArea, EnhanceViewer.getInstance(), patientView);
                    EnhanceViewer.getInstance().bind(viewData.frame);
                    EnhanceViewer.getInstance().showMeasureResult(viewData.settings);
                } else {
                    ViewerHost.show(imageArea, ScanViewer.getInstance(), patientView);
                    ScanViewer.getInstance().bind(viewData.frame);
                    ScanViewer.getInstance().showMeasureResult(viewData.settings);
                }
            }
        }
        // The frame counter is one-based, so index 0 of 20 frames shows as 1 of 20.
        ViewerHost.getCurrent().setCount(i + 1, N);
    }

    @AfterPermissionGranted(10006)
    private void captureVideo() {
        // Writing shared storage needs a runtime grant only up to API 28. Without it the method
        // requests the grant and returns before any export state is changed.
        if (Build.VERSION.SDK_INT <= 28) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10012);
                return;
            }
        }
        // Disables the main view and puts a snapshot of the image area in copyView, which stays on
        // screen while the frames are rendered for export.
        mainView.setEnabled(false);
        Bitmap bitmap = MediaUtil.captureBitmap(imageArea);
        copyView.setImageBitmap(bitmap);
        copyView.setVisibility(View.VISIBLE);
        isExporting = true;
        updateButtonStates();
        ExportCallback callback = new ExportCallback();
        VideoExporter exporter = VideoExporter.getInstance();
        exporter.setCallback(callback);
        // Rounds each side to the nearest multiple of 16, rounding up on a tie: 1070 becomes 1072
        // and 1080 becomes 1088. The video encoder gets these aligned sizes, not the raw view
        // size.
        int w = (imageArea.getWidth() + 8) / 16 * 16;
        int h = (imageArea.getHeight() + 8) / 16 * 16;
        exporter.start(this, frames.size(), w, h, estimateFrameRate());
    }

    private void setNavBarBlack() {
        // The navigation bar is only recoloured when the API level is above Lollipop.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(0xff000000);
        }
    }

    private void showPatientInfo(MeasurementRecord record) {
        nameText.setText(getString(R.string.name) + record.getName());
        patientName = record.getName();
        idLabel.setText(getString(R.string.id) + record.getPatientId());
        // A sex value of 1 shows Male, and any other value shows Female.
        if (record.getSex() == 1) {
            sexLabel.setText(getString(R.string.sex) + getString(R.string.Male));
        } else {
            sexLabel.setText(getString(R.string.sex) + getString(R.string.Female));
        }

        Date birthday = record.getBirthday();
        Date now = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy");
        int birthYear = Integer.parseInt(sf.format(birthday));
        int todayYear = Integer.parseInt(sf.format(now));
        int years = todayYear - birthYear;
        // Takes one leap day off for every four calendar years. For 40 years with 14620 days in
        // between, (14620 - 10) / 365 gives an age of 40.
        int leap = years / 4;
        int ages = (int) (((now.getTime() - birthday.getTime()) / 1000 / 60 / 60 / 24 - leap) / 365);

        ageLabel.setText(getString(R.string.age) + ages);

        // The weeks and days are counted from createdAt, so 45 days gives "6w3d". The label is
        // only made visible here and is never hidden again.
        if (record.valid) {
            Date lmp = record.createdAt;
            long diff = now.getTime() - lmp.getTime();
            int days = (int) (diff / 1000 / 60 / 60 / 24);
            int weeks = days / 7;
            int day = days % 7;
            lmpLabel.setVisibility(View.VISIBLE);
            lmpLabel.setText(getString(R.string.ma_lmp) + weeks + "w" + day + "d");
        }
    }


    private TextView dateLabel;
    private TextView endDateLabel;
    private List<DicomStudyEntry> dicomItems;
    private ItemAdapter<DicomStudyEntry> dicomAdapter;
    private LinearLayout endDateLayout;
    private Button examinationButton;
    private EditText patientEdit;
    private EditText dateEdit;
    private EditText commentField;
    private EditText endDateEdit;
    private List<String> examinationNames;
    private List<DicomFileEntry> fileItems;
    private ItemAdapter<DicomFileEntry> bufferedItems;


    private void loadDicomFiles(String patient, String medicalId, String inspectionDate, String comment) {
        File folder = new File(MainActivity.this.getExternalFilesDir(null), "dcm");
        List<String> files = FileUtil.listFiles(folder, ".dcm");
        // The list is rebuilt from scratch on each call, and the adapter is told afterwards.
        fileItems.clear();
        for (String file : files) {
            String name = file.substring(file.lastIndexOf("/") + 1);
            String[] parts = name.split("_");
            // Only names made of four parts are filtered; any other file is always listed
            if (parts != null && parts.length == 4) {
                if (!patient.isEmpty() && !parts[0].startsWith(patient))
                    continue;
                if (!medicalId.isEmpty() && !parts[1].startsWith(medicalId))
                    continue;
                if (!inspectionDate.isEmpty() && !parts[2].startsWith(inspectionDate))
                    continue;
                if (!comment.isEmpty() && !parts[3].startsWith(comment))
                    continue;
            }

            DicomFileEntry entry = new DicomFileEntry();
            entry.path = file;
            entry.selected = false;
            fileItems.add(entry);
        }
        bufferedItems.notifyDataSetChanged();
    }

    protected void setIdleTimeoutEnabled(boolean enabled) {
        if (enabled) {
            // Stops any countdown already running, so enabling again restarts the 15 minutes from
            // zero instead of leaving two threads counting.
            if (timeoutThread != null)
                timeoutThread.stopRunning();
            timeoutThread = new TimeoutThread();
            timeoutThread.start();
        } else {
            if (timeoutThread != null) {
                timeoutThread.stopRunning();
                timeoutThread = null;
            }
        }
    }

    /**
     * Posts message 10002 to the handler once a second, starting after one second. Each call
     * starts another Timer, and none of them is cancelled here.
     */
    void startUiTimer() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 10000 + 2;
                handler.sendMessage(msg);
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    void initSdk() {
        RenderSetup.install(this);
        AppInitializer.initialize(this);
        ImageFrame.setListener(new AppInitializer.SdkEventListener());
        deviceController = ProbeRegistry.get(this);
        deviceController.setActive(true);

        // The names are given to the registry in this order, with "-" as the last entry.
        String[] probeNames = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S",
                "SS-3S", "SC-1S", "SC-2S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C", "SS-3C",
                "SX-1", "SL-2T", "SL-3T", "SL-2H", "SL-5C", "SS-5C", "SX-1C", "SX-2C", "SX-3C", "SX-4C", "SX-5C", "SL-3C",
                "SS-3H", "SX-1T", "SS-5H", "SC-2C", "SS-3HS", "SX-1CS", "SX-2CS", "SX-1CT", "SX-8CT", "SA-1C", "SW-1C",
                "UL-1C", "US-1C", "SX-4CS", "SX-7L", "SX-5H", "UX-1C", "SV-2", "SV-3", "US-2T", "SX-7C", "EQ-1", "EQ-2",
                "EQ-3", "PL-1C", "-"};
        deviceController.setProbeNames(probeNames);
        deviceController.setListener(detailHost);
        deviceController.setDebug(true);
        SdkConfig.ConfigEntry ce = new SdkConfig.ConfigEntry();
        ce.group = 0x04b4;
        ce.element = 0xbc01;
        SdkConfig.get(null).add(ce);

        SdkConfig.ConfigEntry ce2 = new SdkConfig.ConfigEntry();
        ce2.group = 0x04b4;
        ce2.element = 0xbc0c;
        SdkConfig.get(null).add(ce2);

        SdkConfig.ConfigEntry ce3 = new SdkConfig.ConfigEntry();
        ce3.group = 0x04b4;
        ce3.element = 0xbc1c;
        SdkConfig.get(null).add(ce3);

        SdkConfig.ConfigEntry ce4 = new SdkConfig.ConfigEntry();
        ce4.group = 0x04b4;
        ce4.element = 0xbcff;
        SdkConfig.get(null).add(ce4);
    }

    void bindViews() {
        mainView = findViewById(R.id.main_view);
        versionLabel = findViewById(R.id.version_name);
        // A failure to read the version name is only logged, and the label keeps its layout text.
        try {
            versionLabel.setText("V " + getAppVersionName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        wifiLabel = findViewById(R.id.wifilabel);
        dcmImage = findViewById(R.id.img_dcm);
        dcmImage.setOnClickListener(this);
        modeButton = findViewById(R.id.button_wifi);
        modeButton.setOnClickListener(this);
        connectButton = findViewById(R.id.button_frezz);
        connectButton.setOnClickListener(this);
        gainAddButton = findViewById(R.id.button_gain_add);
        gainAddButton.setOnClickListener(this);
        gainMinusButton = findViewById(R.id.button_gain_minus);
        gainMinusButton.setOnClickListener(this);
        focusPosButton = findViewById(R.id.button_focuspos);
        focusPosButton.setOnClickListener(this);
        freezeButton = findViewById(R.id.button_zoom);
        freezeButton.setOnClickListener(this);
        dynamicRangeButton = findViewById(R.id.button_dynamicrange);
        dynamicRangeButton.setOnClickListener(this);
        eraseButton = findViewById(R.id.button_harmonic);
        eraseButton.setOnClickListener(this);
        clearButton = findViewById(R.id.button_imageenhance);
        clearButton.setOnClickListener(this);
        anchorButton = findViewById(R.id.button_b_mode);
        anchorButton.setOnClickListener(this);
        captureButton = findViewById(R.id.button_patient);
        captureButton.setOnClickListener(this);
        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        measureButton = findViewById(R.id.button_measure);
        measureButton.setOnClickListener(this);
        annotateButton = findViewById(R.id.button_annote);
        annotateButton.setOnClickListener(this);
        clearButton2 = findViewById(R.id.button_clear);
        clearButton2.setOnClickListener(this);
        saveImageButton = findViewById(R.id.button_save_image);
        saveImageButton.setOnClickListener(this);
        deleteAllButton = findViewById(R.id.button_save_video);
        deleteAllButton.setOnClickListener(this);
        biopsyButton = findViewById(R.id.button_biopsy);
        biopsyButton.setOnClickListener(this);
        presetButton = findViewById(R.id.button_preset);
        presetButton.setOnClickListener(this);
        modeAButton = findViewById(R.id.button_mode_sel);
        modeAButton.setOnClickListener(this);
        modeBButton = findViewById(R.id.button_steer);
        modeBButton.setOnClickListener(this);
        cameraButton = findViewById(R.id.button_color_gaininc);
        cameraButton.setOnClickListener(this);
        colorGainDecButton = findViewById(R.id.button_color_gaindec);
        colorGainDecButton.setOnClickListener(this);
        moveSizeButton = findViewById(R.id.button_move_size);
        moveSizeButton.setOnClickListener(this);
        lengthButton = findViewById(R.id.button_volume);
        lengthButton.setOnClickListener(this);
        angleButton = findViewById(R.id.button_angle);
        angleButton.setOnClickListener(this);
        labelButton = findViewById(R.id.button_wf);
        labelButton.setOnClickListener(this);
        prfButton = findViewById(R.id.button_prf);
        prfButton.setOnClickListener(this);
        baseLineButton = findViewById(R.id.button_base_line);
        baseLineButton.setOnClickListener(this);
        // Screens smaller than the large size class get a 15 text size on these buttons.
        if (!isLargeScreen(this)) {
            modeAButton.setTextSize(15);
            modeBButton.setTextSize(15);
            angleButton.setTextSize(15);
            moveSizeButton.setTextSize(15);
            lengthButton.setTextSize(15);
            labelButton.setTextSize(15);
            prfButton.setTextSize(15);
            baseLineButton.setTextSize(15);
        }
        copyView = findViewById(R.id.copy_view);
        imageArea = findViewById(R.id.image_area);
        rootLayout = findViewById(R.id.pop_layout);
        rootLayout.setClickable(true);
        rootLayout.setOnClickListener(this);
        progressBar = findViewById(R.id.save_video_progressbar);
        progressText = findViewById(R.id.save_video_count);

        examinationButton = findViewById(R.id.btn_examinations);
        examinationButton.setOnClickListener(this);
        examinationButton.setEnabled(false);
        // examinationNames must already be created before bindViews runs. Its first entry is the
        // generic examination label.
        examinationNames.add(getResources().getString(R.string.examination));
        examAdapter = new ExaminationAdapter(this, examinationNames);

        // Inflated with no parent because ViewerHost attaches it to each viewer it shows.
        patientView = getLayoutInflater().inflate(R.layout.patient_view, null);
        nameText = patientView.findViewById(R.id.patient_name_label);
        idLabel = patientView.findViewById(R.id.patient_id_label);
        sexLabel = patientView.findViewById(R.id.patient_sex_label);
        ageLabel = patientView.findViewById(R.id.patient_age_label);
        lmpLabel = patientView.findViewById(R.id.patient_lmp_label);
        NullViewer.getInstance().attach(this);
        ViewerHost.show(imageArea, NullViewer.getInstance(), patientView);

        ScanViewer.getInstance().attach(this);
        EnhanceViewer.getInstance().attach(this);
        ColorViewer.getInstance().attach(this);
        BModePanel.getInstance().attach(this);
        PwViewer.getInstance().attach(this);
        ColorExViewer.getInstance().attach(this);
        PwExViewer.getInstance().attach(this);
        boolean isLargeScreen = SettingsStore.get(null).getBoolean("SHOW_INFORMATION", false);
        // SHOW_INFORMATION defaults to true on large screens and to false on smaller ones.
        setInformationVisible(isLargeScreen(this) ? SettingsStore.get(null).getBoolean("SHOW_INFORMATION", true) : isLargeScreen);
    }

    protected void setKeepScreenOn(boolean enabled) {
        if (enabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public void exportVideo(String path) {
        String fileName;
        // The millisecond prefix keeps file names apart even when the patient name is the same or
        // missing.
        if (patientName != null)
            fileName = System.currentTimeMillis() + "_" + patientName + ".mp4";
        else
            fileName = System.currentTimeMillis() + ".mp4";
        MediaSaver.saveVideo(this, path, fileName);
    }

    /**
     * Each study received is added to dicomItems, then message 10014 is posted so the handler can
     * refresh the list. Errors are posted as message 10016 with the localized message in obj.
     */
    private class DataCallback implements DataListener {
        @Override
        public void onDataReceived(Attributes attr) {
            DicomStudyEntry entry = new DicomStudyEntry();
            entry.selected = false;
            entry.attributes = attr;
            dicomItems.add(entry);

            Message msg = handler.obtainMessage();
            msg.what = 10014;
            handler.sendMessage(msg);
        }

        @Override
        public void onDicomError(Exception e) {
            Message msg = handler.obtainMessage();
            msg.what = 10016;
            msg.obj = e.getLocalizedMessage();
            handler.sendMessage(msg);

        }
    }
}
