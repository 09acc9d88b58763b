package com.valvatix.valvatix;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.render.core.GainState;
import app.render.ProbeRegistry;
import app.render.SessionState;
import com.valvatix.valvatix.adapter.DicomFileEntry;
import com.valvatix.valvatix.adapter.DicomStudyEntry;
import com.valvatix.valvatix.adapter.ItemAdapter;
import com.valvatix.valvatix.worklist.DataListener;
import java.util.List;

import org.dcm4che3.data.Attributes;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks  {
    public static MainActivity instance;
    ImageButton imageButton;


    private LinearLayout endDateLayout;

    private EditText nameEdit;
    private EditText dateEdit;
    private EditText patientEdit;
    private EditText endDateEdit;
    @SuppressLint("HandlerLeak")
    Handler handler;
    TextView sexLabel;
    TextView timeLabel;
    TextView infoText;
    private PopupWindow dcmMwlPopup;

    private int counter;
    private TextView dateLabel;
    private long lastSelectTime;
    private int currentIndex;
    private ItemAdapter<DicomStudyEntry> dicomAdapter;
    private List<DicomStudyEntry> dicomItems;
    private ItemAdapter<DicomFileEntry> bufferedItems;
    protected ProbeRegistry deviceController;
    WeightOverlay detailHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Large screens use the landscape layout and phones use the portrait one.
        if (isLargeScreen(this)){
            setContentView(R.layout.activity_main);
            // Changing orientation may recreate the activity; the check keeps the recreated
            // instance from requesting it again.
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
        setKeepScreenOn(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager wm =this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        instance=this;

        detailHost = new WeightOverlay();
        // The SDK starts off the main thread so onCreate returns without waiting for it; an
        // interrupted sleep still continues to initSdk.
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

        // View binding, the UI timer and the biopsy view start 10 ms later, through the handler,
        // rather than inside onCreate.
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
        // Unregisters detailHost so the controller stops notifying this destroyed activity.
        if (this.deviceController != null) {
            this.deviceController.removeListener(detailHost);
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back sends the task to the background instead of finishing, so the activity and its
            // background work stay alive.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }





    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        // Guides the user to the settings screen only for permissions denied with "never ask
        // again".
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, "前往设置界面开启权限", R.string.setting, R.string.cancel, (DialogInterface.OnClickListener) null, list);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
    }

    protected class TimeoutThread extends Thread {
      boolean running = true;

      public void stopRunning() {
          this.running = false;
      }

      @Override
      public void run() {
          // Reports a timeout after 900 seconds unless stopped earlier
          for (int i = 0; this.running && i < 900; i++) {
              try {
                  sleep(1000);
              } catch (Exception e2) {
                  e2.printStackTrace();
              }
            }
            // Checked again so a stop during the last sleep sends no timeout message.
            if (this.running) {
                Message message = new Message();
                message.what=10007;
                MainActivity.this.handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Only the first result is checked: 0 means granted, and any other value, or no results,
        // shows the failure toast whatever the request code was.
        if (iArr == null || iArr.length <= 0 || iArr[0] != 0) {
            Toast.makeText(this, getString(R.string.defeated_complete), Toast.LENGTH_LONG).show();
        } else if (i == 10011) {
            saveCapture();
        } else if (i == 10012) {
            captureVideo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location permissions are requested on every resume, but only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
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
     * Seek bars pop_seek1 to pop_seek8 map to gain indexes 0 to 7. This also fires for
     * programmatic progress changes, since the fromUser flag is not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (seekBar.getId()) {
            case R.id.pop_seek1:
                SessionState sessionState = ProbeRegistry.getInstance(this).getCurrentState();
                // Gain changes are dropped while there is no current state or its probe is
                // inactive.
                if (sessionState == null || !sessionState.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState).setGain(i, 0);
                return;
            case R.id.pop_seek2:

                SessionState sessionState1 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState1 == null || !sessionState1.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState1).setGain(i, 1);
                return;
            case R.id.pop_seek3:

                SessionState sessionState2 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState2 == null || !sessionState2.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState2).setGain(i, 2);
                return;
            case R.id.pop_seek4:

                SessionState sessionState3 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState3 == null || !sessionState3.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState3).setGain(i, 3);
                return;
            case R.id.pop_seek5:
                SessionState sessionState4 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState4 == null || !sessionState4.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState4).setGain(i, 4);
                return;
            case R.id.pop_seek6:
                SessionState sessionState5 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState5 == null || !sessionState5.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState5).setGain(i, 5);
                return;
            case R.id.pop_seek7:
                SessionState sessionState6 = ProbeRegistry.getInstance(this).getCurrentState();
                if (sessionState6 == null || !sessionState6.probe.isActive()) {
                    return;
                }
                ((GainState) sessionState6).setGain(i, 6);
                return;
            case R.id.pop_seek8:
                SessionState sessionState7 = ProbeRegistry.getInstance(this).getCurrentState();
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


    private class DataCallback implements DataListener {

        @Override
        public void onDataReceived(Attributes jsonObject) {
            // Each result is added as an unchecked entry; repeated results are appended again, not
            // merged.
            DicomStudyEntry dicomStudyEntry = new DicomStudyEntry();
            dicomStudyEntry.checked = false;
            dicomStudyEntry.attributes = jsonObject;
            dicomItems.add(dicomStudyEntry);
            Message message = handler.obtainMessage();
            message.what = 10014;
            handler.sendMessage(message);
        }

        @Override
        public void onDicomError(Exception exc) {
            Message obtain = handler.obtainMessage();
            obtain.what = 10016;
            // The error text may be null if the exception has no message.
            obtain.obj = exc.getLocalizedMessage();
            handler.sendMessage(obtain);
        }
    }
}
