package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import app.render.ProbeManager;
import app.render.SessionState;
import app.render.SettingsStore;
import com.valvatix.valvatix.config.AppInitializer;
import com.valvatix.valvatix.dicom.DataListener;
import com.valvatix.valvatix.dicom.DicomFileScanner;
import com.valvatix.valvatix.dicom.Pinger;
import com.valvatix.valvatix.dicom.UploadResult;
import com.valvatix.valvatix.items.DicomFileEntry;
import com.valvatix.valvatix.items.DicomStudyEntry;
import com.valvatix.valvatix.items.ItemAdapter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks {
    public static MainActivity instance;
    static String patientName;
    public static View rootView;
    public static int maxHistorySize = 100;
    TextView titleText;
    View measurePopupView;
    private TextView selectDicomText;
    ImageView previewImage;
    PopupWindow measurePopup;
    private TextView selectDicom2Text;
    ImageButton connectButton;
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
    ImageButton eraseButton;//橡皮擦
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
    ImageButton modeButton;
    private View examinationView;
    private EditText dcmHospitalEdit;
    ImageButton captureButton;//捕捉图片
    private PopupWindow examinationPopup;
    ImageButton deleteAllButton;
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
    Button freezeButton;//定格
    private long lastSelectTime;//上次选中时间
    Button clearButton;//清晰度
    private ItemAdapter<DicomFileEntry> bufferedItems;
    USButton focusButton;
    private ItemAdapter<DicomStudyEntry> dicomAdapter;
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
    private EditText patientEdit;
    Button exportButton;
    private EditText descriptionEdit;
    TextView patientNameText;
    private EditText commentField;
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
    protected ProbeManager probeManager;
    private PopupWindow versionPopup;
    private TextView versionLabel;
    private LinearLayout menuLayout;
    private LinearLayout toolLayout;
    private View settingsView;
    View contentView;
    private PopupWindow settingsPopup;
    RelativeLayout mainLayout;
    private LinearLayout leftPanel;
    View menuView;
    private LinearLayout rightPanel;
    PopupWindow menuPopup;
    View moreView;
    private LinearLayout bottomPanel;
    LinearLayout rootLayout;
    PopupWindow morePopup;
    private TextView selectWorkListText;
    ArrayList<ScanFrame> frames = new ArrayList<>();
    int frameIndex = 0;
    ScanFrame currentFrame = null;
    ViewerMode currentMode = NullViewer.getInstance();
    MeasurementRecord currentPatient = new MeasurementRecord();
    boolean isRecording = false;
    boolean isPaused = false;
    boolean isPlayingBack = false;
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
    private List<DicomStudyEntry> dicomItems = new ArrayList<>();
    private boolean isVisibleFlag = true;
    private int startIndex = 0;
    private int endIndex = 0;
    private boolean busy = false;
    private boolean uploading = false;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8193://上一帧
                    // Keeps frameIndex at or above 0.
                    if (frameIndex <= 0) break;
                    frameIndex--;
                    showFrame(frameIndex);
                    break;
                case 8194://下一帧
                    // Keeps frameIndex at or below the last frame. With no frames, size() - 1 is
                    // -1, so moving to the next frame is always refused.
                    if (frameIndex >= frames.size() - 1) break;
                    frameIndex++;
                    showFrame(frameIndex);
                    break;
                case 10002://更新按钮状态
                    updateButtonStates();
                    break;
                case 10003://显示指定帧
                    // msg.obj must be an Integer frame index. No bounds check is made here.
                    showFrame((Integer) msg.obj);
                    break;
                case 10007://计时结束
                    setKeepScreenOn(false);
                    break;
                // 选择处理完毕 各种加载的提示popWindow关闭 展示上传成功 / 失败
                // 发送延时信号
                case 10008://上传结果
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
                    // With nothing selected, the failure icon and "no content selected" are shown
                    // instead of success and failure counts.
                    if (result.selectedCount == 0) {
                        imgView.setImageResource(com.valvatix.valvatix.R.drawable.ic_icon_failure);
                        showText = getResources().getString(com.valvatix.valvatix.R.string.no_content_selected);
                    } else {
                        imgView.setImageResource(com.valvatix.valvatix.R.drawable.ic_tishi);
                        showText = getResources().getString(com.valvatix.valvatix.R.string.success) + " " + result.successCount + " " + getResources().getString(com.valvatix.valvatix.R.string.failure) + " " + result.failureCount;
                    }
                    txView.setText(showText);
                    // Reloads the file list with the current filter fields before the uploading
                    // flag is cleared.
                    loadDicomFiles(patientEdit.getText().toString(), dateEdit.getText().toString(), nameEdit.getText().toString(), commentField.getText().toString());
                    uploading = false;
                    // After 2 seconds, message 10010 closes whatever result popup examPopup holds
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
                    // code is 0, or if there is some output that does not contain "100% packet
                    // loss". A non-zero exit with partial loss still counts as reachable.
                    boolean success = pingResult.exitCode == 0 || !pingResult.output.isEmpty() && pingResult.output.indexOf("100% packet loss") == -1;
                    infoView = View.inflate(MainActivity.this, com.valvatix.valvatix.R.layout.upload_success_view, null);
                    examPopup = new PopupWindow(infoView, (int) (200.0F * MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    examPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                    ImageView imgView2 = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_img);
                    TextView txView2 = infoView.findViewById(com.valvatix.valvatix.R.id.upload_success_tx);
                    if (success) {
                        imgView2.setImageResource(com.valvatix.valvatix.R.drawable.ic_success);
                        // Shows only the text after the last "---", which is the summary block of
                        // the ping output. If "---" is absent, lastIndexOf gives -1, so the text
                        // starts at index 2 (-1 + 3).
                        txView2.setText(pingResult.output.substring(pingResult.output.lastIndexOf("---") + 3));
                        // The host is stored under the scanner's key only when the ping succeeded,
                        // so a failed ping leaves the saved host unchanged.
                        SettingsStore.getInstance(null).putString(DicomFileScanner.key, pingResult.host);
                    } else {
                        imgView2.setImageResource(com.valvatix.valvatix.R.drawable.ic_icon_failure);
                        txView2.setText(getResources().getString(com.valvatix.valvatix.R.string.ping_failure) + " " + pingResult.host);
                    }
                    // Clears the busy flag so another ping or query can start.
                    busy = false;
                    // Same 2-second delayed close as after an upload.
                    Thread thExport = new Thread() {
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
                    thExport.start();
                    break;
                case 10010://关闭结果提示
                    // examPopup is nulled after dismissal, so a second close message does nothing.
                    if (examPopup != null) {
                        examPopup.dismiss();
                        examPopup = null;
                    }
                    break;
                case 10014://工作列表条目已添加，刷新列表
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                        filterPopup = null;
                    }
                    dicomAdapter.notifyDataSetChanged();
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

    private class DataCallback implements DataListener {

        @Override
        public void onDataReceived(Attributes attr) {
            DicomStudyEntry dicomStudyEntry = new DicomStudyEntry();
            dicomStudyEntry.selected = false;
            dicomStudyEntry.attributes = attr;
            // The entry is appended on the thread that delivers the data. The adapter refresh is
            // posted to the handler, so notifyDataSetChanged runs on the UI thread.
            dicomItems.add(dicomStudyEntry);

            Message msg = handler.obtainMessage();
            // Sent once per received entry. The first one also closes the loading popup.
            msg.what = 10014;
            handler.sendMessage(msg);
        }

        @Override
        public void onDicomError(Exception e) {
            Message msg = handler.obtainMessage();
            msg.what = 10016;
            // The localized message becomes the toast text in case 10016.
            msg.obj = e.getLocalizedMessage();
            handler.sendMessage(msg);
        }
    }

    protected class TimeoutThread extends Thread {
        /**
         * Cleared by stopRunning() to end the loop early and suppress the timeout message.
         */
        boolean running = true;
        public void stopRunning() {
            running = false;
        }
        @Override
        public void run() {
            int i = 0;
            // 15 * 60 one-second sleeps give about 15 minutes. An interrupted sleep still counts
            // as one second.
            while (running && i < 15 * 60) {
                try {
                    sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i += 1;
            }
            // The keep-screen-on timeout message is sent only if stopRunning() was not called.
            // Because the flag is checked once per second, a stop can take up to one second to
            // take effect.
            if (running) {
                Message m = new Message();
                m.what = 10007;
                handler.sendMessage(m);
            }
        }
    }

    private boolean requestLocationPermissions() {
        String[] permissions = new String[2];
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            permissions[0] = "android.permission.ACCESS_FINE_LOCATION";
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            permissions[1] = "android.permission.ACCESS_COARSE_LOCATION";
        }
        if (permissions[0] != null || permissions[1] != null) {
            //没有权限则需要动态申请权限
            ActivityCompat.requestPermissions(this, permissions, 111);
            // false means a request was issued. The result arrives later through the permission
            // callback, not from this return value.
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
        // The detail popup takes the worklist popup's current size, so dcmView must already be
        // laid out. Otherwise both sizes are 0.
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
                // Requires at least one Scheduled Procedure Step item. Only the first step is used
                // for modality.
                Attributes spss0 = spss.get(0);

                //转诊医师
                String referringPhysician = attr.getString(Tag.ReferringPhysicianName);
                //单号
                String accNum = attr.getString(Tag.AccessionNumber);
                //检查部位或标签
                String modality = spss0.getString(Tag.Modality);

                //生日String转时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // If the birth date is missing or unparsable, the patient's date falls back to the
                // current date.
                Date bd = new Date();
                if (birthDate != null) {
                    try {
                        bd = sdf.parse(birthDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                currentPatient.setName(name);
                currentPatient.setCode(id);
                // Gender is stored through setCount: only values starting with "M" give 1. "F",
                // "O", empty or null all give 0.
                if (gender != null && gender.startsWith("M")) {
                    currentPatient.setCount(1);//gender
                } else {
                    currentPatient.setCount(0);//gender
                }
                currentPatient.setDate(bd);  //birthDate
                currentPatient.setUnit(referringPhysician);
                currentPatient.setRemark(accNum);//单号
                currentPatient.setMemo(modality);

                // Triggers the capture button's own click handling with the patient fields just
                // filled in. After that, both the detail popup and the worklist popup are closed.
                captureButton.performClick();
                itemDetail.dismiss();
                if (dcmPopup != null) {
                    dcmPopup.dismiss();
                    dcmPopup = null;
                }
            }
        });

        //item的属性展示
        LinearLayout lin = inflate.findViewById(com.valvatix.valvatix.R.id.item_lay);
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
        // An empty row separates patient fields from the scheduled-procedure fields below.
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
        View inflate = View.inflate(this, com.valvatix.valvatix.R.layout.work_list_item, null);
        TextView tx1 = inflate.findViewById(com.valvatix.valvatix.R.id.tx1);
        // A null key or value leaves that text view with its layout default.
        if (key != null) tx1.setText(key);
        TextView tx2 = inflate.findViewById(com.valvatix.valvatix.R.id.tx2);
        if (value != null) tx2.setText(value);

        return inflate;
    }

    private void applyExamType(String examType) {
        ImageFrame frame = probeManager.getImageFrame();
        SessionState viewer = probeManager.getSessionState();
        // Obstetric marks the record valid and unsaved and shows the LMP label.
        if (examType.equals("obstetric")) {//选择产科
            currentPatient.valid = true;
            currentPatient.saved = false;
            lmpLabel.setVisibility(View.VISIBLE);
            //需要判断当前检查类型是不是产科

            AppInitializer instance = AppInitializer.getInstance(null);
            String lastType = instance.getExamType(frame.getProbeName());
            // The LMP label is reset to its default text only when the probe's last exam type was
            // not obstetric. Staying in obstetric keeps the text already shown. getExamType must
            // not return null here.
            if (!lastType.equals("obstetric")) {
                lmpLabel.setText(getString(R.string.ma_lmp));
            }
        } else if (examType.equals("gynecology")) {//选择妇科
            // Gynecology marks the record saved and not valid, stamps a new creation time, clears
            // the count field and hides the LMP label.
            currentPatient.saved = true;
            currentPatient.valid = false;
            currentPatient.createdAt = new Date();
            lmpLabel.setText(getString(R.string.ma_lmp));
            currentPatient.setCount(0);
            lmpLabel.setVisibility(View.GONE);
        } else {
            // Any other exam type marks the record neither valid nor saved, stamps a new creation
            // time and hides the LMP label.
            currentPatient.valid = false;
            currentPatient.saved = false;
            currentPatient.createdAt = new Date();
            lmpLabel.setText(getString(R.string.ma_lmp));
            lmpLabel.setVisibility(View.GONE);
        }

        // Devices whose name starts with these prefixes take their probe type from the exam
        // config. deviceName starts as "", so until it is set, the else branch is taken.
        if (deviceName.startsWith("KX-1CT") || deviceName.startsWith("UX-1C")) {
            if (viewer instanceof AbsLayoutRenderBase4D) {
                AbsLayoutRender4D render = (AbsLayoutRender4D) viewer;
                AppInitializer rst = AppInitializer.getInstance(null);
                JSONObject jso = rst.getExamConfig(frame.getProbeName(), examType);
                String probeType = null;
                if (!jso.isNull("probeType")) {
                    try {
                        probeType = jso.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the value "Line" sets probe type 1. If "probeType" is present with any
                    // other value, the probe type is left as it was, not reset to 0.
                    if (probeType != null && probeType.equals("Line")) {
                        render.setProbeType(1);
                    }
                } else {
                    render.setProbeType(0);
                }

                // Cardiac mode is on only for the "cardiac" exam type and is switched off for
                // every other type.
                if (examType.equals("cardiac")) {//选择cardiac
                    render.setCardiacMode(true);
                } else {
                    render.setCardiacMode(false);
                }
            } else {
                // This branch requires the session state to be both an AbsLayoutRenderBase and an
                // AbsLayoutRender. Any other type throws ClassCastException here.
                AbsLayoutRenderBase render = (AbsLayoutRenderBase) viewer;
                AppInitializer rst = AppInitializer.getInstance(null);
                JSONObject jso = rst.getExamConfig(frame.getProbeName(), examType);
                String probeType = null;
                if (!jso.isNull("probeType")) {
                    try {
                        probeType = jso.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (probeType != null && probeType.equals("Line")) {
                        render.setProbeType(1);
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
     * Throws NameNotFoundException if the package manager has no entry for this package name.
     */
    private String getAppVersionName() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
}
