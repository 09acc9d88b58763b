package com.valvatix.valvatix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes captured images and videos into the shared media collection.
 */
public class MediaSaver {

    public static Boolean saveImage(Context ctx, Bitmap b, String name){
      // Below API 23, MediaUtil writes the image and true is returned without any check.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        MediaUtil.saveImageFile(ctx, b, name);
        return true;
      }
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      ContentResolver contentResolver = ctx.getApplicationContext().getContentResolver();
      // A null uri means no row was created. A failed write removes the row again; both return
      // false.
      Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        return false;
      } else {
        try (OutputStream out = ctx.getApplicationContext().getContentResolver().openOutputStream(uri)) {
          // save original bitmap
          b.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          contentResolver.delete(uri, null, null);
          return false;
        } catch (IOException e) {
          e.printStackTrace();
          contentResolver.delete(uri, null, null);
          return false;
        }
      }
      return true;
    }

    /**
     * Copies the file at videoPath into the media collection under name, then deletes videoPath.
     * Below API 23 the file is indexed where it is and kept. A failed copy keeps it too, removes
     * the new row and returns false.
     */
    public static Boolean saveVideo(Context ctx, String videoPath, String name){
      File videoFile;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        MediaUtil.scanFile(ctx, videoPath);
        videoFile = new File(videoPath);
      } else { // 6.0 and above
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        ContentResolver contentResolver = ctx.getApplicationContext().getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
          return false;
        } else {
          videoFile = new File(videoPath);
          try (OutputStream out = ctx.getApplicationContext().getContentResolver().openOutputStream(uri);
               InputStream inputStream = new FileInputStream(videoFile)) {
            // Copies in 1 KB chunks until read returns -1.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
              out.write(buf, 0, len);
            }
            out.flush();
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            contentResolver.delete(uri, null, null);
            return false;
          } catch (IOException e) {
            e.printStackTrace();
            contentResolver.delete(uri, null, null);
            return false;
          }
          // The copy is in the collection: callers must not use videoPath afterwards.
          videoFile.delete();
        }
      }
      return true;
    }

}
