/*
 * Runs the main screen of a probe imaging app. A device listener receives each frame from the
 * probe registry, keeps it in a bounded history, and shows it with the viewer that matches its
 * kind; toolbar clicks change the probe session, and the next frames show the result. A stored
 * history can be replayed, measured, annotated, saved as a JPEG plus a DICOM file, or exported
 * frame by frame as a video. A DICOM popup lists stored files for upload, pings servers and
 * queries a worklist on worker threads that report back to the activity's handler by message code.
 * Shared mode flags, set by the listener callbacks and the clicks, feed updateButtonStates, which
 * recomputes which controls are enabled.
 */
package com.valvatix.valvatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.render.AbsLayoutRender;
import app.render.AbsLayoutRender3D;
import app.render.AbsLayoutRender4D;
import app.render.AbsLayoutRenderBase;
import app.render.AbsLayoutRenderBase4D;
import app.render.ImageFrame;
import app.render.ProbeFrame;
import app.render.ProbeListener;
import app.render.ProbeRegistry;
import app.render.ProbeSession;
import app.render.PwAnalyzer;
import app.render.PwController;
import app.render.RecordController;
import app.render.RenderSetup;
import app.render.ScanData;
import app.render.ScanFrame;
import app.render.SdkConfig;
import app.render.SessionState;
import app.render.SettingsStore;
import app.render.UsbDeviceInfo;
import app.render.core.GainState;
import com.valvatix.valvatix.config.AppInitializer;
import com.valvatix.valvatix.dicom.DataListener;
import com.valvatix.valvatix.dicom.DicomFileScanner;
import com.valvatix.valvatix.dicom.Pinger;
import com.valvatix.valvatix.dicom.UploadResult;
import com.valvatix.valvatix.items.DicomFileEntry;
import com.valvatix.valvatix.items.DicomStudyEntry;
import com.valvatix.valvatix.items.ItemAdapter;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/// @brief Main screen that orchestrates probe control, imaging, and export.
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Set in onCreate to the activity being created. saveCapture passes it to the DICOM writer.
     */
    public static MainActivity instance;
    /**
     * Patient name last shown by showPatientInfo. exportVideo appends it to the video file name
     * and leaves it out while this is still null.
     */
    static String patientName;
    public static View rootView;
    /**
     * Upper bound on the frame history. onFrame trims the oldest frames after each append until
     * the list fits this size, so lowering it at runtime takes effect on the next frame.
     */
    public static int maxHistorySize = 100;
    TextView titleText;
    View measurePopupView;
    private TextView selectDicomText;
    ImageView previewImage;
    PopupWindow measurePopup;
    private TextView selectDicom2Text;
    ImageButton freezeButton;
    View biopsyView;
    private EditText mwlAeTitleEdit;
    ImageButton biopsyButton;
    PopupWindow biopsyPopup;
    private EditText mwlIpEdit;
    USButton gainButton;
    Timer timer;
    private EditText mwlPortEdit;
    USButton depthButton;
    ImageView copyView;
    private EditText dcmAeTitleEdit;
    ImageButton harmonicButton;
    ProgressBar progressBar;
    private EditText dcmIpEdit;
    ImageButton playButton;
    TextView progressText;
    private EditText dcmPortEdit;
    ImageButton annotateButton;
    private ExaminationAdapter examAdapter;
    private EditText dcm2AeTitleEdit;
    ImageButton measureButton;
    private EditText dcm2IpEdit;
    ImageButton resetButton;
    private Button examinationButton;
    private EditText dcm2PortEdit;
    ImageButton wifiButton;
    private View examinationView;
    private EditText dcmHospitalEdit;
    ImageButton patientButton;
    private PopupWindow examinationPopup;
    ImageButton saveVideoButton;
    WeightOverlay detailHost;
    ImageButton saveButton;
    ImageButton shareButton;
    private View dcmView;
    ImageButton settingsButton;
    private PopupWindow dcmPopup;
    ImageButton infoButton;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton exitButton;
    private int currentIndex;//当前选中的条目索引
    ImageButton zoomButton;
    private long lastSelectTime;//上次选中时间
    ImageButton enhanceButton;//清晰度
    private ItemAdapter<DicomFileEntry> fileAdapter;
    USButton focusButton;
    private ItemAdapter<DicomStudyEntry> worklistAdapter;
    USButton frequencyButton;
    private TextView statusText;
    Button zoomInButton;//放大
    private TextView countText;
    Button zoomOutButton;//缩小
    private LinearLayout worklistLayout;
    Button uploadButton;
    private EditText nameEdit;
    Button worklistButton;
    private EditText dateEdit;
    Button pingButton;
    private EditText patientIdEdit;
    Button exportButton;
    private EditText descriptionEdit;
    TextView patientNameText;
    private EditText physicianEdit;
    TextView patientIdText;
    private View filterView;
    TextView patientAgeText;
    private PopupWindow filterPopup;
    TextView patientSexText;
    TextView examTypeText;
    TextView lmpLabel;
    private View infoView;
    private PopupWindow examPopup;
    private int selectedPosition;
    private View versionView;
    private PopupWindow versionPopup;
    private TextView versionLabel;
    private LinearLayout menuLayout;
    private LinearLayout toolLayout;
    private View tgcView;
    View contentView;
    private PopupWindow tgcPopup;
    RelativeLayout mainLayout;
    private LinearLayout leftPanel;
    View menuView;
    private LinearLayout rightPanel;
    PopupWindow menuPopup;
    View moreView;
    private LinearLayout bottomPanel;
    RelativeLayout rootLayout;
    PopupWindow morePopup;
    private TextView selectWorkListText;
    /// @brief Buffered video frames used during playback and export.
    ArrayList<ViewData> frames = new ArrayList<>();
    /**
     * Index into frames of the frame on show. onFrame and playFrames move it to the last frame,
     * and handler messages 8193 and 8194 step it by one within the list bounds.
     */
    int frameIndex = 0;
    /**
     * The ViewData built for the newest live frame. Its settings object is what the active viewer
     * receives for measure results and mark panels.
     */
    ViewData currentFrame = null;
    /**
     * Viewer currently placed in imageArea. It starts as the empty viewer until the first frame
     * picks one. updateButtonStates and the click handlers compare it by identity with the viewer
     * singletons, so it must always hold one of those instances.
     */
    BaseViewer currentMode = NullViewer.getInstance();
    /**
     * Patient details used for file names and DICOM export. It is replaced by the result of the
     * patient screen (request 10004) and filled field by field when a worklist entry is used.
     */
    MeasurementRecord currentPatient = new MeasurementRecord();
    /**
     * Set per frame by onFrame from the frame kind. They drive which toolbar buttons
     * updateButtonStates enables, and onRunStateChanged uses them to decide which controller to
     * reset when live imaging starts.
     */
    boolean inRecordMode = false;
    boolean inColorMode = false;
    boolean inPwMode = false;
    /**
     * Mirrors the last onConnectionChanged value. It gates the freeze button, and it decides
     * whether the channel result from the settings screen is applied or only reported as not
     * connected.
     */
    boolean connected = false;
    boolean measuring = false;
    boolean frozen = false;
    boolean zoomed = false;
    boolean annotating = false;
    boolean erasing = false;
    boolean biopsyShown = false;
    boolean fullScreen = false;
    int modeIndex = 0;
    private List<String> examinationNames = new ArrayList<>();
    private String deviceName = "";
    private List<DicomFileEntry> dicomFiles = new ArrayList<>();
    private List<DicomStudyEntry> worklistItems = new ArrayList<>();
    private boolean isVisibleFlag = true;
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Re-entry guards for the network actions. Each is set before its worker thread starts and is
     * cleared only when the matching result message (10009 or 10008) is handled, so a second tap
     * while one is running does nothing.
     */
    private boolean pinging = false;
    private boolean uploading = false;
    View mainView;
    ImageView dcmImage;
    USButton gainAddButton;
    USButton gainMinusButton;
    ImageButton focusPosButton;
    ImageButton dynamicRangeButton;
    ImageButton imagingModeButton;
    ImageButton clearMarksButton;
    ImageButton saveImageButton;
    ImageButton presetButton;
    Button modeSelectButton;
    Button steerButton;
    USButton colorGainIncButton;
    USButton colorGainDecButton;
    Button moveSizeButton;
    Button volumeButton;
    Button angleButton;
    Button wallFilterButton;
    Button prfButton;
    Button baseLineButton;
    TextView wifiLabel;
    TextView nameText;
    TextView idLabel;
    TextView sexLabel;
    TextView ageLabel;
    LinearLayout imageArea;
    private TextView infoText;
    protected ProbeRegistry deviceController;
    public static View patientView;
    /// @brief True while video export is running.
    boolean isExporting;
    private PopupWindow dcmMwlPopup;
    private PopupWindow dcmFilePopup;
    private int popupOffsetX;
    private int popupOffsetY;
    private int selectedIndex;
    private View overlayView;
    /**
     * Guard for the worklist query. Unlike the other two guards, it is cleared on the worker
     * thread itself, just before message 10015 is posted.
     */
    private boolean searching;
    private TextView dateLabel;
    private TextView endDateLabel;
    private LinearLayout endDateLayout;
    private EditText endDateEdit;
    private List<DicomFileEntry> fileItems = new ArrayList<>();
    View popupView;
    /**
     * Set by onRunStateChanged and cleared on disconnect. True means the probe is imaging live,
     * which enables the imaging controls and disables the playback and measuring tools.
     */
    boolean isActive;           // 장치 active 확인
    /**
     * True for colour, PW and enhanced frames, false for record and plain frames. While live, it
     * decides whether the root layout is enabled, and that root layout opens the TGC popup on a
     * click.
     */
    boolean controlsEnabled;
    /**
     * While set, the patient, measuring and saving buttons stay disabled. The next frame clears it
     * and cancels hideTimer, so hideTimer must be non-null whenever this flag is true.
     */
    boolean busy2;
    /**
     * Set from the device info's warning or error flags. It chooses the larger imaging-mode popup
     * with colour, PDI and PW buttons over the one with only B and B/M.
     */
    boolean hasColorModes;
    /**
     * Set from the device info's limit flag. While live, it enables the focus, dynamic range,
     * harmonic and enhancement buttons.
     */
    boolean hasImageControls;
    /**
     * Copied from each non-record frame's header. When false, the steer button is hidden unless
     * the model matches one of the two listed prefixes.
     */
    boolean canSteer;
    /**
     * Colour index last read from the session. onFrame compares it with the session on every
     * frame, and a change refreshes the buttons and empties the frame history.
     */
    int imagingMode;
    private LinearLayout bottomBar;
    private int alphaValue;
    PopupWindow modePopup;
    ImageButton imageButton;
    TextView timeLabel;
    private int counter;
    Timer hideTimer;
    ImageButton actionButton;
    private TextView nameLabel;
    /**
     * Tab shown in the DICOM popup: 1 or 2 for a PACS server, 0 for the worklist. Zero also mutes
     * the filter text watcher, which selectDicomTab relies on while it fills the fields.
     */
    private int pacsIndex;
    private LinearLayout dcm1Layout;
    private LinearLayout mwlLayout;
    private int dicomIndex;
    private int failCount;
    /**
     * Counts every frame the listener receives, including those dropped during export. It is reset
     * to zero when the probe starts running.
     */
    private int frameCounter;
    /**
     * Single listener instance. initSdk registers it and onDestroy removes the same object, so it
     * must not be replaced between the two calls.
     */
    DeviceListener deviceListener = new DeviceListener();
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8193://上一帧
                    // Stops at the first frame. The next case likewise stops at the last one, so
                    // repeated taps never index outside frames.
                    if (frameIndex <= 0) break;
                    frameIndex--;
                    showFrame(frameIndex);
                    break;
                case 8194://下一帧
                    if (frameIndex >= frames.size() - 1) break;
                    frameIndex++;
                    showFrame(frameIndex);
                    break;
                case 10002://更新按钮状态
                    updateButtonStates();
                    break;
                // Posted by playFrames once per stored frame, with increasing delays. The freeze
                // button removes any of these still queued.
                case 10003://显示指定帧
                    showFrame((Integer) msg.obj);
                    break;
                // Posted by TimeoutThread after 15 minutes without live imaging. It lets the
                // screen sleep again.
                case 10007://计时结束
                    setKeepScreenOn(false);
                    break;
                // 选择处理完毕 各种加载的提示popWindow关闭 展示上传成功 / 失败
                // 发送延时信号
                case 10008://上传结果
                    // Closes the spinner opened by showLoading before the result popup replaces
                    // it.
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                    UploadResult result = (UploadResult) msg.obj;
                    infoView = View.inflate(MainActivity.this, com.valvatix.valvatix.R.layout.upload_success_view, null);
                    examPopup = new PopupWindow(infoView, (int) (MyApplication.getDensity() * 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    examPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                    ImageView imgView = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_img);
                    TextView txView = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_tx);
                    String showText;
                    // A selected count of 0 means no file was ticked, which is reported in place
                    // of the success and failure counts.
                    if (result.selectedCount == 0) {
                        imgView.setImageResource(com.valvatix.valvatix.R.drawable.ic_icon_failure);
                        showText = getResources().getString(com.valvatix.valvatix.R.string.no_content_selected);
                    } else {
                        imgView.setImageResource(com.valvatix.valvatix.R.drawable.ic_tishi);
                        showText = getResources().getString(com.valvatix.valvatix.R.string.success) + " " + result.successCount + " " + getResources().getString(com.valvatix.valvatix.R.string.failure) + " " + result.failureCount;
                    }
                    txView.setText(showText);
                    // Rebuilds the stored-file list with the popup's current filters. Since
                    // loadDicomFiles creates every entry unselected, this also clears the ticks,
                    // so the same files are not sent twice by accident. The DICOM popup's fields
                    // must exist by now.
                    loadDicomFiles(dateEdit.getText().toString(), patientIdEdit.getText().toString(), nameEdit.getText().toString(), physicianEdit.getText().toString());
                    uploading = false;
                    // After 2 seconds, message 10010 closes whichever result popup examPopup holds
                    // at that time.
                    Thread thSuccess = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10010;
                            handler.sendMessage(msg);
                        }
                    };
                    thSuccess.start();
                    break;
                // 选择处理完毕 各种加载的提示popWindow关闭 展示ping成功 / 失败
                // 发送延时信号
                case 10009://ping结果
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }

                    Pinger.PingResult pingResult = (Pinger.PingResult) msg.obj;
                    // Because && binds tighter than ||, the ping counts as a success if the exit
                    // code is 0, or if ping reported its packet loss and it is not "100% packet
                    // loss". A non-zero exit with partial loss still counts as reachable; a name
                    // that does not resolve reports no loss at all and fails.
                    boolean success = pingResult.exitCode == 0 || pingResult.output.contains("packet loss") && pingResult.output.indexOf("100% packet loss") == -1;
                    infoView = View.inflate(MainActivity.this, com.valvatix.valvatix.R.layout.upload_success_view, null);
                    examPopup = new PopupWindow(infoView, (int) (200.0F * MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    examPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                    ImageView imgView2 = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_img);
                    TextView txView2 = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_tx);
                    if (success) {
                        imgView2.setImageResource(com.valvatix.valvatix.R.drawable.ic_success);
                        // Shows only the summary after the last "---" separator of the ping
                        // output. Without a separator, lastIndexOf gives -1 and the text starts at
                        // index 2.
                        txView2.setText(pingResult.output.substring(pingResult.output.lastIndexOf("---") + 3));
                        // A reachable host is remembered under the scanner's DICOM host key.
                        SettingsStore.getInstance(null).putString(DicomFileScanner.DICOM_HOST_KEY, pingResult.host);
                    } else {
                        imgView2.setImageResource(com.valvatix.valvatix.R.drawable.ic_icon_failure);
                        txView2.setText(getResources().getString(com.valvatix.valvatix.R.string.ping_failure) + " " + pingResult.host);
                    }
                    // Clears the pinging flag so another ping can start.
                    pinging = false;
                    Thread thPing = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10010;
                            handler.sendMessage(msg);
                        }
                    };
                    thPing.start();
                    break;
                case 10010://关闭结果提示
                    // examPopup is nulled so a later 10010 from another delayed thread finds
                    // nothing to dismiss.
                    if (examPopup != null) {
                        examPopup.dismiss();
                        examPopup = null;
                    }
                    break;
                case 10014://工作列表条目已添加，刷新列表
                    // Each worklist entry posts this. The first one closes the spinner, and the
                    // rest only find filterPopup already null.
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                    // The adapter must be the one created by the last showDicomPopup, since that
                    // method replaces worklistAdapter each time it runs.
                    worklistAdapter.notifyDataSetChanged();
                    break;
                case 10015://关闭加载提示
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                    break;
                case 10016://查询出错
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                    // Text comes from onDicomError's localized exception message.
                    String s = (String) msg.obj;
                    Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    private int clickCount = 0;
    protected TimeoutThread timeoutThread = null;

    public MainActivity() {
        new ArrayList<>();
    }

    /**
     * Receives worklist results on the query thread. It appends each entry there and leaves the
     * list refresh to message 10014 on the handler.
     */
    private class DataCallback implements DataListener {

        @Override
        public void onDataReceived(Attributes attr) {
            // New entries start unselected. A tap on a worklist row opens its details and does not
            // toggle the tick.
            DicomStudyEntry dicomStudyEntry = new DicomStudyEntry();
            dicomStudyEntry.selected = false;
            dicomStudyEntry.attributes = attr;
            worklistItems.add(dicomStudyEntry);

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

    /**
     * Idle countdown of 900 one-second sleeps, which is 15 minutes. If it is not stopped first, it
     * posts message 10007.
     */
    protected class TimeoutThread extends Thread {
        /**
         * Volatile so a stopRunning call from the UI thread is seen by the loop within one sleep.
         */
        volatile boolean running = true;
        public void stopRunning() {
            running = false;
        }
        @Override
        public void run() {
            int i = 0;
            while (running && i < 15 * 60) {
                try {
                    sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i += 1;
            }
            // A thread stopped during its last second exits the loop with running false and posts
            // nothing.
            if (running) {
                Message m = new Message();
                m.what = 10007;
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Returns true only when both location permissions are already granted. Otherwise it requests
     * the missing ones under code 111 and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean requestLocationPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!permissions.isEmpty()) {
            //没有权限则需要动态申请权限
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 111);
            return false;
        }//已经有权限了
        return true;
    }

    /**
     * 显示条目详细信息
     */
    private void showWorkListDetail(final DicomStudyEntry item) {

        //显示条目详细信息的popup底部布局
        final View inflate = View.inflate(this, com.valvatix.valvatix.R.layout.work_list_item_view, null);
        // Sized like the DICOM popup's view so the details cover it. dcmView must already be laid
        // out, or the width and height are 0.
        final PopupWindow itemDetail = new PopupWindow(inflate, dcmView.getWidth(), dcmView.getHeight(), true);
        itemDetail.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

        //关闭按钮和回调事件
        View close = inflate.findViewById(com.valvatix.valvatix.R.id.work_list_item_view_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDetail.dismiss();
            }
        });
        //使用按钮和回调事件
        View use = inflate.findViewById(com.valvatix.valvatix.R.id.work_list_item_view_use);
        // Copies the entry's patient and scheduling fields into currentPatient. It then opens the
        // patient screen on them, and the edited record comes back as request 10004.
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取条目属性
                Attributes attr = item.attributes;
                //名字
                String name = attr.getString(Tag.PatientName);
                //性别
                String gender = attr.getString(Tag.PatientSex);
                //编号
                String id = attr.getString(Tag.PatientID);
                //生日
                String birthDate = attr.getString(Tag.PatientBirthDate);

                //获取条目属性序列
                Sequence spss = attr.getSequence(Tag.ScheduledProcedureStepSequence);
                // The entry must carry a scheduled procedure step sequence with at least one item,
                // because only item 0 is read, both here and in the detail rows below.
                Attributes spss0 = spss.get(0);

                //转诊医师
                String referringPhysician = attr.getString(Tag.ReferringPhysicianName);
                //单号
                String accNum = attr.getString(Tag.AccessionNumber);
                //检查部位或标签
                String modality = spss0.getString(Tag.Modality);

                //生日String转时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date bd = new Date();
                // A missing birth date, or one that does not parse as yyyyMMdd, leaves bd at the
                // current time, so the age shown later is 0.
                if (birthDate != null) {
                    try {
                        bd = sdf.parse(birthDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                currentPatient.setName(name);
                currentPatient.setPatientId(id);
                // Only gender values starting with "M" give sex 1 (male). "F",
                // "O", empty or null all give 0.
                if (gender != null && gender.startsWith("M")) {
                    currentPatient.setSex(1);
                } else {
                    currentPatient.setSex(0);
                }
                currentPatient.setBirthDate(bd);
                currentPatient.setReferringPhysician(referringPhysician);
                currentPatient.setAccessionNumber(accNum);//单号
                currentPatient.setModality(modality);

                // Triggers the patient button's own click handling with the patient fields just
                // filled in. After that, both the detail popup and the worklist popup are closed.
                patientButton.performClick();
                itemDetail.dismiss();
                if (dcmPopup != null) {
                    dcmPopup.dismiss();
                    dcmPopup = null;
                }
            }
        });

        //item的属性展示
        LinearLayout lin = inflate.findViewById(com.valvatix.valvatix.R.id.item_lay);
        // Each row shows a tag name and its value. A tag the entry lacks gives null, and that row
        // keeps the layout's default text.
        Attributes attr = item.attributes;

        //单号
        String accnum = attr.getString(Tag.AccessionNumber);
        lin.addView(createInfoRow("AccessNumber", accnum));
        //姓名
        String name = attr.getString(Tag.PatientName);
        lin.addView(createInfoRow("PatientName", name));
        //id
        String id = attr.getString(Tag.PatientID);
        lin.addView(createInfoRow("PatientID", id));
        //生日
        String birthDate = attr.getString(Tag.PatientBirthDate);
        lin.addView(createInfoRow("BirthDate", birthDate));
        //性别
        String gender = attr.getString(Tag.PatientSex);
        lin.addView(createInfoRow("Sex", gender));
        //申请医师
        String phy = attr.getString(Tag.RequestingPhysician);
        lin.addView(createInfoRow("RequestingPhysician", phy));

        String medical = attr.getString(Tag.MedicalAlerts);
        lin.addView(createInfoRow("MedicalAlerts", medical));

        String allergies = attr.getString(Tag.Allergies);
        lin.addView(createInfoRow("Allergies", allergies));
        // A blank row as a spacer, then a heading row for the step fields taken from item 0 of the
        // sequence.
        lin.addView(createInfoRow("", ""));
        lin.addView(createInfoRow("Scheduled Procedure", ""));


        //预约过程
        Sequence spss = attr.getSequence(Tag.ScheduledProcedureStepSequence);
        /**
         * 预约检查序列：
         * 检查部位、预约检查医师名称、步骤开始时间、步骤开始日期、步骤描述、步骤ID
         */
        Attributes spss0 = spss.get(0);

        //检查部位name
        String modality = spss0.getString(Tag.Modality);
        // Modality is read from the scheduled step item, not from the top-level attributes.
        lin.addView(createInfoRow("Modality", modality));
        //预约检查医师名称
        String pnm = spss0.getString(Tag.ScheduledPerformingPhysicianName);
        lin.addView(createInfoRow("PerformingPhysicianName", pnm));
        //step开始日期
        String sdt = spss0.getString(Tag.ScheduledProcedureStepStartDate);
        lin.addView(createInfoRow("StepStartDate", sdt));
        //step开始时间
        String stm = spss0.getString(Tag.ScheduledProcedureStepStartTime);
        lin.addView(createInfoRow("StepStartTime", stm));
        //步骤描述
        String desc = spss0.getString(Tag.ScheduledProcedureStepDescription);
        lin.addView(createInfoRow("StepDescription", desc));
        //步骤ID
        String sid = spss0.getString(Tag.ScheduledProcedureStepID);
        lin.addView(createInfoRow("StepID", sid));
        //检查工作站名字
        String stnm = spss0.getString(Tag.ScheduledStationName);
        lin.addView(createInfoRow("StationName", stnm));


    }

    /**
     * 拼接属性信息
     */
    private View createInfoRow(String key, String value) {
        // Inflates one key and value row. A null key or value leaves that TextView with the text
        // the layout gives it.
        View inflate = View.inflate(this, com.valvatix.valvatix.R.layout.work_list_item, null);
        TextView tx1 = inflate.findViewById(com.valvatix.valvatix.R.id.tx1);
        if (key != null) tx1.setText(key);
        TextView tx2 = inflate.findViewById(com.valvatix.valvatix.R.id.tx2);
        if (value != null) tx2.setText(value);

        return inflate;
    }

    /**
     * Applies an examination type to the patient record and the LMP label, then sets the render's
     * probe type and cardiac mode. Both the device info and the session must be available, so this
     * is only called while a probe is known.
     */
    private void applyExamType(String examType) {
        ImageFrame frame = deviceController.getDeviceInfo();
        SessionState viewer = deviceController.getSession();
        // Obstetric marks the record obstetric and not gynecological and shows the LMP label.
        if (examType.equals("obstetric")) {//选择产科
            currentPatient.obstetric = true;
            currentPatient.gynecology = false;
            lmpLabel.setVisibility(View.VISIBLE);
            //需要判断当前检查类型是不是产科

            AppInitializer instance = AppInitializer.getInstance(null);
            // The label is reset to the bare prefix only if the model's stored exam type was not
            // already obstetric; otherwise it keeps the week and day text it had.
            String lastType = instance.getExamType(frame.getModelName());
            if (!lastType.equals("obstetric")) {
                lmpLabel.setText(getString(R.string.ma_lmp));
            }
        } else if (examType.equals("gynecology")) {//选择妇科
            // Gynecology marks the record gynecological and not obstetric, stamps a new LMP date, sets
            // the sex to female and hides the LMP label.
            currentPatient.gynecology = true;
            currentPatient.obstetric = false;
            currentPatient.lmpDate = new Date();
            lmpLabel.setText(getString(R.string.ma_lmp));
            currentPatient.setSex(0);
            lmpLabel.setVisibility(View.GONE);
        } else {
            // Any other exam type marks the record neither obstetric nor gynecological, stamps a new LMP
            // date and hides the LMP label.
            currentPatient.obstetric = false;
            currentPatient.gynecology = false;
            currentPatient.lmpDate = new Date();
            lmpLabel.setText(getString(R.string.ma_lmp));
            lmpLabel.setVisibility(View.GONE);
        }

        // For the two listed model prefixes, the probe type comes from the exam's JSON config and
        // cardiac mode is always set, on or off. Other models change cardiac mode only when the
        // device reports cardiac support.
        if (deviceName.startsWith("KX-1CT") || deviceName.startsWith("UX-1C")) {
            // Sessions of the 4D base type get both settings through the 4D render.
            if (viewer instanceof AbsLayoutRenderBase4D) {
                AbsLayoutRender4D render = (AbsLayoutRender4D) viewer;
                AppInitializer rst = AppInitializer.getInstance(null);
                JSONObject jso = rst.getExamConfig(frame.getModelName(), examType);
                String probeType = null;
                // A missing or null "probeType" key gives 0. Only the exact value "Line" gives 1,
                // so "line" or "Line " also give 0.
                if (!jso.isNull("probeType")) {
                    try {
                        probeType = jso.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the value "Line" sets probe type 1; any other value sets 0.
                    if (probeType != null && probeType.equals("Line")) {
                        render.setProbeType(1);
                    } else {
                        render.setProbeType(0);
                    }
                } else {
                    render.setProbeType(0);
                }

                if (examType.equals("cardiac")) {//选择cardiac
                    render.setCardiacMode(true);
                } else {
                    render.setCardiacMode(false);
                }
            } else {
                // Here the session is used both as AbsLayoutRenderBase, for the probe type, and as
                // AbsLayoutRender, for cardiac mode.
                AbsLayoutRenderBase render = (AbsLayoutRenderBase) viewer;
                AppInitializer rst = AppInitializer.getInstance(null);
                JSONObject jso = rst.getExamConfig(frame.getModelName(), examType);
                String probeType = null;
                if (!jso.isNull("probeType")) {
                    try {
                        probeType = jso.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (probeType != null && probeType.equals("Line")) {
                        render.setProbeType(1);
                    } else {
                        render.setProbeType(0);
                    }
                } else {
                    render.setProbeType(0);
                }
                AbsLayoutRender render1 = (AbsLayoutRender) viewer;
                if (examType.equals("cardiac")) {//选择cardiac
                    render1.setCardiacMode(true);
                } else {
                    render1.setCardiacMode(false);
                }
            }

        } else {
            // The first render type that matches, in the order 3D, plain, 4D, receives the
            // setting. A session of none of these types is left unchanged.
            if (examType.equals("cardiac")) {//选择cardiac
                if (frame.isCardiacSupported()) {
                    if (viewer instanceof AbsLayoutRender3D) {
                        AbsLayoutRender3D render = (AbsLayoutRender3D) viewer;
                        render.setCardiacMode(true);
                    } else if (viewer instanceof AbsLayoutRender) {
                        AbsLayoutRender render = (AbsLayoutRender) viewer;
                        render.setCardiacMode(true);
                    } else if (viewer instanceof AbsLayoutRender4D) {
                        AbsLayoutRender4D render = (AbsLayoutRender4D) viewer;
                        render.setCardiacMode(true);
                    }

                }
            } else {
                if (frame.isCardiacSupported()) {
                    if (viewer instanceof AbsLayoutRender3D) {
                        AbsLayoutRender3D render = (AbsLayoutRender3D) viewer;
                        render.setCardiacMode(false);
                    } else if (viewer instanceof AbsLayoutRender) {
                        AbsLayoutRender render = (AbsLayoutRender) viewer;
                        render.setCardiacMode(false);
                    } else if (viewer instanceof AbsLayoutRender4D) {
                        AbsLayoutRender4D render = (AbsLayoutRender4D) viewer;
                        render.setCardiacMode(false);
                    }
                }

            }
        }

    }

    /**
     * Throws when the package is not found. bindViews catches this and leaves the version label as
     * the layout has it.
     */
    private String getAppVersionName() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    /**
     * Estimates playback frame rate from the median gap between consecutive frame timestamps,
     * using only the middle half of the buffer so the first and last quarter do not skew it.
     * A single frame gives 1 frame per second, and a median gap of 0 ms counts as 1 ms.
     */
    private int estimateFrameRate() {
        List<Integer> diffs = new ArrayList<Integer>();
        // Worked example: with 8 frames, i runs from 2 to 5 and gives 4 gaps. Sorted gaps of 33,
        // 33, 34 and 40 ms have the median (33+34)/2 = 33, and 1000/33 gives 30 frames per second.
        // Integer division means the result never exceeds 1000.
        for (int i = frames.size() / 4; i < (frames.size() * 3) / 4; i++) {
            diffs.add((int) (frames.get(i + 1).data.time.getTime() - frames.get(i).data.time.getTime()));
        }
        // With fewer than 2 frames the range is empty and no gap exists, hence the default of 1.
        if (diffs.isEmpty()) return 1;
        int mid = diffs.size() / 2;
        Collections.sort(diffs);
        int delta;
        if (diffs.size() % 2 == 0)
            delta = (diffs.get(mid) + diffs.get(mid - 1)) / 2;
        else
            delta = diffs.get(mid);
        return 1000 / Math.max(delta, 1);
    }

    /**
     * True for large and extra-large screen layouts. These get the landscape tablet layout and
     * larger button text.
     */
    public static boolean isLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows stored frame i with the viewer its kind needs and restores the settings saved with it.
     * Record mode is checked first, then colour, extended colour, PW, extended PW and enhanced,
     * and plain frames come last. currentMode is left unchanged, so the buttons keep acting on the
     * viewer that the last live frame picked. i must lie within frames.
     */
    private void showFrame(int i) {
        ViewData viewData = frames.get(i);
        int N = frames.size();
        if (viewData.data.isRecordMode()) {
            BaseViewer.show(imageArea, RecordViewer.getInstance(), patientView);
            RecordViewer.getInstance().bind(viewData.data);
            RecordViewer.getInstance().applySettings(viewData.settings);
        } else {
            if (viewData.data.isColor() || viewData.data.isColorAlt()) {
                BaseViewer.show(imageArea, ColorViewer.getInstance(), patientView);
                ColorViewer.getInstance().bind(viewData.data);
                ColorViewer.getInstance().showMeasureResult(viewData.settings);
            } else if (viewData.data.isColorEx() || viewData.data.isColorExAlt()) {
                BaseViewer.show(imageArea, ColorExViewer.getInstance(), patientView);
                ColorExViewer.getInstance().bind(viewData.data);
                ColorExViewer.getInstance().showMeasureResult(viewData.settings);
            } else if (viewData.data.isPw()) {
                // Pulsed-wave frames are also handed to PwAnalyzer and marked frozen before their
                // viewer is shown, unlike the other frame kinds.
                PwAnalyzer.getInstance().process((ScanFrame) viewData.data);
                PwAnalyzer.getInstance().setFrozen(true);
                BaseViewer.show(imageArea, PwViewer.getInstance(), patientView);
                PwViewer.getInstance().bind(viewData.data);
                PwViewer.getInstance().showMarkPanel(viewData.settings);
            } else if (viewData.data.isPwEx()) {
                PwAnalyzer.getInstance().processEx((ProbeFrame) viewData.data);
                PwAnalyzer.getInstance().setFrozen(true);
                BaseViewer.show(imageArea, PwExViewer.getInstance(), patientView);
                PwExViewer.getInstance().bind(viewData.data);
                PwExViewer.getInstance().showMarkPanel(viewData.settings);
            } else {
                if (viewData.data.isEnhance()) {
                    BaseViewer.show(imageArea, EnhanceViewer.getInstance(), patientView);
                    EnhanceViewer.getInstance().bind(viewData.data);
                    EnhanceViewer.getInstance().showMeasureResult(viewData.settings);
                } else {
                    BaseViewer.show(imageArea, ScanViewer.getInstance(), patientView);
                    ScanViewer.getInstance().bind(viewData.data);
                    ScanViewer.getInstance().showMeasureResult(viewData.settings);
                }
            }
        }
        // The counter is 1-based, so frame index 0 of 40 shows as "1 of 40".
        BaseViewer.getCurrent().setCount(i + 1, N);
    }

    /**
     * Exports the frame history as a video. EasyPermissions calls this again under code 10012 once
     * storage permission is granted.
     */
    @AfterPermissionGranted(10012)
    private void captureVideo() {
        // Only Android 9 and lower need the runtime storage permission. Without it, this returns
        // after the request and the export starts on the callback.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10012);
                return;
            }
        }
        mainView.setEnabled(false);
        // A still copy of the image area is laid over it, so the screen does not show the frames
        // the exporter draws underneath.
        Bitmap bitmap = MediaUtil.captureView(imageArea);
        copyView.setImageBitmap(bitmap);
        copyView.setVisibility(View.VISIBLE);
        // Must be set before the exporter starts. While it is set, onFrame drops live frames and
        // onRunStateChanged is ignored, so the history stays as it was while the exporter walks
        // it.
        isExporting = true;
        updateButtonStates();
        VideoFrameRenderer callback = new VideoFrameRenderer();
        VideoExporter exporter = VideoExporter.getInstance();
        exporter.setCallback(callback);
        // Rounds each side to the nearest multiple of 16, with halves rounded up. A width of 1000
        // gives 1008, and 1080 gives 1088.
        int w = (imageArea.getWidth() + 8) / 16 * 16;
        int h = (imageArea.getHeight() + 8) / 16 * 16;
        // The frame count and the estimated frame rate are fixed at start. VideoFrameRenderer
        // later asks for frames by index and scales each snapshot to w by h.
        exporter.start(this, frames.size(), w, h, estimateFrameRate());
    }

    private void setNavBarBlack() {
        // Only above Lollipop; older versions keep their default bar colour.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Fills the patient labels from a record. The record's birth date must be non-null, and an
     * obstetric record must also carry an LMP date.
     */
    private void showPatientInfo(MeasurementRecord record) {
        nameText.setText(getString(R.string.name) + record.getName());
        patientName = record.getName();
        idLabel.setText(getString(R.string.id) + record.getPatientId());
        if (record.getSex() == 1) {
            sexLabel.setText(getString(R.string.sex) + getString(R.string.Male));
        } else {
            sexLabel.setText(getString(R.string.sex) + getString(R.string.Female));
        }

        Date birthday = record.getBirthDate();
        Date now = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy");
        int birthYear = Integer.parseInt(sf.format(birthday));
        int todayYear = Integer.parseInt(sf.format(now));
        // Leap days are estimated as one per four calendar years and removed before dividing by
        // 365. For a birthday 30 years back, the days are about 10957; 10957 − 7 = 10950, and
        // 10950/365 = 30.
        int years = todayYear - birthYear;
        int leap = years / 4;
        int ages = (int) (((now.getTime() - birthday.getTime()) / 1000 / 60 / 60 / 24 - leap) / 365);

        ageLabel.setText(getString(R.string.age) + ages);

        // The weeks and days are counted from the LMP date, so 45 days gives "6w3d". A record without
        // an LMP hides the label, as a non-obstetric examination does.
        if (record.obstetric) {
            // Weeks and days come from whole elapsed days since the LMP, counted in 24-hour
            // blocks.
            Date lmp = record.lmpDate;
            long diff = now.getTime() - lmp.getTime();
            int days = (int) (diff / 1000 / 60 / 60 / 24);
            int weeks = days / 7;
            int day = days % 7;
            lmpLabel.setVisibility(View.VISIBLE);
            lmpLabel.setText(getString(R.string.ma_lmp) + weeks + "w" + day + "d");
        } else {
            lmpLabel.setText(getString(R.string.ma_lmp));
            lmpLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds fileItems from the .dcm files in the app's "dcm" folder, keeping those whose name
     * parts start with the given filters. An empty filter lets every name pass. Names follow
     * saveCapture's pattern time_id_name_physician, so a filter of "12" on the patient ID keeps an
     * ID of 1234 but not 0123. fileAdapter must already exist.
     */
    private void loadDicomFiles(String inspectionDate, String medicalId, String patient, String comment) {
        File folder = new File(MainActivity.this.getExternalFilesDir(null), "dcm");
        List<String> files = FileUtil.listFiles(folder, ".dcm");
        fileItems.clear();
        for (String file : files) {
            String name = file.substring(file.lastIndexOf("/") + 1);
            // A name field that itself holds an underscore changes the part count, and the file is
            // then listed whatever the filters say.
            String[] parts = name.split("_");
            // Only names made of four parts are filtered; any other file is always listed
            if (parts != null && parts.length == 4) {
                if (!inspectionDate.isEmpty() && !parts[0].startsWith(inspectionDate))
                    continue;
                if (!medicalId.isEmpty() && !parts[1].startsWith(medicalId))
                    continue;
                if (!patient.isEmpty() && !parts[2].startsWith(patient))
                    continue;
                if (!comment.isEmpty() && !parts[3].startsWith(comment))
                    continue;
            }

            // Every entry starts unselected, so a reload drops earlier ticks.
            DicomFileEntry entry = new DicomFileEntry();
            entry.path = file;
            entry.selected = false;
            fileItems.add(entry);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Enabling restarts the 15-minute countdown from zero by stopping any running thread first.
     * Disabling stops it without posting.
     */
    protected void setIdleTimeoutEnabled(boolean enabled) {
        if (enabled) {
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
     * Posts message 10002 every second, starting one second after the call, so updateButtonStates
     * reruns on the handler thread even when no event calls it. The Timer is local, so no field
     * refers to it.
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

    /**
     * Runs on a background thread started by onCreate. The render setup and app initializer come
     * before the registry is created, and the probe names are handed over before the listener is
     * attached.
     */
    void initSdk() {
        RenderSetup.install(this);
        AppInitializer.initialize(this);
        ImageFrame.setListener(new AppInitializer.SdkEventListener());
        deviceController = ProbeRegistry.getInstance(this);
        // The registry is switched active before the listener is set, so events before setListener
        // have no listener to reach.
        deviceController.setActive(true);

        // Probe model names passed to the registry as one array, in this order.
        String[] probeNames = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S",
                "SS-3S", "SC-1S", "SC-2S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C", "SS-3C",
                "SX-1", "SL-2T", "SL-3T", "SL-2H", "SL-5C", "SS-5C", "SX-1C", "SX-2C", "SX-3C", "SX-4C", "SX-5C", "SL-3C",
                "SS-3H", "SX-1T", "SS-5H", "SC-2C", "SS-3HS", "SX-1CS", "SX-2CS", "SX-1CT", "SX-8CT", "SA-1C", "SW-1C",
                "UL-1C", "US-1C", "SX-4CS", "SX-7L", "SX-5H", "UX-1C", "SV-2", "SV-3", "US-2T", "SX-7C", "EQ-1", "EQ-2",
                "EQ-3", "PL-1C", "-"};
        deviceController.setProbeNames(probeNames);
        deviceController.setListener(deviceListener);
        deviceController.setDebug(true);
        // Four config entries that share one group value and differ in element value. They are
        // added to the shared SdkConfig each time initSdk runs.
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

    /**
     * Looks up the controls, makes the activity their click listener, inflates the patient overlay
     * that every viewer shares, and attaches each viewer singleton to the activity. It runs on the
     * handler, 10 ms after onCreate.
     */
    void bindViews() {
        mainView = findViewById(R.id.main_view);
        versionLabel = findViewById(R.id.version_name);
        try {
            versionLabel.setText("V " + getAppVersionName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        wifiLabel = findViewById(R.id.wifilabel);
        dcmImage = findViewById(R.id.img_dcm);
        dcmImage.setOnClickListener(this);
        wifiButton = findViewById(R.id.button_wifi);
        wifiButton.setOnClickListener(this);
        freezeButton = findViewById(R.id.button_frezz);
        freezeButton.setOnClickListener(this);
        gainAddButton = findViewById(R.id.button_gain_add);
        gainAddButton.setOnClickListener(this);
        gainMinusButton = findViewById(R.id.button_gain_minus);
        gainMinusButton.setOnClickListener(this);
        focusPosButton = findViewById(R.id.button_focuspos);
        focusPosButton.setOnClickListener(this);
        zoomButton = findViewById(R.id.button_zoom);
        zoomButton.setOnClickListener(this);
        dynamicRangeButton = findViewById(R.id.button_dynamicrange);
        dynamicRangeButton.setOnClickListener(this);
        harmonicButton = findViewById(R.id.button_harmonic);
        harmonicButton.setOnClickListener(this);
        enhanceButton = findViewById(R.id.button_imageenhance);
        enhanceButton.setOnClickListener(this);
        imagingModeButton = findViewById(R.id.button_b_mode);
        imagingModeButton.setOnClickListener(this);
        patientButton = findViewById(R.id.button_patient);
        patientButton.setOnClickListener(this);
        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        measureButton = findViewById(R.id.button_measure);
        measureButton.setOnClickListener(this);
        annotateButton = findViewById(R.id.button_annote);
        annotateButton.setOnClickListener(this);
        clearMarksButton = findViewById(R.id.button_clear);
        clearMarksButton.setOnClickListener(this);
        saveImageButton = findViewById(R.id.button_save_image);
        saveImageButton.setOnClickListener(this);
        saveVideoButton = findViewById(R.id.button_save_video);
        saveVideoButton.setOnClickListener(this);
        biopsyButton = findViewById(R.id.button_biopsy);
        biopsyButton.setOnClickListener(this);
        presetButton = findViewById(R.id.button_preset);
        presetButton.setOnClickListener(this);
        modeSelectButton = findViewById(R.id.button_mode_sel);
        modeSelectButton.setOnClickListener(this);
        steerButton = findViewById(R.id.button_steer);
        steerButton.setOnClickListener(this);
        colorGainIncButton = findViewById(R.id.button_color_gaininc);
        colorGainIncButton.setOnClickListener(this);
        colorGainDecButton = findViewById(R.id.button_color_gaindec);
        colorGainDecButton.setOnClickListener(this);
        moveSizeButton = findViewById(R.id.button_move_size);
        moveSizeButton.setOnClickListener(this);
        volumeButton = findViewById(R.id.button_volume);
        volumeButton.setOnClickListener(this);
        angleButton = findViewById(R.id.button_angle);
        angleButton.setOnClickListener(this);
        wallFilterButton = findViewById(R.id.button_wf);
        wallFilterButton.setOnClickListener(this);
        prfButton = findViewById(R.id.button_prf);
        prfButton.setOnClickListener(this);
        baseLineButton = findViewById(R.id.button_base_line);
        baseLineButton.setOnClickListener(this);
        // Phones get 15sp text on the mode-specific buttons so they fit the narrower bar.
        if (!isLargeScreen(this)) {
            modeSelectButton.setTextSize(15);
            steerButton.setTextSize(15);
            angleButton.setTextSize(15);
            moveSizeButton.setTextSize(15);
            volumeButton.setTextSize(15);
            wallFilterButton.setTextSize(15);
            prfButton.setTextSize(15);
            baseLineButton.setTextSize(15);
        }
        copyView = findViewById(R.id.copy_view);
        imageArea = findViewById(R.id.image_area);
        rootLayout = findViewById(R.id.pop_layout);
        // The root layout handles its own clicks (id pop_layout), which open the TGC popup.
        // updateButtonStates enables it only while live with controlsEnabled set.
        rootLayout.setClickable(true);
        rootLayout.setOnClickListener(this);
        progressBar = findViewById(R.id.save_video_progressbar);
        progressText = findViewById(R.id.save_video_count);

        examinationButton = findViewById(R.id.btn_examinations);
        examinationButton.setOnClickListener(this);
        // Stays disabled, holding only the placeholder entry, until a connected device supplies
        // its examination list.
        examinationButton.setEnabled(false);
        examinationNames.add(getResources().getString(R.string.examination));
        examAdapter = new ExaminationAdapter(this, examinationNames);

        // One patient overlay is shared: BaseViewer.show receives it with each viewer it places in
        // imageArea.
        patientView = getLayoutInflater().inflate(R.layout.patient_view, null);
        nameText = patientView.findViewById(R.id.patient_name_label);
        idLabel = patientView.findViewById(R.id.patient_id_label);
        sexLabel = patientView.findViewById(R.id.patient_sex_label);
        ageLabel = patientView.findViewById(R.id.patient_age_label);
        lmpLabel = patientView.findViewById(R.id.patient_lmp_label);
        // The empty viewer is placed first, so imageArea has a viewer before any frame arrives.
        NullViewer.getInstance().attach(this);
        BaseViewer.show(imageArea, NullViewer.getInstance(), patientView);

        ScanViewer.getInstance().attach(this);
        EnhanceViewer.getInstance().attach(this);
        ColorViewer.getInstance().attach(this);
        RecordViewer.getInstance().attach(this);
        PwViewer.getInstance().attach(this);
        ColorExViewer.getInstance().attach(this);
        PwExViewer.getInstance().attach(this);
        boolean showInformation = PrefsHelper.getPrefs(this).getBoolean("SHOW_INFORMATION", false);
        // Large screens default to showing the information panel and phones to hiding it, when no
        // preference is stored. The call goes to currentMode, which is still the empty viewer
        // here.
        setInformationVisible(isLargeScreen(this) ? PrefsHelper.getPrefs(this).getBoolean("SHOW_INFORMATION", true) : showInformation);
        updateButtonStates();
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window. Running imaging turns it on, and the idle
     * countdown turns it off.
     */
    protected void setKeepScreenOn(boolean enabled) {
        if (enabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Saves the exported video from path under "<millis>_<patient name>.mp4", or "<millis>.mp4"
     * before any patient has been shown.
     */
    public void exportVideo(String path) {
        String fileName;
        if (patientName != null)
            fileName = System.currentTimeMillis() + "_" + patientName + ".mp4";
        else
            fileName = System.currentTimeMillis() + ".mp4";
        MediaSaver.saveVideo(this, path, fileName);
    }

    /**
     * EasyPermissions calls this method again once permissions for request code 10011 are granted.
     */
    @AfterPermissionGranted(10011)
    public void saveCapture() {
        // Writing to shared storage needs the runtime permission only up to Android 9
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10011);
        else {
            // The JPEG and the DICOM file are both made from this one snapshot of the image area.
            Bitmap image = MediaUtil.captureView(imageArea);
            String fileName;
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // The four underscore-separated fields here (time, patient ID, name, physician) are
            // the ones loadDicomFiles filters the stored files on.
            if (currentPatient != null)
                fileName = format.format(new Date()) + "_" + currentPatient.getPatientId() + "_" + currentPatient.getName() + "_" + currentPatient.getReferringPhysician() + ".jpg";
            else
                fileName = format.format(new Date()) + ".jpg";
            // Patient fields may hold characters no file name takes; this keeps both files in place.
            fileName = MediaUtil.toFileName(fileName);

            MediaSaver.saveImage(this, image, fileName);

            // The DICOM copy goes to the app's own "dcm" folder, the one loadDicomFiles lists.
            File dir = new File(getExternalFilesDir(null), "dcm");
            if (!dir.exists()) dir.mkdirs();

            // Same name as the JPEG, with the extension swapped
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dcm";
            File file = new File(dir, fileName);
            // The current viewer's zoom goes into the DICOM file along with the image and patient
            // record.
            float zoom = currentMode.getProcessor().getZoom();


            DicomFileScanner.save(instance, image, file.getPath(), currentPatient, zoom);

            Toast toast = Toast.makeText(this, getString(R.string.success_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /**
     * Opens the imaging-mode chooser next to the mode button. On large screens it is a row to the
     * right of the button, and on phones a column directly above it. Its buttons call back into
     * onClick, which switches the mode and closes the popup.
     */
    public void createPopupWindow(View anchor) {
        // With colour modes the chooser is four button-sizes long, and without them it is two
        // button-sizes long.
        if (hasColorModes) {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(R.layout.b_popupwindow, null, false);

                // Sizes come from imagingModeButton, not from the anchor parameter. The anchor
                // parameter only supplies the window token for showAtLocation.
                modePopup = new PopupWindow(popupView, imagingModeButton.getWidth() * 4, imagingModeButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(R.layout.b_popupwindow_phone, null, false);

                modePopup = new PopupWindow(popupView, imagingModeButton.getWidth(), imagingModeButton.getHeight() * 4, true);
            }

            int[] locations = new int[2];
            imagingModeButton.getLocationOnScreen(locations);
            int x, y;

            // Worked example for a phone: with the button at y = 1800 and a height of 100, the
            // four-item column starts at y = 1400, so its bottom edge meets the button's top edge.
            if (isLargeScreen(this)) {
                x = locations[0] + imagingModeButton.getWidth() + 1;
                y = locations[1];
            } else {
                x = locations[0];
                y = locations[1] - imagingModeButton.getHeight() * 4;
            }

            modePopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

            // A touch that reaches the popup's root view dismisses it. Returning false leaves the
            // event unconsumed.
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

            // Five mode buttons get the activity as their click listener; each id leads to
            // setImagingMode in onClick.
            Button button;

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

                modePopup = new PopupWindow(popupView, imagingModeButton.getWidth() * 2, imagingModeButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(R.layout.general_b_popupwindow_phone, null, false);

                modePopup = new PopupWindow(popupView, imagingModeButton.getWidth(), imagingModeButton.getHeight() * 2, true);
            }

            int[] locations = new int[2];
            imagingModeButton.getLocationOnScreen(locations);
            int x, y;

            if (isLargeScreen(this)) {
                x = locations[0] + imagingModeButton.getWidth() + 1;
                y = locations[1];
            } else {
                x = locations[0];
                // Two button heights above, matching the two-item column.
                y = locations[1] - imagingModeButton.getHeight() * 2;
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

    /**
     * Forwarded to the current viewer only. The second argument is always true from this call.
     */
    public void setInformationVisible(boolean value) {
        currentMode.applyAutoShow(value, true);
    }


    /**
     * Recomputes enabled state and alpha (1.0 on, 0.5 off) of the toolbar from connected,
     * isActive, hasImageControls, the frame history, the imaging mode, busy2 and isExporting.
     * Later blocks override earlier ones, so the busy2 and export blocks at the end win over
     * everything above them.
     */
    void updateButtonStates() {


        // Freezing needs only a connection, whether or not the probe is running.
        if (connected) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }

        // While live, the imaging controls are on and the playback, measuring and saving tools are
        // off.
        if (isActive) {
            gainAddButton.setAlpha(1.0f);
            gainAddButton.setEnabled(true);

            gainMinusButton.setAlpha(1.0f);
            gainMinusButton.setEnabled(true);

            zoomButton.setAlpha(1.0f);
            zoomButton.setEnabled(true);

            imagingModeButton.setAlpha(1.0f);
            imagingModeButton.setEnabled(true);

            // Biopsy is off in B/M mode, and the colour-mode block below also turns it off for
            // COLOR, PDI and PW.
            if(inRecordMode){
                biopsyButton.setAlpha(0.5f);
                biopsyButton.setEnabled(false);
            }else{
                biopsyButton.setAlpha(1.0f);
                biopsyButton.setEnabled(true);
            }


            // Focus, dynamic range, harmonic and enhancement need the device's limit flag. Without
            // it they keep whatever state an earlier call gave them.
            if (hasImageControls) {
                focusPosButton.setAlpha(1.0f);
                focusPosButton.setEnabled(true);

                dynamicRangeButton.setAlpha(1.0f);
                dynamicRangeButton.setEnabled(true);

                harmonicButton.setAlpha(1.0f);
                harmonicButton.setEnabled(true);

                enhanceButton.setAlpha(1.0f);
                enhanceButton.setEnabled(true);

                // In PW and colour modes, focus is always off, and harmonic stays on only for an
                // editable session.
                if (inPwMode || inColorMode) {
                    if (!((ProbeSession) deviceController.getSession()).isEditable()) {
                        harmonicButton.setAlpha(0.5f);
                        harmonicButton.setEnabled(false);
                    }
                    focusPosButton.setAlpha(0.5f);
                    focusPosButton.setEnabled(false);
                }
            }

            // Playback tools work on the stored history, which live frames keep replacing.
            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);

            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);

            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);

            clearMarksButton.setAlpha(0.5f);
            clearMarksButton.setEnabled(false);

            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);

            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);

            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);


            // Only colour, PW and enhanced imaging enable the root layout, which is the TGC
            // popup's opener.
            if (controlsEnabled) {
                rootLayout.setEnabled(true);
            } else {
                rootLayout.setEnabled(false);
            }

        } else {
            // Not live: the imaging controls are off, and the review tools depend on whether any
            // frames are stored.
            gainAddButton.setAlpha(0.5f);
            gainAddButton.setEnabled(false);

            gainMinusButton.setAlpha(0.5f);
            gainMinusButton.setEnabled(false);

            zoomButton.setAlpha(0.5f);
            zoomButton.setEnabled(false);

            imagingModeButton.setAlpha(0.5f);
            imagingModeButton.setEnabled(false);

            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);

            focusPosButton.setAlpha(0.5f);
            focusPosButton.setEnabled(false);

            dynamicRangeButton.setAlpha(0.5f);
            dynamicRangeButton.setEnabled(false);

            harmonicButton.setAlpha(0.5f);
            harmonicButton.setEnabled(false);

            enhanceButton.setAlpha(0.5f);
            enhanceButton.setEnabled(false);

            // Playback, measuring and saving need at least one stored frame.
            if (frames.size() > 0) {
                playButton.setAlpha(1.0f);
                playButton.setEnabled(true);

                measureButton.setAlpha(1.0f);
                measureButton.setEnabled(true);

                // Annotations are only offered for scan frames, so B/M and PW frames leave the
                // button off.
                if (inRecordMode || inPwMode) {
                    annotateButton.setAlpha(0.5f);
                    annotateButton.setEnabled(false);
                } else {
                    annotateButton.setAlpha(1.0f);
                    annotateButton.setEnabled(true);
                }

                clearMarksButton.setAlpha(1.0f);
                clearMarksButton.setEnabled(true);

                saveImageButton.setAlpha(1.0f);
                saveImageButton.setEnabled(true);

                saveVideoButton.setAlpha(1.0f);
                saveVideoButton.setEnabled(true);
            } else {
                playButton.setAlpha(0.5f);
                playButton.setEnabled(false);

                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);

                annotateButton.setAlpha(0.5f);
                annotateButton.setEnabled(false);

                clearMarksButton.setAlpha(0.5f);
                clearMarksButton.setEnabled(false);

                saveImageButton.setAlpha(0.5f);
                saveImageButton.setEnabled(false);

                saveVideoButton.setAlpha(0.5f);
                saveVideoButton.setEnabled(false);

                presetButton.setAlpha(0.5f);
                presetButton.setEnabled(false);
            }

            // Set after the frame check, so while not live the preset button ends enabled whether
            // frames exist or not.
            presetButton.setAlpha(1.0f);
            presetButton.setEnabled(true);


            // The TGC opener is off while not live, whatever controlsEnabled says.
            rootLayout.setEnabled(false);
        }


        // The colour-mode bar appears only while live in colour, PDI or PW mode; any other mode,
        // or not being live, hides it in the else branch.
        if (isActive && (imagingMode == SessionState.MODE_COLOR || imagingMode == SessionState.MODE_PDI || imagingMode == SessionState.MODE_PW)) { // COLOR, PDI PW
            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);

            // Tapping this button returns the session to B mode; the label shows the mode being
            // left.
            modeSelectButton.setVisibility(View.VISIBLE);

            steerButton.setVisibility(View.VISIBLE);


            // Because of short-circuiting, the probe info is read only when canSteer is false, and
            // it must then be non-null. Both model prefixes include a trailing space, so a bare
            // prefix with nothing after it does not match.
            if (!canSteer && !deviceController.getDeviceInfo().getModelName().startsWith("SA-1C ") && !deviceController.getDeviceInfo().getModelName().startsWith("UX-1C ")) {
                steerButton.setVisibility(View.INVISIBLE);
            } else {
                steerButton.setAlpha(1.0f);
                steerButton.setEnabled(true);
            }

            // Colour gain steps by 5 in onClick.
            colorGainIncButton.setVisibility(View.VISIBLE);

            colorGainDecButton.setVisibility(View.VISIBLE);

            // PW shows volume and angle in place of move/size. INVISIBLE rather than GONE keeps
            // the bar's layout from shifting between modes.
            if (imagingMode == SessionState.MODE_PW) {
                volumeButton.setVisibility(View.VISIBLE);
                moveSizeButton.setVisibility(View.INVISIBLE);
                angleButton.setVisibility(View.VISIBLE);

            } else {
                volumeButton.setVisibility(View.INVISIBLE);
                moveSizeButton.setVisibility(View.VISIBLE);
                angleButton.setVisibility(View.INVISIBLE);
            }


            // Only the cases reachable from the condition above matter; the label names the mode
            // that is running.
            switch (imagingMode) {
                case SessionState.MODE_BM:
                    modeSelectButton.setText("BM");
                    break;
                case SessionState.MODE_COLOR:
                    modeSelectButton.setText("COLOR");
                    break;
                case SessionState.MODE_PDI:
                    modeSelectButton.setText("PDI");
                    break;
                case SessionState.MODE_PW:
                    modeSelectButton.setText("PW");
                    break;
            }


            // The move/size button tells whether drags resize or move the colour box, toggled in
            // onClick.
            if (currentMode == ColorViewer.getInstance()) {
                if (ColorViewer.getInstance().getSizeState()) {
                    moveSizeButton.setText(getString(R.string.size_button));
                } else {
                    moveSizeButton.setText(getString(R.string.move_button));
                }


            }

            // If currentMode is neither extended viewer, the wall filter, PRF and baseline buttons keep
            // whatever visibility an earlier call gave them. Likewise, PwViewer below only ever
            // shows the baseline button.
            if (currentMode == ColorExViewer.getInstance()) {

                wallFilterButton.setVisibility(View.VISIBLE);
                prfButton.setVisibility(View.VISIBLE);

                baseLineButton.setVisibility(View.INVISIBLE);


                if (ColorExViewer.getInstance().getSizeState()) {
                    moveSizeButton.setText(getString(R.string.size_button));
                } else {
                    moveSizeButton.setText(getString(R.string.move_button));
                }


            } else if (currentMode == PwExViewer.getInstance()) {

                wallFilterButton.setVisibility(View.INVISIBLE);
                prfButton.setVisibility(View.VISIBLE);
                baseLineButton.setVisibility(View.VISIBLE);

            }

            // This check is separate from the chain above, so it also applies when the extended
            // checks did not match.
            if (currentMode == PwViewer.getInstance()) {
                baseLineButton.setVisibility(View.VISIBLE);
            }


        } else {

            // Leaving colour modes hides the whole colour bar. INVISIBLE keeps the bar's space
            // taken.
            modeSelectButton.setVisibility(View.INVISIBLE);
            steerButton.setVisibility(View.INVISIBLE);
            colorGainIncButton.setVisibility(View.INVISIBLE);
            colorGainDecButton.setVisibility(View.INVISIBLE);
            volumeButton.setVisibility(View.INVISIBLE);
            moveSizeButton.setVisibility(View.INVISIBLE);
            angleButton.setVisibility(View.INVISIBLE);
            wallFilterButton.setVisibility(View.INVISIBLE);
            prfButton.setVisibility(View.INVISIBLE);
            baseLineButton.setVisibility(View.INVISIBLE);
        }

        // The patient button is off during live imaging and available only when not live.
        if (isActive) {
            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);

            // Runs after the colour-mode else branch, so in B/M mode the mode button reappears
            // labelled "BM" even though it was just hidden there.
            if (currentMode == RecordViewer.getInstance()) {
                modeSelectButton.setVisibility(View.VISIBLE);
                modeSelectButton.setText("BM");
            }

        } else {
            patientButton.setAlpha(1.0f);
            patientButton.setEnabled(true);
        }

        // busy2 overrides the state set above, including while live.
        if (busy2) {
            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearMarksButton.setAlpha(0.5f);
            clearMarksButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }

        // Export comes last so that nothing above can re-enable a control while the history is
        // being written out.
        if (isExporting) {
            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);

            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearMarksButton.setAlpha(0.5f);
            clearMarksButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }
    }

    /**
     * Handles the two screens started from onClick: channel settings (10001) and patient details
     * (10004). A cancelled or empty result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10001: {
                if (resultCode == RESULT_OK && data != null) {
                    // Channel 1 is used when the result carries none.
                    int channel = data.getIntExtra("channel", 1);
                    SessionState session = deviceController.getSession();
                    // The session and its frame are read only when connected; while disconnected
                    // there may be none. setChannel is applied even when the channel is unchanged.
                    Toast toast = Toast.makeText(this, connected ?
                                    (session.frame.channel == channel ? getString(R.string.channel_using) :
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
                    // The returned record replaces currentPatient entirely and is shown at once.
                    currentPatient = (MeasurementRecord) data.getSerializableExtra("Patient");
                    showPatientInfo(currentPatient);
                }
                break;
            }


        }


    }

    /**
     * Picks the tablet or phone layout and locks orientation to match. It then starts SDK setup on
     * a background thread after 5 ms and binds the views on the handler 10 ms later. The two run
     * independently; neither waits for the other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRequestedOrientation is called only when the orientation differs, since the call
        // itself can recreate the activity.
        if (isLargeScreen(this)){
            setContentView(R.layout.activity_main);
            if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }else{
            setContentView(R.layout.activity_main_phone);
            //调用setRequestedOrientation()方法，设置为竖屏
            if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The screen may sleep until the probe starts running.
        setKeepScreenOn(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager wm =this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Set before the views or SDK are set up, so code reaching the activity through instance
        // sees it from here on.
        instance=this;
        // Loads the stored DICOM server and filter settings that the popup fields are filled from.
        AppSettings.loadSettings(this);

        // A fresh weight overlay for the detail host field.
        detailHost = new WeightOverlay();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                initSdk();
            }
        }).start();

        // Views are looked up on the main thread after setContentView has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindViews();
                startUiTimer();
                USBiopsyView.init();
                setNavBarBlack();
            }
        },10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the device listener so the controller stops notifying this destroyed activity.
        if (this.deviceController != null) {
            this.deviceController.removeListener(deviceListener);
        }
        // Clears keep-screen-on even if the probe was still running when the activity was
        // destroyed.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back sends the task to the background instead of finishing the activity, so the activity
     * stays as it is and can be brought back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }





    /**
     * A permanently denied permission can only be granted from the system settings, so a dialog
     * offers to open them.
     */
    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).setRationale("前往设置界面开启权限").setPositiveButton(R.string.setting).setNegativeButton(R.string.cancel).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
    }

    /**
     * Receives the answers to every runtime request of this activity, including location (111),
     * image save (10011) and video export (10012).
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // The failure toast depends only on the first permission of the request.
        if (iArr == null || iArr.length <= 0 || iArr[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.defeated_complete), Toast.LENGTH_LONG).show();
        }
        // EasyPermissions runs the @AfterPermissionGranted method of a granted request (10011
        // saveCapture, 10012 captureVideo) and reports denials to onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(i, strArr, iArr, this);
    }

    /**
     * Location permission is checked and, if needed, requested on each resume from Android 8 on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestLocationPermissions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each of the eight TGC bars sets its own band, numbered 0 to 7, to the bar's progress value.
     * Changes are ignored without a session whose probe is active, and the session must then be a
     * GainState.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (seekBar.getId()) {
            case R.id.pop_seek1:
                SessionState sessionState = ProbeRegistry.getInstance(this).getSession();
                // Both null and an inactive probe return quietly, so a bar moved while frozen or
                // disconnected changes nothing.
                if (sessionState == null || !sessionState.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState).setGain(i, 0);
                return;
            case R.id.pop_seek2:

                SessionState sessionState1 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState1 == null || !sessionState1.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState1).setGain(i, 1);
                return;
            case R.id.pop_seek3:

                SessionState sessionState2 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState2 == null || !sessionState2.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState2).setGain(i, 2);
                return;
            case R.id.pop_seek4:

                SessionState sessionState3 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState3 == null || !sessionState3.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState3).setGain(i, 3);
                return;
            case R.id.pop_seek5:
                SessionState sessionState4 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState4 == null || !sessionState4.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState4).setGain(i, 4);
                return;
            case R.id.pop_seek6:
                SessionState sessionState5 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState5 == null || !sessionState5.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState5).setGain(i, 5);
                return;
            case R.id.pop_seek7:
                SessionState sessionState6 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState6 == null || !sessionState6.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState6).setGain(i, 6);
                return;
            case R.id.pop_seek8:
                SessionState sessionState7 = ProbeRegistry.getInstance(this).getSession();
                if (sessionState7 == null || !sessionState7.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState7).setGain(i, 7);
                return;
            default:
                return;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The activity's shared click handler: tells the toolbar, mode popup and root clicks apart by
     * view id. Imaging controls change the probe's session; the next frames show the change.
     */
    @Override
    public void onClick(View v) {
        // Null before initSdk has created the registry, or while no probe session exists.
        SessionState session = deviceController == null ? null : deviceController.getSession();
        // The first switch handles views that work without a session and returns. The second
        // applies probe settings and is reached only with a session.
        switch (v.getId()) {
            case R.id.img_dcm:
                showDicomPopup();
                return;
            case R.id.button_wifi: {
                // The Wi-Fi channel screen; its answer comes back as request 10001.
                ImageFrame frame = deviceController == null ? null : deviceController.getDeviceInfo();
                Intent intent = new Intent(this, SettingActivity.class);
                // Without device info, the settings screen opens on channel 1 and not 5 GHz.
                intent.putExtra("channel", frame == null ? 1 : frame.channel);
                intent.putExtra("is5g", frame != null && frame.is5g());
                // The screen also receives whether the information panel is shown automatically.
                intent.putExtra("information", BaseViewer.autoShow);
                startActivityForResult(intent, 10001);
                return;
            }
            case R.id.button_patient:
                startActivityForResult(new Intent(this, PatientActivity.class).putExtra("Patient", currentPatient), 10004);
                return;
            case R.id.button_b_mode:
                createPopupWindow(v);
                return;
            case R.id.button_play:
                playFrames();
                return;
            case R.id.button_measure:
                showMeasurePopup();
                return;
            case R.id.button_annote:
                // Annotation works only when the current viewer is a scan viewer; other viewers
                // ignore the tap.
                if (currentMode instanceof ScanViewer) ((ScanViewer) currentMode).startMarkCreation(new AnnotationLabel());
                return;
            case R.id.button_clear:
                // Whichever of the three viewer kinds is current clears its own marks.
                if (currentMode instanceof ScanViewer) ((ScanViewer) currentMode).clearMarks();
                else if (currentMode instanceof PwViewer) ((PwViewer) currentMode).clearMarks();
                else if (currentMode instanceof RecordViewer) ((RecordViewer) currentMode).clearMarks();
                return;
            case R.id.button_save_image:
                saveCapture();
                return;
            case R.id.button_save_video:
                captureVideo();
                return;
            case R.id.button_biopsy:
                showBiopsyPopup();
                return;
            case R.id.button_move_size:
                // The extended colour viewer is checked first; afterwards the button label is
                // refreshed to match the new state.
                if (currentMode instanceof ColorExViewer) ((ColorExViewer) currentMode).setSizeState(!((ColorExViewer) currentMode).getSizeState());
                else if (currentMode instanceof ColorViewer) ((ColorViewer) currentMode).setSizeState(!((ColorViewer) currentMode).getSizeState());
                updateButtonStates();
                return;
            case R.id.button_base_line:
                if (currentMode instanceof PwViewer) {
                    PwViewer pw = (PwViewer) currentMode;
                    // The baseline cycles through five positions: 0, 1, 2, 3, 4, then back to 0.
                    pw.setBaseLineIndex((pw.getBaseLineIndex() + 1) % 5);
                }
                return;
            // Tapping the image background opens the TGC bars.
            case R.id.pop_layout:
                showTgcPopup();
                return;
            case R.id.btn_examinations:
                showExaminationPopup();
                return;
        }
        // Every case below changes the probe session, so a missing session ignores the tap.
        if (session == null) return;
        switch (v.getId()) {
            case R.id.button_frezz:
                // Running again drops a playback still queued.
                handler.removeMessages(10003);
                // Toggles freezing; the listener's next frame updates the mode label.
                session.setFrozen(!session.isFrozen());
                break;
            case R.id.button_gain_add:
                // Gain steps by 2 either way. Any clamping is left to the session.
                session.setGain(session.getGain() + 2);
                break;
            case R.id.button_gain_minus:
                session.setGain(session.getGain() - 2);
                break;
            case R.id.button_focuspos:
                // Focus only steps forward; wrapping or clamping is left to the session.
                session.setFocus(session.getFocus() + 1);
                break;
            case R.id.button_zoom:
                // Depth cycles through the frame's depth table. With 5 depths, index 4 wraps to 0.
                session.setDepthIndex((session.getDepthIndex() + 1) % session.frame.depthTable.depths.length);
                break;
            case R.id.button_dynamicrange: {
                // Finds the current dynamic range in the table and picks the next one. If the
                // current value is not in the table, i ends at the table length, and with 4
                // entries (4+1) % 4 picks entry 1.
                int[] ranges = SessionState.DYNAMIC_RANGES;
                int i = 0;
                while (i < ranges.length && ranges[i] != session.getDynamicRange()) i++;
                session.setDynamicRange(ranges[(i + 1) % ranges.length]);
                break;
            }
            case R.id.button_harmonic:
                // Toggles harmonic imaging; updateButtonStates may disable this button in colour
                // and PW modes.
                session.setHarmonic(!session.isHarmonic());
                break;
            case R.id.button_imageenhance:
                // Enhancement only steps forward; the session decides how it wraps.
                session.setEnhance(session.getEnhance() + 1);
                break;
            case R.id.button_b:
            // The mode button in the colour bar returns to plain B mode.
            case R.id.button_mode_sel:
                setImagingMode(session, SessionState.MODE_B);
                break;
            case R.id.button_b_m:
                setImagingMode(session, SessionState.MODE_BM);
                break;
            case R.id.button_color:
                setImagingMode(session, SessionState.MODE_COLOR);
                break;
            case R.id.button_pdi:
                setImagingMode(session, SessionState.MODE_PDI);
                break;
            case R.id.button_pw:
                setImagingMode(session, SessionState.MODE_PW);
                break;
            case R.id.button_steer:
                // Steering takes three positions when it starts at one of them: −MAX, 0 and +MAX.
                // At or above +MAX it wraps to −MAX; otherwise it adds MAX.
                session.setSteer(session.getSteer() >= SessionState.STEER_MAX ? -SessionState.STEER_MAX : session.getSteer() + SessionState.STEER_MAX);
                break;
            case R.id.button_color_gaininc:
                // Colour gain steps by 5 either way.
                session.setColorGain(session.getColorGain() + 5);
                break;
            case R.id.button_color_gaindec:
                session.setColorGain(session.getColorGain() - 5);
                break;
            case R.id.button_volume:
                // The gate size doubles from 4 up to 32 and then wraps: 4, 8, 16, 32, 4. A start
                // value such as 5 would run 5, 10, 20, 40, 4.
                session.setGateSize(session.getGateSize() >= 32 ? 4 : session.getGateSize() * 2);
                break;
            case R.id.button_angle:
                // The angle runs from −60 to 60 in steps of 15, nine positions, then wraps back to
                // −60.
                session.setAngle(session.getAngle() >= 60 ? -60 : session.getAngle() + 15);
                break;
            case R.id.button_wf:
                // Both filter and PRF only step forward; their range is up to the session.
                session.setWallFilter(session.getWallFilter() + 1);
                break;
            case R.id.button_prf:
                session.setPrfIndex(session.getPrfIndex() + 1);
                break;
        }
    }

    /**
     * Switches the session's colour index and closes the mode chooser. The next frame carries the
     * new index, and onFrame then refreshes the buttons and empties the history.
     */
    private void setImagingMode(SessionState session, int mode) {
        session.setColorIndex(mode);
        if (modePopup != null) {
            modePopup.dismiss();
            modePopup = null;
        }
    }

    /** Plays the stored frames in order, one every 1/frame-rate seconds (message 10003). */
    private void playFrames() {
        if (frames.isEmpty()) return;
        // Drops a playback still queued, so a second tap restarts from the first frame and does
        // not interleave two runs.
        handler.removeMessages(10003);
        // The estimate is at least 1, so the division is defined; at 30 frames per second the
        // period is 33 ms.
        long period = 1000 / estimateFrameRate();
        for (int i = 0; i < frames.size(); i++) {
            // Frame i is shown i × period ms from now, so 3 frames at 33 ms show at 0, 33 and 66
            // ms.
            handler.sendMessageDelayed(handler.obtainMessage(10003, i), i * period);
        }
        // Set at once, before playback ends, so the step arrows continue from the last frame.
        frameIndex = frames.size() - 1;
    }

    /** The measures that fit the viewer on screen; a choice starts it on that viewer. */
    private void showMeasurePopup() {
        // Tools and names are filled in parallel; a list position picks both the label shown and
        // the tool started.
        final List<MarkItem> tools = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // The scan viewer check comes first, so any viewer of that type gets the obstetric and
        // area tools. A viewer of none of the three types opens no popup.
        if (currentMode instanceof ScanViewer) {
            addTool(tools, names, new LengthMeasure(), getString(R.string.human_length));
            addTool(tools, names, new CrlMeasureItem(), getString(R.string.human_crl1));
            addTool(tools, names, new FlMeasureItem(), getString(R.string.human_fl1));
            addTool(tools, names, new GsMeasureItem(), getString(R.string.human_gs1));
            addTool(tools, names, new GestationalAgeOverlay(), getString(R.string.human_bpd1));
            addTool(tools, names, new EfwMeasureItem(), getString(R.string.human_efw) + " (" + getString(R.string.human_fl1) + ")");
            addTool(tools, names, new WeightOverlay(), getString(R.string.human_efw) + " (" + getString(R.string.human_bpd1) + ")");
            addTool(tools, names, new FetalAgeMeasure(), getString(R.string.human_hc1));
            addTool(tools, names, new FreehandAreaTool(), getString(R.string.human_area1));
        } else if (currentMode instanceof PwViewer) {
            addTool(tools, names, new VelocityMeasure(), getString(R.string.human_pw_sd));
            addTool(tools, names, new HeartRateMeasure(), getString(R.string.human_pw_heart));
        } else if (currentMode instanceof RecordViewer) {
            addTool(tools, names, new TimeOverlay(), getString(R.string.human_bm_time));
            addTool(tools, names, new HeartRateOverlay(), getString(R.string.heart_beat));
            addTool(tools, names, new HeightOverlay(), getString(R.string.human_bm_height));
        } else {
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        measurePopupView = list;
        // 240 dp wide, converted to pixels with the app's screen density.
        measurePopup = new PopupWindow(list, (int) (240 * MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        measurePopup.setBackgroundDrawable(new ColorDrawable(0xff303030));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                measurePopup.dismiss();
                // A fresh tool instance per popup, so each choice starts a new mark.
                MarkItem tool = tools.get(position);
                if (currentMode instanceof ScanViewer) ((ScanViewer) currentMode).startMarkCreation(tool);
                else if (currentMode instanceof PwViewer) ((PwViewer) currentMode).addMark(tool);
                else if (currentMode instanceof RecordViewer) ((RecordViewer) currentMode).addMark(tool);
            }
        });
        measurePopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Adds a tool and its label at the same position in both lists.
     */
    private static void addTool(List<MarkItem> tools, List<String> names, MarkItem tool, String label) {
        // Each label drops trailing ASCII or full-width colons and spaces, so "Length: " becomes
        // "Length".
        tools.add(tool);
        // The labels end with the colon they carry inside the result panel.
        names.add(label.replaceAll("[:：\\s]+$", ""));
    }

    /** The biopsy guide types: a guide line (position, angle) or a free circle (X, Y, radius). */
    private void showBiopsyPopup() {
        // Biopsy guides are offered only on the scan viewer; other viewers ignore the button.
        if (!(currentMode instanceof ScanViewer)) return;
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.biopsy_line), getString(R.string.biopsy_circle), getString(R.string.biopsy_off)}));
        biopsyView = list;
        // 200 dp wide, with the same dark background as the other choice popups.
        biopsyPopup = new PopupWindow(list, (int) (200 * MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        biopsyPopup.setBackgroundDrawable(new ColorDrawable(0xff303030));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                biopsyPopup.dismiss();
                // Guide line is type 1, free circle 2, and the last item, off, 0.
                ((ScanViewer) currentMode).setBiopsyMode((position + 1) % 3);
            }
        });
        biopsyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    /** The eight TGC bands (pop_seek1..8); the bars keep their places between openings. */
    private void showTgcPopup() {
        // The bar view is inflated and wired once, then reused. A new PopupWindow wraps it on each
        // opening.
        if (tgcView == null) {
            tgcView = getLayoutInflater().inflate(R.layout.tgc_popup, null);
            int[] ids = {R.id.pop_seek1, R.id.pop_seek2, R.id.pop_seek3, R.id.pop_seek4,
                    R.id.pop_seek5, R.id.pop_seek6, R.id.pop_seek7, R.id.pop_seek8};
            for (int id : ids) ((SeekBar) tgcView.findViewById(id)).setOnSeekBarChangeListener(this);
        }
        tgcPopup = new PopupWindow(tgcView, (int) (260 * MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tgcPopup.setBackgroundDrawable(new ColorDrawable(0xc0303030));
        tgcPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    /** The probe's examinations; a choice applies its preset to the session. */
    private void showExaminationPopup() {
        // Lists examinationNames through examAdapter, which the connection callbacks refill.
        ListView list = new ListView(this);
        list.setAdapter(examAdapter);
        examinationView = list;
        // Twice the width of the examination button, dropped down below it.
        examinationPopup = new PopupWindow(list, examinationButton.getWidth() * 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        examinationPopup.setBackgroundDrawable(new ColorDrawable(0xff303030));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                examinationPopup.dismiss();
                String name = examinationNames.get(position);
                // Each examination name must have a string resource of the same name; otherwise
                // the id is 0 and getString throws.
                int resId = getResources().getIdentifier(name, "string", getPackageName());
                examinationButton.setText(getResources().getString(resId));
                applyExamType(name);
                // After the labels and flags are set, the session receives the stored preset for
                // this model and examination.
                String model = deviceController.getDeviceInfo().getModelName();
                deviceController.getSession().setExamination(AppInitializer.getInstance(null).getExaminationSetting(model, name));
            }
        });
        examinationPopup.showAsDropDown(examinationButton);
    }

    /** The DICOM popup: server settings, the stored files and their upload, ping, the worklist. */
    private void showDicomPopup() {
        // A new view and new adapters on every opening. fileItems and worklistItems keep their
        // contents, so a reopened popup shows the last query's worklist entries.
        dcmView = getLayoutInflater().inflate(R.layout.dcm_popup, null);
        selectDicomText = dcmView.findViewById(R.id.select_dicom);
        selectDicom2Text = dcmView.findViewById(R.id.select_dicom2);
        selectWorkListText = dcmView.findViewById(R.id.select_worklist);
        dcm1Layout = dcmView.findViewById(R.id.dcm1_layout);
        mwlLayout = dcmView.findViewById(R.id.mwl_layout);
        worklistLayout = dcmView.findViewById(R.id.worklist_layout);
        dcmAeTitleEdit = dcmView.findViewById(R.id.dcm_ae_title);
        dcmIpEdit = dcmView.findViewById(R.id.dcm_ip);
        dcmPortEdit = dcmView.findViewById(R.id.dcm_port);
        dcmHospitalEdit = dcmView.findViewById(R.id.dcm_hospital);
        dcm2AeTitleEdit = dcmView.findViewById(R.id.dcm2_ae_title);
        dcm2IpEdit = dcmView.findViewById(R.id.dcm2_ip);
        dcm2PortEdit = dcmView.findViewById(R.id.dcm2_port);
        mwlAeTitleEdit = dcmView.findViewById(R.id.mwl_ae_title);
        mwlIpEdit = dcmView.findViewById(R.id.mwl_ip);
        mwlPortEdit = dcmView.findViewById(R.id.mwl_port);
        dateLabel = dcmView.findViewById(R.id.date_label);
        dateEdit = dcmView.findViewById(R.id.date_edit);
        endDateLayout = dcmView.findViewById(R.id.end_date_layout);
        endDateEdit = dcmView.findViewById(R.id.end_date_edit);
        patientIdEdit = dcmView.findViewById(R.id.patient_edit);
        nameEdit = dcmView.findViewById(R.id.name_edit);
        physicianEdit = dcmView.findViewById(R.id.comment_field);
        uploadButton = dcmView.findViewById(R.id.upload_button);
        worklistButton = dcmView.findViewById(R.id.worklist_button);
        pingButton = dcmView.findViewById(R.id.ping_button);

        // Each field starts from the stored settings; saveDicomSettings writes them back before
        // every network action.
        dcmAeTitleEdit.setText(AppSettings.getDcm1AeTitle());
        dcmIpEdit.setText(AppSettings.getDcm1Ip());
        dcmPortEdit.setText(AppSettings.getDcm1Port());
        dcmHospitalEdit.setText(AppSettings.getDcm1Hospital());
        dcm2AeTitleEdit.setText(AppSettings.getDcm2AeTitle());
        dcm2IpEdit.setText(AppSettings.getDcm2Ip());
        dcm2PortEdit.setText(AppSettings.getDcm2Port());
        mwlAeTitleEdit.setText(AppSettings.getMwlAeTitle());
        mwlIpEdit.setText(AppSettings.getMwlIp());
        mwlPortEdit.setText(AppSettings.getMwlPort());

        final ListView fileList = dcmView.findViewById(R.id.dcm_file_list);
        // Replaces fileAdapter, which loadDicomFiles and the upload handler notify afterwards.
        fileAdapter = new ItemAdapter<>(this, fileItems);
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap ticks or unticks a file for upload.
                fileAdapter.toggle(position);
            }
        });
        ListView workList = dcmView.findViewById(R.id.work_list);
        worklistAdapter = new ItemAdapter<>(this, worklistItems);
        workList.setAdapter(worklistAdapter);
        workList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a worklist row opens its details, from which the patient can be used.
                showWorkListDetail(worklistItems.get(position));
            }
        });

        // One listener tells the three tabs and three action buttons apart by identity.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == selectDicomText) selectDicomTab(1);
                else if (v == selectDicom2Text) selectDicomTab(2);
                else if (v == selectWorkListText) selectDicomTab(0);
                else if (v == uploadButton) uploadFiles();
                else if (v == pingButton) pingServer();
                else if (v == worklistButton) queryWorklist();
            }
        };
        for (View v : new View[]{selectDicomText, selectDicom2Text, selectWorkListText, uploadButton, pingButton, worklistButton}) {
            v.setOnClickListener(listener);
        }
        // The file tabs filter the stored files as the filter fields change.
        TextWatcher filter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Muted on the worklist tab and while selectDicomTab fills the fields. Otherwise
                // each edit stores the file filters and reloads the list.
                if (pacsIndex == 0) return;
                AppSettings.setStoreStudyDate(dateEdit.getText().toString());
                AppSettings.setStorePatientId(patientIdEdit.getText().toString());
                AppSettings.setStorePatientName(nameEdit.getText().toString());
                AppSettings.setStorePhysician(physicianEdit.getText().toString());
                loadDicomFiles(dateEdit.getText().toString(), patientIdEdit.getText().toString(), nameEdit.getText().toString(), physicianEdit.getText().toString());
            }
        };
        // The same four fields serve as file filters on the PACS tabs and as query fields on the
        // worklist tab.
        for (EditText e : new EditText[]{dateEdit, patientIdEdit, nameEdit, physicianEdit}) e.addTextChangedListener(filter);

        // Opens on the first PACS tab, which also loads the stored files with its saved filters.
        selectDicomTab(1);
        // 90% of the root layout in each direction, centred.
        dcmPopup = new PopupWindow(dcmView, rootLayout.getWidth() * 9 / 10, rootLayout.getHeight() * 9 / 10, true);
        dcmPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    /** 1 and 2 pick a PACS (its upload and the stored files), 0 the worklist; the filters follow. */
    private void selectDicomTab(int index) {
        // Highlights the chosen tab and shows its layouts and buttons: the end date, worklist list
        // and query button for the worklist, and the file list and upload button for a PACS.
        pacsIndex = index;
        boolean worklist = index == 0;
        // The chosen tab gets the highlight colour and the others the plain one.
        selectDicomText.setBackgroundColor(index == 1 ? 0xff3a6ea5 : 0xff404040);
        selectDicom2Text.setBackgroundColor(index == 2 ? 0xff3a6ea5 : 0xff404040);
        selectWorkListText.setBackgroundColor(worklist ? 0xff3a6ea5 : 0xff404040);
        dcm1Layout.setVisibility(worklist ? View.GONE : View.VISIBLE);
        mwlLayout.setVisibility(worklist ? View.VISIBLE : View.GONE);
        worklistLayout.setVisibility(worklist ? View.VISIBLE : View.GONE);
        dcmView.findViewById(R.id.dcm_file_list).setVisibility(worklist ? View.GONE : View.VISIBLE);
        endDateLayout.setVisibility(worklist ? View.VISIBLE : View.GONE);
        uploadButton.setVisibility(worklist ? View.GONE : View.VISIBLE);
        worklistButton.setVisibility(worklist ? View.VISIBLE : View.GONE);
        dateLabel.setText(worklist ? R.string.start_date : R.string.study_date);
        // The worklist filters are the worklist query's; the file filters those of the stored files.
        int tab = pacsIndex;
        // pacsIndex is zeroed while the fields are filled, so the text watcher neither stores nor
        // reloads once per field. It is restored afterwards, and one load follows.
        pacsIndex = 0;
        dateEdit.setText(worklist ? AppSettings.getStartDate() : AppSettings.getStoreStudyDate());
        endDateEdit.setText(AppSettings.getEndDate());
        patientIdEdit.setText(worklist ? AppSettings.getPatientId() : AppSettings.getStorePatientId());
        nameEdit.setText(worklist ? AppSettings.getPatientName() : AppSettings.getStorePatientName());
        physicianEdit.setText(worklist ? AppSettings.getPhysician() : AppSettings.getStorePhysician());
        pacsIndex = tab;
        // The worklist tab keeps its entries until the next query.
        if (!worklist) {
            loadDicomFiles(dateEdit.getText().toString(), patientIdEdit.getText().toString(), nameEdit.getText().toString(), physicianEdit.getText().toString());
        }
    }

    /**
     * Stores every server field as typed, so edits take effect without a separate save step.
     */
    private void saveDicomSettings() {
        AppSettings.setDcm1AeTitle(dcmAeTitleEdit.getText().toString());
        AppSettings.setDcm1Ip(dcmIpEdit.getText().toString());
        AppSettings.setDcm1Port(dcmPortEdit.getText().toString());
        AppSettings.setDcm1Hospital(dcmHospitalEdit.getText().toString());
        AppSettings.setDcm2AeTitle(dcm2AeTitleEdit.getText().toString());
        AppSettings.setDcm2Ip(dcm2IpEdit.getText().toString());
        AppSettings.setDcm2Port(dcm2PortEdit.getText().toString());
        AppSettings.setMwlAeTitle(mwlAeTitleEdit.getText().toString());
        AppSettings.setMwlIp(mwlIpEdit.getText().toString());
        AppSettings.setMwlPort(mwlPortEdit.getText().toString());
    }

    /** A port as typed; anything else gives 0, which no server answers. */
    private static int port(String text) {
        // Surrounding spaces are trimmed, so " 104 " gives 104, while an empty field gives 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** While the network works, a spinner; the result messages close it. */
    private void showLoading() {
        // A bare spinner in a non-focusable popup. filterPopup holds it until a result message
        // dismisses it.
        filterView = new ProgressBar(this);
        filterPopup = new PopupWindow(filterView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        filterPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    /** Sends the selected files to the chosen PACS; the counts come back as message 10008. */
    private void uploadFiles() {
        // Ignored while an upload runs; 10008 clears the flag.
        if (uploading) return;
        saveDicomSettings();
        // The selected paths are copied out before the thread starts, so later ticks do not change
        // this upload.
        final List<String> paths = new ArrayList<>();
        for (DicomFileEntry entry : fileItems) {
            if (entry.selected) paths.add(entry.path);
        }
        // Tab 2 sends to the second server; any other tab value uses the first.
        final String aeTitle = pacsIndex == 2 ? AppSettings.getDcm2AeTitle() : AppSettings.getDcm1AeTitle();
        final String host = pacsIndex == 2 ? AppSettings.getDcm2Ip() : AppSettings.getDcm1Ip();
        final int port = port(pacsIndex == 2 ? AppSettings.getDcm2Port() : AppSettings.getDcm1Port());
        uploading = true;
        showLoading();
        new Thread() {
            @Override
            public void run() {
                // Blocks on the worker thread, then hands the result object to the handler as
                // 10008.
                handler.obtainMessage(10008, DicomFileScanner.upload(paths, aeTitle, host, port)).sendToTarget();
            }
        }.start();
    }

    /** Pings the server of the tab on show; the summary comes back as message 10009. */
    private void pingServer() {
        // Ignored while a ping runs; 10009 clears the flag.
        if (pinging) return;
        saveDicomSettings();
        // Each tab pings its own host: 0 the worklist server, 2 the second PACS, otherwise the
        // first.
        final String host = pacsIndex == 0 ? AppSettings.getMwlIp() : pacsIndex == 2 ? AppSettings.getDcm2Ip() : AppSettings.getDcm1Ip();
        pinging = true;
        showLoading();
        new Thread() {
            @Override
            public void run() {
                // The ping result carries the host, exit code and output text, which case 10009
                // reads.
                handler.obtainMessage(10009, Pinger.ping(host)).sendToTarget();
            }
        }.start();
    }

    /** Queries the worklist server with the filters; entries arrive as 10014, the end as 10015. */
    private void queryWorklist() {
        // Ignored while a query runs; the worker thread clears the flag.
        if (searching) return;
        saveDicomSettings();
        // Stores the query fields so the next opening of the worklist tab shows them again.
        AppSettings.setStartDate(dateEdit.getText().toString());
        AppSettings.setEndDate(endDateEdit.getText().toString());
        AppSettings.setPatientId(patientIdEdit.getText().toString());
        AppSettings.setPatientName(nameEdit.getText().toString());
        AppSettings.setPhysician(physicianEdit.getText().toString());
        // The old entries are cleared before the query, so only new results are listed.
        worklistItems.clear();
        worklistAdapter.notifyDataSetChanged();
        searching = true;
        showLoading();
        new Thread() {
            @Override
            public void run() {
                // Blocks until the query finishes. DataCallback receives each entry or error on
                // this thread along the way.
                DicomFileScanner.queryWorklist(AppSettings.getMwlAeTitle(), AppSettings.getMwlIp(), port(AppSettings.getMwlPort()),
                        AppSettings.getPatientName(), AppSettings.getPatientId(), AppSettings.getStartDate(), AppSettings.getEndDate(),
                        AppSettings.getPhysician(), new DataCallback());
                // Cleared before 10015 is posted, so a new query can start as soon as the spinner
                // closes.
                searching = false;
                handler.sendEmptyMessage(10015);
            }
        }.start();
    }

    /**
     * Receives the registry's device events: frames, connection changes, device info, run state
     * and reconnection. The frame handler appends each frame to the history and places the viewer
     * that matches its kind.
     */
    public class DeviceListener extends ProbeListener {
        @Override
        public void onFrame(ScanData scanData) {
            // Counted before any early return, so frames dropped during export are counted too.
            MainActivity.this.frameCounter++;

            // During export, frames are dropped so the history and viewers stay as the exporter
            // left them.
            if (MainActivity.this.isExporting)
                return;

            // The first frame after busy2 was set ends it and cancels the hide timer.
            if (MainActivity.this.busy2) {
                MainActivity.this.busy2 = false;
                MainActivity.this.hideTimer.cancel();
                MainActivity.this.hideTimer = null;
            }

            // 장치 정보 객체 불러오기
            ImageFrame imageFrame = deviceController.getDeviceInfo();

            // For the two listed model prefixes, a frame that arrives in pack mode 3 resumes the
            // session and is not stored or shown.
            if ((imageFrame.name.startsWith("SW-1C ") || imageFrame.name.startsWith("SA-1C "))) {
                ProbeSession probeSession = (ProbeSession) deviceController.getSession();
                if (probeSession.isPackActive() && probeSession.getMode() == 3) {
                    probeSession.resume();
                    return;
                }
            }

            // The frame is stored before its kind is examined, so every kind goes into the
            // history.
            ViewData viewData = new ViewData(scanData);
            MainActivity.this.frames.add(viewData);

            // The oldest frames go until the history fits maxHistorySize, also when it was
            // lowered at runtime. With the default 100, the 101st frame pushes out the oldest.
            while (frames.size() > maxHistorySize) {
                frames.remove(0);
                scanData.isRecordMode();
            }
            // The newest frame becomes the one on show.
            frameIndex = frames.size() - 1;

            currentFrame = viewData;

            // Record frames: B/M mode, with the examination button and the TGC opener disabled.
            if (scanData.isRecordMode()) {
                inRecordMode = true;
                inColorMode = false;
                inPwMode = false;
                controlsEnabled = false;

                examinationButton.setEnabled(false);

                // Set only when the viewer changes, to reset the text alpha once.
                Boolean imageRestore = false;

                // The header's shown flag is copied to the shared viewer state.
                BaseViewer.shown = scanData.header.isShown();

                // Switching into record mode empties the history, including the frame just added.
                if (currentMode != RecordViewer.getInstance()) {
                    currentMode = RecordViewer.getInstance();
                    BaseViewer.show(imageArea, currentMode, patientView);
                    frames.clear();
                    imageRestore = true;
                }

                currentMode.bind(scanData);
                RecordViewer.getInstance().applySettings(viewData.settings);
                // Text alpha 10 when the information panel shows automatically, 0 to hide it.
                if (imageRestore) {
                    if (BaseViewer.autoShow)
                        RecordViewer.getInstance().setTextAlpha(10);
                    else
                        RecordViewer.getInstance().setTextAlpha(0);
                }

                ProbeSession probeSession;
                SessionState sessionState = deviceController.getSession();
                ImageFrame deviceInfo = deviceController.getDeviceInfo();
                // Devices with both the limit and pack flags have pack mode turned off while in
                // B/M mode.
                if (deviceInfo.hasLimit() && deviceInfo.hasPack()) {
                    probeSession = (ProbeSession) sessionState;
                    probeSession.setPackMode(false, 0, 0);
                }
            } else {
                // Leaving record mode likewise empties the history.
                if (currentMode == RecordViewer.getInstance()) {
                    frames.clear();
                }

                // The steer button's visibility reads this flag.
                canSteer = scanData.header.isWritable();

                // Extended colour frames take the outer else branch. The others are checked in the
                // order extended PW, colour, PW, enhanced, and plain.
                if (!scanData.isColorEx() && !scanData.isColorExAlt()) {
                    // PW and extended PW frames also pass through the PW analyzer before they are
                    // drawn.
                    if (scanData.isPwEx()) {
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                        }
                        PwAnalyzer.getInstance().processEx((ProbeFrame) scanData);
                        inPwMode = true;
                        inColorMode = false;
                        controlsEnabled = true;
                        examinationButton.setEnabled(true);

                        // Text alpha is reset only when the viewer changes, so a user's alpha
                        // choice survives frames of the same kind.
                        boolean changed = currentMode != PwExViewer.getInstance();
                        currentMode = PwExViewer.getInstance();
                        BaseViewer.show(imageArea, currentMode, patientView);
                        PwExViewer.getInstance().bind(scanData);
                        PwExViewer.getInstance().showMarkPanel(currentFrame.settings);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                PwExViewer.getInstance().setTextAlpha(10);
                            else
                                PwExViewer.getInstance().setTextAlpha(0);
                        }
                    } else if (scanData.isColor() || scanData.isColorAlt()) {
                        // Leaving the shown state also ends the scan viewer's biopsy revert.
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                            if (currentMode instanceof ScanViewer)
                                ((ScanViewer) currentMode).setBiopsyRevert(false);
                        }
                        inColorMode = true;
                        inPwMode = false;
                        controlsEnabled = true;

                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != ColorViewer.getInstance();
                        currentMode = ColorViewer.getInstance();
                        BaseViewer.show(imageArea, ColorViewer.getInstance(), patientView);
                        ColorViewer.getInstance().bind(scanData);
                        ColorViewer.getInstance().showMeasureResult(currentFrame.settings);
                        // The viewer receives the handler so it can post messages back to the
                        // activity.
                        ColorViewer.getInstance().setHandler(handler);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                ColorViewer.getInstance().setTextAlpha(10);
                            else
                                ColorViewer.getInstance().setTextAlpha(0);
                        }
                    } else if (scanData.isPw()) {
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                        }
                        PwAnalyzer.getInstance().process((ScanFrame) scanData);
                        inPwMode = true;
                        inColorMode = false;
                        controlsEnabled = true;
                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != PwViewer.getInstance();
                        currentMode = PwViewer.getInstance();
                        BaseViewer.show(imageArea, PwViewer.getInstance(), patientView);
                        PwViewer.getInstance().bind(scanData);
                        PwViewer.getInstance().showMarkPanel(currentFrame.settings);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                PwViewer.getInstance().setTextAlpha(10);
                            else
                                PwViewer.getInstance().setTextAlpha(0);
                        }
                    } else if (scanData.isEnhance()) {
                        inColorMode = false;
                        inPwMode = false;
                        controlsEnabled = true;

                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != EnhanceViewer.getInstance();
                        currentMode = EnhanceViewer.getInstance();
                        BaseViewer.show(imageArea, currentMode, patientView);
                        currentMode.bind(currentFrame.data);
                        EnhanceViewer.getInstance().showMeasureResult(currentFrame.settings);
                        EnhanceViewer.getInstance().setHandler(handler);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                EnhanceViewer.getInstance().setTextAlpha(10);
                            else
                                EnhanceViewer.getInstance().setTextAlpha(0);
                        }
                    }
                    else {
                        // Plain frames disable the examination button and the TGC opener, like
                        // record frames.
                        inColorMode = false;
                        inPwMode = false;
                        controlsEnabled = false;

                        examinationButton.setEnabled(false);

                        boolean changed = currentMode != ScanViewer.getInstance();
                        currentMode = ScanViewer.getInstance();
                        BaseViewer.show(imageArea, currentMode, patientView);
                        currentMode.bind(currentFrame.data);
                        ScanViewer.getInstance().showMeasureResult(currentFrame.settings);
                        ScanViewer.getInstance().setHandler(handler);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                ScanViewer.getInstance().setTextAlpha(10);
                            else
                                ScanViewer.getInstance().setTextAlpha(0);
                        }
                    }
                } else {
                    // Extended colour frames: colour mode with the extended colour viewer.
                    if (BaseViewer.shown) {
                        BaseViewer.shown = false;
                        if (currentMode instanceof ScanViewer)
                            ((ScanViewer) currentMode).setBiopsyRevert(false);
                    }
                    inColorMode = true;
                    inPwMode = false;
                    controlsEnabled = true;

                    examinationButton.setEnabled(true);

                    boolean changed = currentMode != ColorExViewer.getInstance();
                    currentMode = ColorExViewer.getInstance();
                    BaseViewer.show(imageArea, ColorExViewer.getInstance(), patientView);
                    ColorExViewer.getInstance().bind(scanData);
                    ColorExViewer.getInstance().showMeasureResult(currentFrame.settings);
                    ColorExViewer.getInstance().setHandler(handler);

                    if (changed) {
                        if (BaseViewer.autoShow)
                            ColorExViewer.getInstance().setTextAlpha(10);
                        else
                            ColorExViewer.getInstance().setTextAlpha(0);
                    }
                }

                // inRecordMode still holds the previous frame's value here, so this runs once, on
                // the first non-record frame after record mode. currentMode must be an
                // EnhanceViewer at that point.
                if (inRecordMode) {
                    ImageFrame deviceInfo = deviceController.getDeviceInfo();
                    if (deviceInfo.hasLimit() && deviceInfo.hasPack()) {
                        EnhanceViewer eViewer = (EnhanceViewer) currentMode;
                        eViewer.setBiopsyEnhance(false);
                    }
                }

                inRecordMode = false;
            }

            // Runs for every non-dropped frame, with the registry's current session.
            SessionState sessionState1 = ProbeRegistry.getInstance(null).getSession();
            if (sessionState1 != null) {
                // Mode label 0 while frozen, 1 while running.
                if (sessionState1.isFrozen()) {
                    currentMode.setModeLabel(0);
                } else {
                    currentMode.setModeLabel(1);
                }
                // 색상 설정이 바뀌면 프레임을 모두 지움
                int newImagingMode = sessionState1.getColorIndex();
                // A new colour index starts a fresh history and refreshes the buttons once.
                if(newImagingMode != imagingMode) {
                    imagingMode = newImagingMode;
                    updateButtonStates();
                    frames.clear();
                }
            }

            // The viewer is enabled only on large screens.
            currentMode.setEnabled(isLargeScreen(MainActivity.this));
            // The counter shows the frame on show out of the history size; after a clear above,
            // this reads 0 frames.
            currentMode.setCount(frameIndex + 1, frames.size());
        }

        /**
         * Applies a connection change. Connecting loads the device's examination list and
         * capabilities, and disconnecting resets the flags and empties the examination list.
         */
        @Override
        public void onConnectionChanged(boolean isActive2) {
            // The flag is updated before anything reads the device, so updateButtonStates at the
            // end sees the new state.
            connected = isActive2;
            if (connected) {
                ImageFrame imageFrame = deviceController.getDeviceInfo();

                // A model name such as "AB-1_PA2" is cut to "AB-1" before the model prefix checks
                // in applyExamType.
                if (imageFrame != null) {
                    deviceName = imageFrame.getModelName();
                    // 장치명에 _PA가 포함되어 있으면 _PA 앞부분만 사용
                    if (deviceName.contains("_PA")) {
                        deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
                    }
                }

                if (imageFrame == null) {
                    wifiLabel.setText("");
                } else {
                    SessionState sessionState = deviceController.getSession();
                    List<String> examinationEntity = AppInitializer.getInstance(null).getExaminations(imageFrame.getModelName());
                    String setting = AppInitializer.getInstance(null).getDefaultExamination(imageFrame.getModelName());
                    // 해당 device에 examination 항목 존재할 시 setEnabled(true)
                    if(examinationEntity != null && setting != null) {
                        // Both the list and a default examination are needed; the default is then
                        // selected and its preset is applied to the session.
                        examinationNames.clear();
                        examinationNames.addAll(examinationEntity);
                        examAdapter.notifyDataSetChanged();
                        examinationButton.setVisibility(View.VISIBLE);
                        examinationButton.setEnabled(true);
                        // The default examination's name must have a string resource of the same
                        // name.
                        int resId = getResources().getIdentifier(setting, "string", getPackageName());
                        String string1 = getResources().getString(resId);
                        examinationButton.setText(string1);
                        applyExamType(setting);
                        sessionState.setExamination(AppInitializer.getInstance(null).getExaminationSetting(imageFrame.getModelName(), setting));
                    }
                    else {
                        examinationButton.setEnabled(false);
                        examinationButton.setVisibility(View.INVISIBLE);
                    }

                    // 장치명 설정
                    wifiLabel.setText(imageFrame.name);

                    // Here the capability flags are only ever set to true; onDeviceInfo is where
                    // they are reset.
                    if(imageFrame.hasWarning() || imageFrame.hasError()) {
                        hasColorModes = true;
                    }

                    if(imageFrame.hasLimit()) {
                        hasImageControls = true;
                    }

                    // The device's shown flag is copied to the shared viewer state and, for the
                    // scan or enhanced viewer, to its biopsy revert.
                    if(imageFrame.isShown()){
                        BaseViewer.shown = true;
                        if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance()) {
                            ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                        }
                    }
                    else {
                        BaseViewer.shown = false;
                        if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance()) {
                            ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                        }
                    }
                }

                // A USB device shows the USB icon, and the Wi-Fi button is disabled.
                if(imageFrame instanceof UsbDeviceInfo) {
                    wifiButton.setImageResource(R.mipmap.usb_btn);
                    wifiButton.setEnabled(false);
                }
            } else {
                // Disconnecting restores the Wi-Fi button and clears the running state, so the
                // imaging controls turn off.
                wifiLabel.setText("");
                wifiButton.setImageResource(R.mipmap.wifi);
                wifiButton.setEnabled(true);
                connected = false;
                isActive = false;

                // The examination list is emptied and its button hidden until the next device
                // supplies one.
                examinationNames.clear();
                examAdapter.notifyDataSetChanged();
                examinationButton.setEnabled(false);
                examinationButton.setVisibility(View.INVISIBLE);
            }
            updateButtonStates();
        }

        // 장치 정보 갱신
        @Override
        public void onDeviceInfo(ImageFrame imageFrame){
            // The capability flags are reset
            hasColorModes = false;
            hasImageControls = false;

            // A null device info clears the label and leaves both capability flags false.
            if (imageFrame == null) {
                wifiLabel.setText("");
            } else {
                wifiLabel.setText(imageFrame.name);
                if(imageFrame.hasWarning() || imageFrame.hasError()) {
                    hasColorModes = true;
                }
                if(imageFrame.hasLimit()) {
                    hasImageControls = true;
                }
                if(imageFrame.isShown()){
                    BaseViewer.shown = true;
                    if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance()) {
                        ((ScanViewer)currentMode).setBiopsyRevert(BaseViewer.shown);
                    }
                }
                else {
                    BaseViewer.shown = false;
                    if (currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance()) {
                        ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                    }
                }

                // The model name is cut at "_PA", as on connect.
                deviceName = imageFrame.getModelName();
                if (deviceName.contains("_PA")) {
                    deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
                }
            }
        }

        /**
         * Reacts to the probe starting or stopping. Starting resets the frame count, keeps the
         * screen on, stops the idle countdown and empties the history. Stopping starts the
         * 15-minute countdown that later lets the screen sleep.
         */
        @Override
        public void onRunStateChanged(boolean State) {
            // Ignored during export, so isActive keeps its value until the next change after
            // export ends.
            if (isExporting)
                return;

            if (State) {
                frameCounter = 0;
                setKeepScreenOn(true);
                setIdleTimeoutEnabled(false);
            } else {
                // The screen stays on for up to 15 minutes after stopping, then message 10007
                // releases it.
                setIdleTimeoutEnabled(true);
            }
            // Set after the timeout handling and before the viewer label and the buttons read it.
            isActive = State;
            if (BaseViewer.getCurrent() != null) {
                if (isActive) {
                    BaseViewer.getCurrent().setModeLabel(1);
                    // A new live run starts with an empty history.
                    frames.clear();

                    // The controller of the mode in use is reset so the run starts over.
                    if (inRecordMode) {
                        RecordController.getInstance().reset();
                    }

                    if (inPwMode) {
                        PwController.getInstance().reset();
                    }
                } else {
                    BaseViewer.getCurrent().setModeLabel(0);
                }
            }
            updateButtonStates();
        }

        /**
         * After a reconnect, releases the record viewer and reloads the examination list as on
         * connect. The device info must be non-null here, since its model name is read without a
         * check.
         */
        @Override
        public void onReconnected() {
            super.onReconnected();
            // The record viewer is released first, before any new frames arrive.
            RecordViewer.getInstance().release();

            // 정보 업데이트
            ImageFrame imageFrame = deviceController.getDeviceInfo();
            // Cut at "_PA" like the other callbacks.
            deviceName = imageFrame.getModelName();

            if (deviceName.contains("_PA")) {
                deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
            }

            // examination list 업데이트
            List<String> examinationEntity = AppInitializer.getInstance(null).getExaminations(imageFrame.getModelName());

            String setting = AppInitializer.getInstance(null).getDefaultExamination(imageFrame.getModelName());

            // As on connect, the list is shown only with a default examination to select in it.
            if(examinationEntity != null && setting != null) {
                // Same rule as on connect: the list is shown only with a default examination to
                // select.
                examinationNames.clear();
                examinationNames.addAll(examinationEntity);

                examAdapter.notifyDataSetChanged();
                examinationButton.setVisibility(View.VISIBLE);
                examinationButton.setEnabled(true);
                int resId = getResources().getIdentifier(setting, "string", getPackageName());
                String string1 = getResources().getString(resId);
                examinationButton.setText(string1);
                applyExamType(setting);

                deviceController.getSession().setExamination(AppInitializer.getInstance(null).getExaminationSetting(imageFrame.getModelName(), setting));
            }
            else {
                examinationButton.setEnabled(false);
                examinationButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 영상 생성 시 프레임별 이미지를 그려 주는 콜백
    public class VideoFrameRenderer {
        /**
         * Draws stored frame getIndex for the exporter and returns it scaled to width by height.
         * Out-of-range indices give null. No viewer is swapped into imageArea here; the snapshot
         * draws whichever viewer BaseViewer.show last placed there.
         */
        public  Bitmap renderFrame(int getIndex, int width, int height) {
            // An out-of-range index returns null before any viewer is touched.
            if(getIndex < 0 || getIndex >= frames.size()) return null;
            int size = frames.size();
            ViewData currentFrame = frames.get(getIndex);
            int position = getIndex + 1;
            // Each kind clears its viewer, binds the frame and its saved settings, sets the
            // counter and shows the running mode label. PW frames are checked before record frames
            // here, unlike in showFrame.
            if(currentFrame.data.isPw()) {
                PwViewer.getInstance().clear();
                PwViewer.getInstance().bind(currentFrame.data);
                PwViewer.getInstance().showMarkPanel(currentFrame.settings);
                PwViewer.getInstance().setCount(position, size);
                PwViewer.getInstance().setModeLabel(1);
            } else if(currentFrame.data.isPwEx()) {
                PwExViewer.getInstance().clear();
                PwExViewer.getInstance().bind(currentFrame.data);
                PwExViewer.getInstance().showMarkPanel(currentFrame.settings);
                PwExViewer.getInstance().setCount(position, size);
                PwExViewer.getInstance().setModeLabel(1);
            } else if(currentFrame.data.isColor() || currentFrame.data.isColorAlt()) {
                ColorViewer.getInstance().clear();
                ColorViewer.getInstance().bind(currentFrame.data);
                ColorViewer.getInstance().showMeasureResult(currentFrame.settings);
                ColorViewer.getInstance().setCount(position, size);
                ColorViewer.getInstance().setModeLabel(1);
            } else if(currentFrame.data.isColorEx() || currentFrame.data.isColorExAlt()) {
                ColorExViewer.getInstance().clear();
                ColorExViewer.getInstance().bind(currentFrame.data);
                ColorExViewer.getInstance().showMeasureResult(currentFrame.settings);
                ColorExViewer.getInstance().setCount(position, size);
                ColorExViewer.getInstance().setModeLabel(1);
            } else if(currentFrame.data.isRecordMode()) {
                RecordViewer.getInstance().clear();
                RecordViewer.getInstance().bind(currentFrame.data);
                RecordViewer.getInstance().applySettings(currentFrame.settings);
                RecordViewer.getInstance().setCount(position, size);
                RecordViewer.getInstance().setModeLabel(1);
            } else {
                if (currentFrame.data.isEnhance()) {
                    EnhanceViewer.getInstance().clear();
                    EnhanceViewer.getInstance().bind(currentFrame.data);
                    EnhanceViewer.getInstance().showMeasureResult(currentFrame.settings);
                    EnhanceViewer.getInstance().setCount(position, size);
                    EnhanceViewer.getInstance().setModeLabel(1);
                }
                else {
                    ScanViewer.getInstance().clear();
                    ScanViewer.getInstance().bind(currentFrame.data);
                    ScanViewer.getInstance().showMeasureResult(currentFrame.settings);
                    ScanViewer.getInstance().setCount(position, size);
                    ScanViewer.getInstance().setModeLabel(1);
                }
            }

            // Draws imageArea into a bitmap of its own size, with its background or white beneath.
            View view = imageArea;
            int w = view.getWidth();
            int h = view.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Without a background drawable, white fills the canvas before the view is drawn.
            Drawable background = view.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

            // Compute scale based on target dimensions
            float scaleX = (float) width / w;
            float scaleY = (float) height / h;
            // Worked example: an image area of 1000 × 600 scaled to 1008 × 608 gives factors of
            // 1.008 and about 1.013.
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);

            // Apply scaling transformation
            Bitmap scaledBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Progress in whole percent; frame 50 of 200 shows 25%.
            int ratio = (position * 100) / size;
            progressText.setText(ratio + "%");

            return scaledBmp;
        }

        /**
         * Called when the export ends. It saves the video when a name is given, then restores the
         * viewer counter, the overlay, the buttons and the progress views.
         */
        public void onVideoComplete(String videoName) {
            // A null name means no video was written.
            if (videoName != null) exportVideo(videoName);
            // Restores the stopped mode label and the counter of the frame on show, both of which
            // renderFrame changed.
            currentMode.setModeLabel(0);
            currentMode.setCount(frameIndex+1, frames.size());
            // Removes the still copy laid over the image area in captureVideo.
            copyView.setVisibility(View.INVISIBLE);
            // Cleared before updateButtonStates, so the controls come back and live frames are
            // taken again.
            isExporting = false;
            updateButtonStates();

            // Re-enables the main view that captureVideo disabled.
            mainView.setEnabled(true);

            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);

            Toast toast = Toast.makeText(MainActivity.this, getString(R.string.video_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
