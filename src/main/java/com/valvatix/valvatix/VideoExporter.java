package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.util.concurrent.FutureTask;

/**
 * Encodes the stored frames into an MP4 (H.264, jcodec) on a background thread. Each frame is drawn
 * by the callback on the main thread; the callback gets the MP4's path when the file is complete,
 * or null when encoding failed or no frame was drawn.
 */
public class VideoExporter {

    private static VideoExporter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainActivity.VideoFrameRenderer callback;

    public static synchronized VideoExporter getInstance() {
        if (instance == null)
            instance = new VideoExporter();
        return instance;
    }

    public void setCallback(MainActivity.VideoFrameRenderer callback) {
        this.callback = callback;
    }

    /** width and height are multiples of 16 (whole H.264 macroblocks). */
    public void start(Context ctx, final int frameCount, final int width, final int height, final int fps) {
        final MainActivity.VideoFrameRenderer renderer = callback;
        File dir = ctx.getExternalFilesDir("video");
        if (dir == null)
            dir = ctx.getCacheDir();
        dir.mkdirs();
        final File file = new File(dir, System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(file, fps);
                    int encoded = 0;
                    for (int i = 0; i < frameCount; i++) {
                        Bitmap bitmap = renderOnMainThread(renderer, i, width, height);
                        if (bitmap == null)
                            continue;
                        // every frame of the stream must have the same size
                        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        encoder.encodeImage(bitmap);
                        encoded++;
                    }
                    encoder.finish();
                    // an MP4 without a single frame is no video
                    if (encoded > 0)
                        path = file.getAbsolutePath();
                    else
                        file.delete();
                } catch (Exception e) {
                    Log.e("VideoExporter", "encoding " + file + " failed", e);
                    file.delete();
                }
                final String videoPath = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onVideoComplete(videoPath);
                    }
                });
            }
        }, "VideoExporter").start();
    }

    /** Runs renderFrame on the main thread (it draws views) and waits for its bitmap. */
    private Bitmap renderOnMainThread(final MainActivity.VideoFrameRenderer renderer, final int index,
                                      final int width, final int height) throws Exception {
        FutureTask<Bitmap> task = new FutureTask<>(() -> renderer.renderFrame(index, width, height));
        mainHandler.post(task);
        return task.get();
    }
}
