/*
 * Renders a view into a bitmap and saves bitmaps as JPEG pictures. saveImageFile builds the name,
 * writes through writeJpeg to the public Pictures folder and then to the app's own, and on success
 * passes the path to scanFile so the picture is indexed.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * View capture and image files in the shared Pictures folder.
 */
public class MediaUtil {

    /** Draws the view, at its laid-out size, into a new ARGB_8888 bitmap. */
    public static Bitmap captureView(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes b as JPEG to the public Pictures folder (the app's own Pictures folder when the public
     * one cannot be written) and hands it to the media scanner. A null name becomes a timestamp;
     * ".jpg" is appended unless the name already ends with it. The name goes through toFileName.
     */
    public static void saveImageFile(Context ctx, Bitmap b, String name) {
        if (name == null)
            name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Sanitising comes before the extension test: "a/b:c" becomes "a_b_c.jpg", and a name
        // ending in ".JPEG" is kept because the test ignores case.
        name = toFileName(name);
        String lower = name.toLowerCase();
        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg"))
            name = name + ".jpg";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        if (!writeJpeg(b, file)) {
            file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
            // When both writes fail nothing is scanned, and the caller gets no signal.
            if (!writeJpeg(b, file))
                return;
        }
        scanFile(ctx, file.getAbsolutePath());
    }

    /** name with each character that no file name takes replaced by "_": the file stays in its folder. */
    public static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Asks the media scanner to index the file at path. */
    public static void scanFile(Context ctx, String path) {
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
    }

    private static boolean writeJpeg(Bitmap b, File file) {
        File dir = file.getParentFile();
        // The folder is created first because FileOutputStream does not create missing parents.
        if (dir != null && !dir.isDirectory())
            dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when the bitmap cannot be encoded, which also sends
            // saveImageFile to the fallback folder.
            return b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.w("MediaUtil", "cannot write " + file, e);
            return false;
        }
    }
}
