package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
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
import app.render.ImageFrame;
import app.render.ProbeListener;
import app.render.ProbeRegistry;
import app.render.ProbeSession;
import app.render.PwAnalyzer;
import app.render.PwController;
import app.render.PwExScanData;
import app.render.PwScanData;
import app.render.RecordController;
import app.render.ScanData;
import app.render.SessionState;
import app.render.UsbDeviceInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks {
    public static View patientView;
    // 보관할 최대 프레임 수
    public static int maxHistorySize = 100;
    ImageView dcmImage;
    ImageButton modeButton;     // wifi 모드, usb 모드 전환
    Timer hideTimer;
    USButton cameraButton;
    ImageView copyView;
    ImageButton actionButton;
    ProgressBar progressBar;    // 동영상 로딩 시 progress bar
    TextView progressText;      // 동영상 로딩 시 진행률 텍스트
    private ExamAdapter examAdapter;
    ImageButton freezeButton;
    private Button examinationButton;
    private PopupWindow filterPopup;
    ImageButton eraseButton;
    USButton gainMinusButton;
    private com.valvatix.valvatix.widget.EntryAdapter<com.valvatix.valvatix.widget.Entry> entryAdapter;
    private TextView nameLabel;
    private EditText nameEdit;
    Button baseLineButton;
    TextView nameText;          // 장치명 텍스트
    TextView dateLabel;
    private PopupWindow dcmPopup;
    TextView ageLabel;
    private View infoView;
    private int pacsIndex;
    private View overlayView;
    protected ProbeRegistry deviceController;
    View mainView;
    private PopupWindow dcmMwlPopup;
    RelativeLayout rootLayout;
    private LinearLayout dcm1Layout;
    private LinearLayout mwlLayout;
    LinearLayout imageArea;
    private TextView infoText;
    ArrayList<ViewData> frames;
    int frameIndex;
    ViewData currentFrame;
    BaseViewer currentMode;
    boolean isRecording;
    boolean isPaused;
    boolean isPlayingBack;
    boolean connected;          // 장치와 연결 확인
    boolean isActive;           // 장치 active 확인
    boolean controlsEnabled;
    boolean busy2;
    boolean hasLimitFlag;
    boolean hasWarningFlag;
    boolean isExporting;
    boolean hasWrite;
    int colorSelector;
    private List<String> examinationNames;
    private String deviceName;
    private boolean isVisibleFlag;
    private int dicomIndex;
    private int failCount;
    @SuppressLint("HandlerLeak")
    Handler handler;
    private int frameCounter;

    /**
     * Receives device callbacks and keeps the frame history, the active viewer and the UI flags in
     * step with the device.
     */
    public class DeviceListener extends ProbeListener {
        @Override
        public void onFrame(ScanData scanData) {
            MainActivity.this.frameCounter++;

            // While a video is exported, incoming frames are dropped so the history indexed by
            // VideoFrameRenderer.renderFrame stays fixed. frameCounter still counts these frames.
            if (MainActivity.this.isExporting)
                return;

            // The first frame after busy2 was set cancels hideTimer. The timer is nulled so it is
            // cancelled only once.
            if (MainActivity.this.busy2) {
                MainActivity.this.busy2 = false;
                MainActivity.this.hideTimer.cancel();
                MainActivity.this.hideTimer = null;
            }

            // 장치 정보 객체 불러오기
            ImageFrame imageFrame = deviceController.getDeviceInfo();

            // Frames from models whose name starts with "SW-1C " or "SA-1C " (the trailing space
            // is part of the match) are dropped while the pack is active in session mode 3. The
            // session is resumed, and the frame is neither stored nor shown.
            if ((imageFrame.name.startsWith("SW-1C ") || imageFrame.name.startsWith("SA-1C "))) {
                ProbeSession probeSession = (ProbeSession) deviceController.getSession();
                if (probeSession.isPackActive() && probeSession.getMode() == 3) {
                    probeSession.resume();
                    return;
                }
            }

            ViewData viewData = new ViewData(scanData);
            MainActivity.this.frames.add(viewData);

            // Only one frame is removed per call. If maxHistorySize is lowered at runtime, the
            // history shrinks back to it one frame at a time. With the default 100, the 101st
            // frame pushes out the oldest.
            if (frames.size() > maxHistorySize) {
                frames.remove(0);
                scanData.isRecordMode();
            }
            // frameIndex always points at the newest frame here. The clears further down run after
            // this, so they also discard the frame just added.
            frameIndex = frames.size() - 1;

            currentFrame = viewData;

            if (scanData.isRecordMode()) {
                isRecording = true;
                isPaused = false;
                isPlayingBack = false;
                controlsEnabled = false;

                examinationButton.setEnabled(false);

                Boolean imageRestore = false;

                BaseViewer.shown = scanData.header.isShown();

                // Entering record mode from any other viewer empties the history, including the
                // frame just appended.
                if (currentMode != RecordViewer.getInstance()) {
                    currentMode = RecordViewer.getInstance();
                    BaseViewer.show2(imageArea, currentMode, patientView);
                    frames.clear();
                    imageRestore = true;
                }

                currentMode.bind(scanData);
                RecordViewer.getInstance().applySettings(viewData.settings);
                // The starting text alpha follows BaseViewer.autoShow: 10 when set, 0 otherwise.
                // It is applied only on the switch into this viewer.
                if (imageRestore) {
                    if (BaseViewer.autoShow)
                        RecordViewer.getInstance().setTextAlpha(10);
                    else
                        RecordViewer.getInstance().setTextAlpha(0);
                }

                ProbeSession probeSession;
                SessionState sessionState = deviceController.getSession();
                ImageFrame deviceInfo = deviceController.getDeviceInfo();
                // On devices reporting both limit and pack, pack mode is turned off whenever a
                // record frame arrives.
                if (deviceInfo.hasLimit() && deviceInfo.hasPack()) {
                    probeSession = (ProbeSession) sessionState;
                    probeSession.setPackMode(false, 0, 0);
                }
            } else {
                // Leaving record mode empties the history so recorded frames are not mixed with
                // scan frames.
                if (currentMode == RecordViewer.getInstance()) {
                    frames.clear();
                }

                hasWrite = scanData.header.isWritable();

                // The branch order decides the viewer when several flags are set.
                // ColorEx/ColorExAlt is checked first, then PwEx, Color/ColorAlt, Pw and Enhance,
                // with plain scan last.
                if (!scanData.isColorEx() && !scanData.isColorExAlt()) {
                    if (scanData.isPwEx()) {
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                        }
                        PwAnalyzer.getInstance().processEx((PwExScanData) scanData);
                        isPlayingBack = true;
                        isPaused = false;
                        controlsEnabled = true;
                        examinationButton.setEnabled(true);

                        // changed must be taken before currentMode is reassigned. Text alpha is
                        // only reset when the viewer actually switches, so an alpha set later is
                        // kept across frames of the same kind.
                        boolean changed = currentMode != PwExViewer.getInstance5();
                        currentMode = PwExViewer.getInstance5();
                        BaseViewer.show2(imageArea, currentMode, patientView);
                        PwExViewer.getInstance5().bind(scanData);
                        PwExViewer.getInstance5().showMarkPanel(currentFrame.settings);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                PwExViewer.getInstance5().setTextAlpha(10);
                            else
                                PwExViewer.getInstance5().setTextAlpha(0);
                        }
                    } else if (scanData.isColor() || scanData.isColorAlt()) {
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                            ((ScanViewer) currentMode).setBiopsyRevert(false);
                        }
                        isPaused = true;
                        isPlayingBack = false;
                        controlsEnabled = true;

                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != ColorViewer.getInstance4();
                        currentMode = ColorViewer.getInstance4();
                        BaseViewer.show2(imageArea, ColorViewer.getInstance4(), patientView);
                        ColorViewer.getInstance4().bind(scanData);
                        ColorViewer.getInstance4().showMeasureResult(currentFrame.settings);
                        ColorViewer.getInstance4().setHandler(handler);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                ColorViewer.getInstance4().setTextAlpha(10);
                            else
                                ColorViewer.getInstance4().setTextAlpha(0);
                        }
                    } else if (scanData.isPw()) {
                        if (BaseViewer.shown) {
                            BaseViewer.shown = false;
                        }
                        PwAnalyzer.getInstance().process((PwScanData) scanData);
                        isPlayingBack = true;
                        isPaused = false;
                        controlsEnabled = true;
                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != PwViewer.getInstance();
                        currentMode = PwViewer.getInstance();
                        BaseViewer.show2(imageArea, PwViewer.getInstance(), patientView);
                        PwViewer.getInstance().bind(scanData);
                        PwViewer.getInstance().showMarkPanel(currentFrame.settings);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                PwViewer.getInstance().setTextAlpha(10);
                            else
                                PwViewer.getInstance().setTextAlpha(0);
                        }
                    } else if (scanData.isEnhance()) {
                        isPaused = false;
                        isPlayingBack = false;
                        controlsEnabled = true;

                        examinationButton.setEnabled(true);

                        boolean changed = currentMode != EnhanceViewer.getInstance2();
                        currentMode = EnhanceViewer.getInstance2();
                        BaseViewer.show2(imageArea, currentMode, patientView);
                        currentMode.bind(currentFrame.data);
                        EnhanceViewer.getInstance2().showMeasureResult(currentFrame.settings);
                        EnhanceViewer.getInstance2().setHandler(handler);

                        if (changed) {
                            if (BaseViewer.autoShow)
                                EnhanceViewer.getInstance2().setTextAlpha(10);
                            else
                                EnhanceViewer.getInstance2().setTextAlpha(0);
                        }
                    }
                    else {
                        isPaused = false;
                        isPlayingBack = false;
                        controlsEnabled = false;

                        examinationButton.setEnabled(false);

                        boolean changed = currentMode != ScanViewer.getInstance();
                        currentMode = ScanViewer.getInstance();
                        BaseViewer.show2(imageArea, currentMode, patientView);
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
                    if (BaseViewer.shown) {
                        BaseViewer.shown = false;
                        ((ScanViewer) currentMode).setBiopsyRevert(false);
                    }
                    isPaused = true;
                    isPlayingBack = false;
                    controlsEnabled = true;

                    examinationButton.setEnabled(true);

                    boolean changed = currentMode != ColorExViewer.getInstance3();
                    currentMode = ColorExViewer.getInstance3();
                    BaseViewer.show2(imageArea, ColorExViewer.getInstance3(), patientView);
                    ColorExViewer.getInstance3().bind(scanData);
                    ColorExViewer.getInstance3().showMeasureResult(currentFrame.settings);
                    ColorExViewer.getInstance3().setHandler(handler);

                    if (changed) {
                        if (BaseViewer.autoShow)
                            ColorExViewer.getInstance3().setTextAlpha(10);
                        else
                            ColorExViewer.getInstance3().setTextAlpha(0);
                    }
                }

                // isRecording still holds the previous frame's value here, so this runs once, on
                // the first non-record frame after record mode. currentMode must be an
                // EnhanceViewer at that point.
                if (isRecording) {
                    ImageFrame deviceInfo = deviceController.getDeviceInfo();
                    if (deviceInfo.hasLimit() && deviceInfo.hasPack()) {
                        EnhanceViewer eViewer = (EnhanceViewer) currentMode;
                        eViewer.setBiopsyEnhance(false);
                    }
                }

                // Cleared after the check above so the transition is seen only once.
                isRecording = false;
            }

            // With no session, the mode label and the stored color index are left as they were.
            SessionState sessionState1 = ProbeRegistry.getInstance(null).getSession();
            if (sessionState1 != null) {
                if (sessionState1.isFrozen()) {
                    currentMode.setModeLabel(1);
                } else {
                    currentMode.setModeLabel(0);
                }
                // 색상 설정이 바뀌면 프레임을 모두 지움
                int newSelector = sessionState1.getColorIndex();
                // A change of color index drops the whole history, including this frame, and
                // refreshes the button states.
                if(newSelector != colorSelector) {
                    colorSelector = newSelector;
                    updateButtonStates();
                    frames.clear();
                }
            }

            currentMode.setEnabled(isLargeScreen(MainActivity.this));
            // The count is 1-based, so with 100 stored frames and the newest shown it reads 100 of
            // 100.
            currentMode.setCount(frameIndex + 1, frames.size());
        }

        @Override
        public void onConnectionChanged(boolean isActive2) {
            connected = isActive2;
            if (connected) {
                ImageFrame imageFrame = deviceController.getDeviceInfo();

                if (imageFrame != null) {
                    deviceName = imageFrame.getModelName();
                    // 장치명에 _PA가 포함되어 있으면 _PA 앞부분만 사용
                    if (deviceName.contains("_PA")) {
                        deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
                    }
                }

                if (imageFrame == null) {
                    nameText.setText("");
                } else {
                    SessionState sessionState = deviceController.getSession();
                    List<String> examinationEntity = com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getExaminations(imageFrame.getModelName());
                    String setting = com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getDefaultExamination(imageFrame.getModelName());
                    // 해당 device에 examination 항목 존재할 시 setEnabled(true)
                    if(examinationEntity != null && setting != null) {
                        examinationNames.clear();
                        examinationNames.addAll(examinationEntity);
                        examAdapter.notifyDataSetChanged();
                        examinationButton.setVisibility(View.VISIBLE);
                        examinationButton.setEnabled(true);
                        int resId = getResources().getIdentifier(setting, "string", getPackageName());
                        String string1 = getResources().getString(resId);
                        examinationButton.setText(string1);
                        applyExamType(setting);
                        sessionState.setExamination(com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getExaminationSetting(imageFrame.getModelName(), setting));
                    }
                    else {
                        examinationButton.setEnabled(false);
                        examinationButton.setVisibility(View.INVISIBLE);
                    }

                    // 장치명 설정
                    nameText.setText(imageFrame.name);

                    // These flags are only raised here; onDeviceInfo is where they are reset.
                    if(imageFrame.hasWarning() || imageFrame.hasError()) {
                        hasWarningFlag = true;
                    }

                    if(imageFrame.hasLimit()) {
                        hasLimitFlag = true;
                    }

                    if(imageFrame.isShown()){
                        BaseViewer.shown = true;
                        if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance2()) {
                            ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                        }
                    }
                    else {
                        BaseViewer.shown = false;
                        if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance2()) {
                            ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                        }
                    }
                }

                // While a USB device is connected, the mode button shows the USB icon and is
                // disabled. Disconnecting restores the wifi icon and enables it again.
                if(imageFrame instanceof UsbDeviceInfo) {
                    modeButton.setImageResource(R.mipmap.usb_btn);
                    modeButton.setEnabled(false);
                }
            } else {
                nameText.setText("");
                modeButton.setImageResource(R.mipmap.wifi);
                modeButton.setEnabled(true);
                connected = false;
                isActive = false;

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
            // 워닝 flag 초기화
            hasWarningFlag = false;
            // Both flags are recomputed on every info update, so they stay down when the device no
            // longer reports a warning, error or limit.
            hasLimitFlag = false;

            if (imageFrame == null) {
                nameText.setText("");
            } else {
                nameText.setText(imageFrame.name);
                if(imageFrame.hasWarning() || imageFrame.hasError()) {
                    hasWarningFlag = true;
                }
                if(imageFrame.hasLimit()) {
                    hasLimitFlag = true;
                }
                if(imageFrame.isShown()){
                    BaseViewer.shown = true;
                    if(currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance2()) {
                        ((ScanViewer)currentMode).setBiopsyRevert(BaseViewer.shown);
                    }
                }
                else {
                    BaseViewer.shown = false;
                    if (currentMode == ScanViewer.getInstance() | currentMode == EnhanceViewer.getInstance2()) {
                        ((ScanViewer) currentMode).setBiopsyRevert(BaseViewer.shown);
                    }
                }

                deviceName = imageFrame.getModelName();
                if (deviceName.contains("_PA")) {
                    deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
                }
            }
        }

        @Override
        public void onRunStateChanged(boolean State) {
            if (isExporting)
                return;

            // Starting a run resets frameCounter, keeps the screen on and turns the idle timeout
            // off. Stopping only re-enables the idle timeout and leaves keep-screen-on as it was.
            if (State) {
                frameCounter = 0;
                setKeepScreenOn(true);
                setIdleTimeoutEnabled(false);
            } else {
                setIdleTimeoutEnabled(true);
            }
            isActive = State;
            if (BaseViewer.getCurrent() != null) {
                // Becoming active drops the stored history and resets the record or PW controller
                // in use, so playback state does not carry into the new run.
                if (isActive) {
                    BaseViewer.getCurrent().setModeLabel(1);
                    frames.clear();

                    if (isRecording) {
                        RecordController.getInstance().reset();
                    }

                    if (isPlayingBack) {
                        PwController.getInstance().reset();
                    }
                } else {
                    BaseViewer.getCurrent().setModeLabel(0);
                }
            }
            updateButtonStates();
        }

        @Override
        public void onReconnected() {
            super.onReconnected();
            // The record viewer is released on every reconnect, before the device info is read
            // again.
            RecordViewer.getInstance().release();

            // 정보 업데이트
            ImageFrame imageFrame = deviceController.getDeviceInfo();
            deviceName = imageFrame.getModelName();

            if (deviceName.contains("_PA")) {
                deviceName = deviceName.substring(0, deviceName.indexOf("_PA"));
            }

            // examination list 업데이트
            List<String> examinationEntity = com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getExaminations(imageFrame.getModelName());

            // Only the list is checked here. setting is passed to getIdentifier and applyExamType
            // exactly as returned.
            if(examinationEntity != null) {
                examinationNames.clear();
                examinationNames.addAll(examinationEntity);

                String setting = com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getDefaultExamination(imageFrame.getModelName());

                examAdapter.notifyDataSetChanged();
                examinationButton.setVisibility(View.VISIBLE);
                examinationButton.setEnabled(true);
                int resId = getResources().getIdentifier(setting, "string", getPackageName());
                String string1 = getResources().getString(resId);
                examinationButton.setText(string1);
                applyExamType(setting);

                deviceController.getSession().setExamination(com.valvatix.valvatix.exam.AppInitializer.getInstance(null).getExaminationSetting(imageFrame.getModelName(), setting));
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
         * getIndex is 0-based, and an index out of range returns null. Each call redraws the
         * shared on-screen viewer with the stored frame, so the live view shows exported frames
         * until onVideoComplete restores the count and label. Views are touched, so this must run
         * on the UI thread.
         */
        public  Bitmap renderFrame(int getIndex, int width, int height) {
            if(getIndex < 0 || getIndex >= frames.size()) return null;
            int size = frames.size();
            ViewData currentFrame = frames.get(getIndex);
            int position = getIndex + 1;
            if(currentFrame.data.isPw()) {
                PwViewer.getInstance().clear();
                PwViewer.getInstance().bind(currentFrame.data);
                PwViewer.getInstance().showMarkPanel(currentFrame.settings);
                PwViewer.getInstance().setCount(position, size);
                PwViewer.getInstance().setModeLabel(1);
            } else if(currentFrame.data.isPwEx()) {
                PwExViewer.getInstance5().clear();
                PwExViewer.getInstance5().bind(currentFrame.data);
                PwExViewer.getInstance5().showMarkPanel(currentFrame.settings);
                PwExViewer.getInstance5().setCount(position, size);
                PwExViewer.getInstance5().setModeLabel(1);
            } else if(currentFrame.data.isColor() || currentFrame.data.isColorAlt()) {
                ColorViewer.getInstance4().clear();
                ColorViewer.getInstance4().bind(currentFrame.data);
                ColorViewer.getInstance4().showMeasureResult(currentFrame.settings);
                ColorViewer.getInstance4().setCount(position, size);
                ColorViewer.getInstance4().setModeLabel(1);
            } else if(currentFrame.data.isColorEx() || currentFrame.data.isColorExAlt()) {
                ColorExViewer.getInstance3().clear();
                ColorExViewer.getInstance3().bind(currentFrame.data);
                ColorExViewer.getInstance3().showMeasureResult(currentFrame.settings);
                ColorExViewer.getInstance3().setCount(position, size);
                ColorExViewer.getInstance3().setModeLabel(1);
            } else if(currentFrame.data.isRecordMode()) {
                RecordViewer.getInstance().clear();
                RecordViewer.getInstance().bind(currentFrame.data);
                RecordViewer.getInstance().applySettings(currentFrame.settings);
                RecordViewer.getInstance().setCount(position, size);
                RecordViewer.getInstance().setModeLabel(1);
            } else {
                if (currentFrame.data.isEnhance()) {
                    EnhanceViewer.getInstance2().clear();
                    EnhanceViewer.getInstance2().bind(currentFrame.data);
                    EnhanceViewer.getInstance2().showMeasureResult(currentFrame.settings);
                    EnhanceViewer.getInstance2().setCount(position, size);
                    EnhanceViewer.getInstance2().setModeLabel(1);
                }
                else {
                    ScanViewer.getInstance().clear();
                    ScanViewer.getInstance().bind(currentFrame.data);
                    ScanViewer.getInstance().showMeasureResult(currentFrame.settings);
                    ScanViewer.getInstance().setCount(position, size);
                    ScanViewer.getInstance().setModeLabel(1);
                }
            }

            View view = imageArea;
            int w = view.getWidth();
            int h = view.getHeight();
            // imageArea must already be laid out, because Bitmap.createBitmap throws for a zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable background = view.getBackground();
            // A new ARGB_8888 bitmap starts transparent. Without a background, the view is drawn
            // over white.
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

            // Compute scale based on target dimensions
            float scaleX = (float) width / w;
            float scaleY = (float) height / h;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);

            // Apply scaling transformation
            Bitmap scaledBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Integer percentage of frames rendered: frame 37 of 80 gives 3700/80 = 46%, and the
            // last frame gives 100%.
            int ratio = (position * 100) / size;
            progressText.setText(ratio + "%");

            return scaledBmp;
        }

        /**
         * Resetting isExporting lets onFrame store frames again. The live count is restored from
         * frameIndex, which exporting never changes.
         */
        public void onVideoComplete(String videoName) {
            currentMode.setModeLabel(0);
            currentMode.setCount(frameIndex+1, frames.size());
            copyView.setVisibility(View.INVISIBLE);
            isExporting = false;
            updateButtonStates();

            mainView.setEnabled(true);

            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);

            Toast toast = Toast.makeText(MainActivity.this, getString(R.string.video_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
