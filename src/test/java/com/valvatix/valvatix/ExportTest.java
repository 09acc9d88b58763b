/*
 * Tests cine review, video export and image capture after freezing the live stream. Swipes and
 * play move through the stored frames, as shown in the count label; save video writes an MP4 to
 * the gallery, which is checked by demuxing and decoding it with JCodec; save image writes a
 * gallery JPEG and a DICOM file, which is checked with dcmdump. newest reads back the most recent
 * MediaStore item of a collection for these checks.
 */
package com.valvatix.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cine review, video export and image capture. */
public class ExportTest extends AppTest {

    private String count() {
        return ((TextView) activity.findViewById(R.id.enhance_count_label)).getText().toString();
    }

    /** The newest item of a gallery collection: its name and its bytes. */
    static Object[] newest(Uri collection) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Sorting by _ID in descending order puts the latest insert first; the result is {display
        // name, bytes}, which callers cast back.
        try (Cursor c = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, MediaStore.MediaColumns._ID + " DESC")) {
            c.moveToFirst();
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(collection, c.getLong(0)))) {
                return new Object[]{c.getString(1), in.readAllBytes()};
            }
        }
    }

    private void exportVideo() throws InterruptedException {
        click(R.id.button_save_video);
        // Polls because the export finishes asynchronously and isExporting only drops back to
        // false at the end.
        idleUntil(() -> !activity.isExporting);
    }

    private static int mp4Frames(byte[] mp4) throws Exception {
        // Reads the frame count from the MP4 track metadata without decoding any frame.
        return MP4Demuxer.createMP4Demuxer(new ByteBufferSeekableByteChannel(ByteBuffer.wrap(mp4), mp4.length))
                .getVideoTrack().getMeta().getTotalFrames();
    }

    @Test
    public void frozenSwipesAndPlayShowTheStoredFrames() {
        start();
        click(R.id.button_frezz);
        run(0.2);
        int n = activity.frames.size();
        // Once frozen, the label shows position/total and starts at the last frame, for example
        // 40/40.
        assertEquals(n + "/" + n, count());
        View root = EnhanceViewer.getInstance().getRootView();
        for (int i = 0; i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            // Each right-to-left swipe from x 600 to x 200 steps back one frame, so three swipes
            // give (n-3)/n.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 300, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals((n - 3) + "/" + n, count());

        click(R.id.button_play);
        run(0.45);
        // run(0.45) is five 100 ms steps and the label reads 5, one frame per step from the start.
        assertEquals("5/" + n, count());
        // n/10 seconds is n more steps, enough to reach the last frame, where playback stays at
        // n/n.
        run(n / 10.0);
        assertEquals(n + "/" + n, count());
    }

    @Test
    public void saveVideoPutsAnMp4OfTheStoredFramesInTheGallery() throws Exception {
        start();
        click(R.id.button_frezz);
        int n = activity.frames.size();
        exportVideo();
        assertEquals("Video saved to the gallery", ShadowToast.getTextOfLatestToast());
        Object[] video = newest(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertTrue(((String) video[0]).endsWith(".mp4"));
        // The MP4 holds exactly one frame per stored frame.
        assertEquals(n, mp4Frames((byte[]) video[1]));
        // the frames show the images: the luma of the first frame spans dark and bright
        byte[] mp4 = (byte[]) video[1];
        byte[] luma = FrameGrab.createFrameGrab(new ByteBufferSeekableByteChannel(ByteBuffer.wrap(mp4), mp4.length))
                .getNativeFrame().getPlaneData(0);
        // Java bytes are signed (-128..127), so the spread is taken over signed values; a spread
        // above 150 needs both dark and bright pixels.
        int min = 255, max = -255;
        for (byte b : luma) {
            min = Math.min(min, b);
            max = Math.max(max, b);
        }
        assertTrue(max - min > 150);
        // After the export the main view is enabled again and the copy overlay is hidden.
        assertTrue(activity.mainView.isEnabled());
        assertEquals(View.INVISIBLE, activity.copyView.getVisibility());

        // a recording that can't be copied is not reported saved and leaves no gallery item
        File missing = new File(activity.getCacheDir(), "missing.mp4");
        // saveVideo returns false for a source file that does not exist, and the newest gallery
        // video is still the one exported above.
        assertFalse(MediaSaver.saveVideo(activity, missing.getPath(), "missing.mp4"));
        assertEquals(video[0], newest(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)[0]);
    }

    @Test
    public void saveVideoOfASingleFrame() throws Exception {
        start();
        click(R.id.button_frezz);
        // Freeze, resume, then freeze again at once with no looper time between, which leaves one
        // stored frame.
        click(R.id.button_frezz);
        click(R.id.button_frezz);
        assertEquals(1, activity.frames.size());
        exportVideo();
        assertEquals(1, mp4Frames((byte[]) newest(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)[1]));
    }

    @Test
    public void saveImageWritesAJpegAndADicomFileOfThePatient() throws Exception {
        start();
        click(R.id.button_frezz);
        activity.currentPatient.setName("DOE^JANE");
        activity.currentPatient.setPatientId("P123");
        activity.currentPatient.setReferringPhysician("W/HO");
        click(R.id.button_save_image);
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
        Object[] jpeg = newest(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The name joins a 14-digit timestamp, the patient ID, the name and the referring
        // physician with underscores, and the '/' of W/HO becomes '_'.
        assertTrue(((String) jpeg[0]).matches("\\d{14}_P123_DOE\\^JANE_W_HO\\.jpg"));
        Bitmap image = BitmapFactory.decodeByteArray((byte[]) jpeg[1], 0, ((byte[]) jpeg[1]).length);
        // The JPEG has the width of the image area.
        assertEquals(activity.imageArea.getWidth(), image.getWidth());

        File[] files = new File(activity.getExternalFilesDir(null), "dcm").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}_P123_DOE\\^JANE_W_HO\\.dcm"));
        Process dump = new ProcessBuilder("dcmdump", files[0].getPath()).redirectErrorStream(true).start();
        String out = new String(dump.getInputStream().readAllBytes());
        // The DICOM file carries the patient name and ID that were set before saving.
        assertTrue(out, out.contains("(0010,0010) PN [DOE^JANE]"));
        assertTrue(out, out.contains("(0010,0020) LO [P123]"));
    }
}
