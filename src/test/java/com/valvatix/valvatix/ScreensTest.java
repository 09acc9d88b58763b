/*
 * Drives the patient form, the report page and the settings screen as separate activities started
 * from the main activity, and checks the permission request and the Back key. For each screen, the
 * main activity's request for a result is caught and open builds the screen from that same intent.
 * The test then uses the screen, and answer feeds the screen's result code and intent back to the
 * main activity, whose labels and toasts are then checked. Several values here are static or
 * stored in preferences, such as maxHistorySize, BaseViewer.autoShow, SHOW_INFORMATION and
 * patientName. Tests that change them put the defaults back before they end.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** Patient, report and settings screens; permissions and keys. */
public class ScreensTest extends AppTest {

    /** Starts the screen the main activity asked for, and hands its result back. */
    private <T extends Activity> T open(Class<T> screen, ShadowActivity.IntentForResult request) {
        // Fails early if the main activity started a different screen from the one expected.
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // setup takes the screen through its lifecycle to resumed with the requested intent, so it
        // sees the extras the main activity sent.
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    private void answer(ShadowActivity.IntentForResult request, Activity screen) {
        // Hands the screen's result code and intent to the main activity as the result of this
        // request, then idles the looper so that handling has run before the caller checks labels.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label(int id) {
        // Reads from MainActivity's static patientView.
        return ((TextView) MainActivity.patientView.findViewById(id)).getText().toString();
    }

    @Test
    public void patientFormReturnsTheRecordToTheOverlay() {
        start();
        // An obstetric examination is chosen so the LMP label can show once the form returns.
        examination("obstetric");
        click(R.id.button_frezz);
        click(R.id.button_patient);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The main activity must ask for the patient form with request code 10004.
        assertEquals(10004, request.requestCode);
        PatientActivity form = open(PatientActivity.class, request);
        ((EditText) form.findViewById(R.id.patient_name)).setText("Jane Doe");
        ((EditText) form.findViewById(R.id.patient_id)).setText("P7");
        ((RadioButton) form.findViewById(R.id.patient_radiom)).setChecked(true);
        form.findViewById(R.id.patient_sure).performClick();
        // Confirming finishes the form, so its result is set before answer reads it.
        assertTrue(form.isFinishing());
        answer(request, form);
        assertEquals("Name: Jane Doe", label(R.id.patient_name_label));
        assertEquals("ID: P7", label(R.id.patient_id_label));
        assertEquals("Sex: Male", label(R.id.patient_sex_label));
        // No age was entered, so the label shows 0.
        assertEquals("Age: 0", label(R.id.patient_age_label));
        assertEquals(View.VISIBLE, activity.lmpLabel.getVisibility());

        // Cancel changes nothing
        click(R.id.button_patient);
        request = shadowOf(activity).getNextStartedActivityForResult();
        form = open(PatientActivity.class, request);
        ((EditText) form.findViewById(R.id.patient_name)).setText("Someone Else");
        form.findViewById(R.id.patient_cancel).performClick();
        answer(request, form);
        // The cancelled form's name never reaches the overlay.
        assertEquals("Name: Jane Doe", label(R.id.patient_name_label));

        // a reset record has no LMP: the last patient's is not shown for it
        click(R.id.button_patient);
        request = shadowOf(activity).getNextStartedActivityForResult();
        form = open(PatientActivity.class, request);
        // Reset and then confirm returns an emptied record, which must hide the LMP label left
        // from the previous patient.
        form.findViewById(R.id.patient_reset).performClick();
        form.findViewById(R.id.patient_sure).performClick();
        answer(request, form);
        assertEquals(View.GONE, activity.lmpLabel.getVisibility());
    }

    @Test
    public void resetClearsTheFormAndEnablesMaleAgain() {
        start();
        MeasurementRecord patient = new MeasurementRecord();
        patient.gynecology = true;
        patient.setName("Ann");
        PatientActivity form = Robolectric.buildActivity(PatientActivity.class,
                new Intent(activity, PatientActivity.class).putExtra("Patient", patient)).setup().get();
        // A gynecology record disables the Male choice until the form is reset.
        assertFalse(form.findViewById(R.id.patient_radiom).isEnabled());
        form.findViewById(R.id.patient_reset).performClick();
        assertEquals("", ((EditText) form.findViewById(R.id.patient_name)).getText().toString());
        assertTrue(form.findViewById(R.id.patient_radiom).isEnabled());
        form.findViewById(R.id.patient_report).performClick();
        // The report button starts ReportActivity.
        assertEquals(ReportActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportPageGetsTheImageAndSavesThePagesImage() throws Exception {
        start();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        WebView page = report.findViewById(R.id.webview);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/report.html", shadowOf(page).getLastLoadedUrl());
        try (java.io.InputStream in = report.getAssets().open("report.html")) {
            // The asset must define the function that the app calls back into.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("loadMTForJSWithJson"));
        }
        // what the page's script does: ask for the image, then send one back
        NativeCall.loadJson("{\"method\":\"loadRawImage\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(page).getLastLoadedUrl();
        // The reply is a javascript: URL that passes a base64 JPEG data URL to
        // loadMTForJSWithJson.
        assertTrue(url.startsWith("javascript:loadMTForJSWithJson('") && url.contains("data:image/jpeg;base64,"));

        String jpeg = ImageBridge.encodeBase64Jpeg(MediaUtil.captureView(activity.imageArea));
        // The saved file is named after this static patient name, which gives Jane.jpg.
        MainActivity.patientName = "Jane";
        NativeCall.loadJson("{\"method\":\"saveImage\",\"data\":\"data:image/jpeg;base64," + jpeg + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file must exist in the public pictures folder and not be empty.
        assertTrue(new File(pictures, "Jane.jpg").length() > 0);
    }

    private SettingActivity settings() {
        click(R.id.button_wifi);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        // The settings request must carry channel 6 and the is5g extra set to true.
        assertEquals(6, request.intent.getIntExtra("channel", 0));
        assertTrue(request.intent.getBooleanExtra("is5g", false));
        // Kept so the test can answer the request after using the screen.
        lastRequest = request;
        return open(SettingActivity.class, request);
    }

    private ShadowActivity.IntentForResult lastRequest;

    @Test
    public void settingsChangeHistoryOverlayAndChannel() {
        start();
        SettingActivity screen = settings();
        screen.findViewById(R.id.setting_add).performClick();
        // Each add or minus press moves maxHistorySize by 100 here: from 100 to 200 and back.
        assertEquals(200, MainActivity.maxHistorySize);
        screen.findViewById(R.id.setting_minus).performClick();
        assertEquals(100, MainActivity.maxHistorySize);

        // the show-information switch hides the overlay labels and is kept for the next start
        ((Switch) screen.findViewById(R.id.setting_switch)).setChecked(false);
        assertFalse(BaseViewer.autoShow);
        assertFalse(PrefsHelper.getPrefs(activity).getBoolean("SHOW_INFORMATION", true));

        // Select without turning the wheel keeps the probe's channel
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.setting_select).performClick();
        answer(lastRequest, screen);
        assertEquals("The probe already uses this channel", ShadowToast.getTextOfLatestToast());

        // another channel: the probe must restart on it
        screen = settings();
        LoopView wheel = screen.findViewById(R.id.setting_wheelview);
        // the selected, centred item is drawn brightest
        Bitmap drawn = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        // A dark background lets the text be found as the brightest pixels.
        drawn.eraseColor(0xff121212);
        wheel.draw(new Canvas(drawn));
        int brightest = 0, row = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Only the low byte, the blue channel, is compared; because the comparison is
                // strictly greater, ties keep the first row found.
                if ((drawn.getPixel(x, y) & 0xff) > brightest) {
                    brightest = drawn.getPixel(x, y) & 0xff;
                    row = y;
                }
            }
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, wheel.getResources().getDisplayMetrics());
        // The brightest row must lie within 0.8 of a 16 sp text size from the middle, which shows
        // the selected item is drawn at the centre.
        assertTrue(Math.abs(row - drawn.getHeight() / 2) < textSize * 0.8f);
        int before = wheel.getSelectedItem();
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        // An upward swipe of 160 px in 20 ms, fast enough to make the wheel fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 40, 0));
        // the wheel flings and snaps on its own timer; it reports once it settles
        idleUntil(() -> wheel.getSelectedItem() != before);
        long settle = System.currentTimeMillis() + 1000;
        // A further second of real time lets the snap finish, so the item read below is the final
        // one.
        idleUntil(() -> System.currentTimeMillis() > settle);
        assertNotEquals(before, wheel.getSelectedItem());
        screen.findViewById(R.id.setting_select).performClick();
        answer(lastRequest, screen);
        assertEquals("Channel changed: restart the probe", ShadowToast.getTextOfLatestToast());
        // After the change, the device info no longer reports channel 6.
        assertNotEquals(6, activity.deviceController.getDeviceInfo().channel);

        stop();
        launch();
        run(0.2);
        // After a restart, the switch's setting is read back from the preferences.
        assertFalse(BaseViewer.autoShow);
        PrefsHelper.getPrefs(activity).edit().putBoolean("SHOW_INFORMATION", true).commit();
        // Both the preference and the static are restored, so later tests show the overlay again.
        BaseViewer.autoShow = true;
    }

    @Test
    public void loweredHistorySizeTakesEffectAtTheNextFrame() {
        start();
        // The history already holds more than 10 frames at this point.
        assertTrue(activity.frames.size() > 10);
        MainActivity.maxHistorySize = 10;
        try {
            run(0.1);
            // Lowering the limit trims the history to exactly 10 with the next frames.
            assertEquals(10, activity.frames.size());
        } finally {
            // maxHistorySize is static, so it is put back even when the assertion fails.
            MainActivity.maxHistorySize = 100;
        }
    }

    @Test
    public void channelWithoutAProbeSaysSo() {
        // Uses launch instead of start, and the settings answer must report that no probe is
        // connected.
        launch();
        run(0.2);
        click(R.id.button_wifi);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SettingActivity screen = open(SettingActivity.class, request);
        screen.findViewById(R.id.setting_select).performClick();
        answer(request, screen);
        assertEquals("No probe connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAndTheBackKey() {
        // Coarse location is granted before start, so the main activity asks for fine location
        // only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, asked.requestCode);
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // A denial shows a toast and opens EasyPermissions' settings dialog holder activity.
        activity.onRequestPermissionsResult(111, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back on the main activity is consumed and does not finish it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // Back steps back in the report page's history, then closes the page
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        WebView page = report.findViewById(R.id.webview);
        // Two history entries mean the page can go back once.
        shadowOf(page).pushEntryToHistory("file:///android_asset/report.html");
        shadowOf(page).pushEntryToHistory("file:///android_asset/report.html#next");
        for (int i = 0; i < 2; i++) {
            assertFalse(report.isFinishing());
            // Each pass sends a full down and up of Back.
            report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        // The first Back calls goBack once; the second, with no earlier entry left, finishes the
        // report.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(report.isFinishing());
    }
}
