/*
 * Drives the DICOM popup end to end against real dcmtk processes on loopback. Each test starts
 * storescp or wlmscpfs on a free port through serve, fills the popup's fields, clicks its buttons,
 * and reads the answer from the result popup or a toast once the network thread is done. The
 * server process is kept in a field so that stopServer ends it even when an assertion fails; a
 * test that stops it itself sets the field to null. The dcmtk tools storescp, wlmscpfs, dump2dcm
 * and dcmdump are started by bare name and must be on the PATH.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The DICOM popup against Debian's dcmtk on 127.0.0.1: storescp as the PACS, wlmscpfs as the
 * worklist server; stored files, their filter and upload, ping, the worklist and its detail.
 */
public class DicomTest extends AppTest {
    private Process server;
    private View dcm;

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Binding port 0 lets the OS pick an unused port, which is released for the dcmtk server to
     * bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a dcmtk server and waits until it takes connections. */
    private Process serve(int port, File log, String... command) throws Exception {
        // Output goes to a log file, so the process never blocks on a pipe that nobody reads.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 100 times, 50 ms apart (about 5 s), until a TCP connect succeeds; the probe
        // connection is closed at once.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(command[0] + " did not start");
    }

    private void openPopup() {
        click(R.id.img_dcm);
        dcm = popup().getContentView();
    }

    private void type(int id, String text) {
        ((EditText) dcm.findViewById(id)).setText(text);
    }

    /** Waits for the network thread's answer: the result popup that replaces the spinner. */
    private String result() {
        // Waiting for this view, and not just for any popup, skips the spinner popup that is shown
        // first.
        idleUntil(() -> popup() != null && popup().getContentView().findViewById(R.id.upload_success_tx) != null);
        return ((TextView) popup().getContentView().findViewById(R.id.upload_success_tx)).getText().toString();
    }

    private ListView list(int id) {
        return dcm.findViewById(id);
    }

    @Test
    public void storedFilesAreFilteredAndUploadedToThePacs() throws Exception {
        start();
        // Freezing gives stored frames to save; each save then writes one DICOM file for the
        // patient set just before it.
        click(R.id.button_frezz);
        activity.currentPatient.setName("DOE^JANE");
        activity.currentPatient.setPatientId("P1");
        click(R.id.button_save_image);
        activity.currentPatient.setName("ROE^RICHARD");
        activity.currentPatient.setPatientId("P2");
        click(R.id.button_save_image);

        openPopup();
        // The two saves give two files; typing P2 in the patient field narrows the list to P2's
        // file, and clearing the field shows both again.
        assertEquals(2, list(R.id.dcm_file_list).getCount());
        type(R.id.patient_edit, "P2");
        assertEquals(1, list(R.id.dcm_file_list).getCount());
        type(R.id.patient_edit, "");

        int port = freePort();
        Path received = Files.createTempDirectory("pacs");
        // -od sets storescp's output directory, so the received files can be counted there.
        server = serve(port, new File("target/storescp.log"), "storescp", "-od", received.toString(), String.valueOf(port));
        type(R.id.dcm_ae_title, "STORESCP");
        type(R.id.dcm_ip, "127.0.0.1");
        type(R.id.dcm_port, String.valueOf(port));
        dcm.findViewById(R.id.upload_button).performClick();
        // No row is checked yet, so the upload is refused with this message.
        assertEquals("No file selected", result());
        run(2.5);
        // performItemClick toggles each row's selection, selecting both files.
        for (int i = 0; i < 2; i++) shadowOf(list(R.id.dcm_file_list)).performItemClick(i);
        dcm.findViewById(R.id.upload_button).performClick();
        assertEquals("Uploaded: 2 Failed: 0", result());
        assertEquals(2, received.toFile().list().length);
        Process dump = new ProcessBuilder("dcmdump", received.toFile().listFiles()[0].getPath()).redirectErrorStream(true).start();
        // dcmdump shows that the patient name element (0010,0010) is present in a received file.
        assertTrue(new String(dump.getInputStream().readAllBytes()).contains("(0010,0010) PN ["));

        // With the PACS stopped, both files must be counted as failed; the field is set to null so
        // stopServer does not wait for this process again.
        server.destroy();
        server.waitFor();
        server = null;
        run(2.5); // the result popup closes
        // The test expects both rows to be unselected after the previous upload, so each one is
        // toggled on again.
        for (int i = 0; i < 2; i++) shadowOf(list(R.id.dcm_file_list)).performItemClick(i);
        dcm.findViewById(R.id.upload_button).performClick();
        assertEquals("Uploaded: 0 Failed: 2", result());
    }

    @Test
    public void pingReportsTheServerOrItsFailure() throws Exception {
        start();
        openPopup();
        type(R.id.dcm_ip, "127.0.0.1");
        dcm.findViewById(R.id.ping_button).performClick();
        assertTrue(result().contains("packets transmitted"));
        // A successful ping also stores the host under DICOM_HOST_KEY in the settings store.
        assertEquals("127.0.0.1", app.render.SettingsStore.getInstance(null).getString(com.valvatix.valvatix.dicom.DicomFileScanner.DICOM_HOST_KEY, ""));

        run(2.5);
        // The .invalid top-level domain is reserved and never resolves, so this ping fails without
        // any network access.
        type(R.id.dcm_ip, "no-such-host.invalid");
        dcm.findViewById(R.id.ping_button).performClick();
        assertEquals("No reply from no-such-host.invalid", result());
    }

    @Test
    public void worklistEntriesAreListedFilteredAndUsedForThePatient() throws Exception {
        // wlmscpfs -dfp serves one directory per AE title, here WORKLIST, which holds a lockfile;
        // each .wl entry is built by dump2dcm from a text dump resource.
        Path db = Files.createTempDirectory("worklist");
        Path ae = Files.createDirectories(db.resolve("WORKLIST"));
        Files.createFile(ae.resolve("lockfile"));
        for (String name : new String[]{"vivaldi", "bach"}) {
            Path dump = Files.createTempFile(name, ".dump");
            Files.copy(getClass().getResourceAsStream("/worklist/" + name + ".dump"), dump, StandardCopyOption.REPLACE_EXISTING);
            // dump2dcm must exit with 0; otherwise the server would start without that entry.
            assertEquals(0, new ProcessBuilder("dump2dcm", dump.toString(), ae.resolve(name + ".wl").toString()).start().waitFor());
        }
        int port = freePort();
        server = serve(port, new File("target/wlmscpfs.log"), "wlmscpfs", "-dfp", db.toString(), String.valueOf(port));

        start();
        openPopup();
        // Switches the popup to its worklist section.
        dcm.findViewById(R.id.select_worklist).performClick();
        // a called AE title the server does not know: the error comes back as a toast
        type(R.id.mwl_ae_title, "NOBODY");
        type(R.id.mwl_ip, "127.0.0.1");
        type(R.id.mwl_port, String.valueOf(port));
        dcm.findViewById(R.id.worklist_button).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text doubles as the failure message, so a failed assertion shows what came
        // back.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not recognized"));
        type(R.id.mwl_ae_title, "WORKLIST");
        type(R.id.mwl_ip, "127.0.0.1");
        type(R.id.mwl_port, String.valueOf(port));
        // Empty date, ID, name and comment filters give a query that both worklist entries match.
        type(R.id.date_edit, "");
        type(R.id.end_date_edit, "");
        type(R.id.patient_edit, "");
        type(R.id.name_edit, "");
        type(R.id.comment_field, "");
        ListView worklist = list(R.id.work_list);
        dcm.findViewById(R.id.worklist_button).performClick();
        // Polls until the network thread has filled the list with both entries.
        waitFor(worklist, 2);
        // A name filter of BACH leaves only the bach entry.
        type(R.id.name_edit, "BACH");
        dcm.findViewById(R.id.worklist_button).performClick();
        waitFor(worklist, 1);

        // Clicking an entry opens a detail popup with one label/value row per attribute; the row
        // at index 1 holds the patient name.
        shadowOf(worklist).performItemClick(0);
        View detail = popup().getContentView();
        LinearLayout rows = detail.findViewById(R.id.item_lay);
        assertEquals("PatientName", ((TextView) rows.getChildAt(1).findViewById(R.id.tx1)).getText().toString());
        assertEquals("BACH^JOHANN", ((TextView) rows.getChildAt(1).findViewById(R.id.tx2)).getText().toString());
        // Use copies the entry into currentPatient and starts the patient form for a result, with
        // the record as its Patient extra.
        detail.findViewById(R.id.work_list_item_view_use).performClick();
        assertEquals("JB1685", activity.currentPatient.getPatientId());
        assertEquals(1, activity.currentPatient.getSex());
        ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("BACH^JOHANN", ((MeasurementRecord) form.intent.getSerializableExtra("Patient")).getName());
    }

    private void waitFor(ListView list, int count) {
        // Asserting after idleUntil turns a timed-out wait into a clear count mismatch.
        idleUntil(() -> list.getCount() == count);
        assertEquals(count, list.getCount());
    }
}
