/*
 * Moves images between the native image area and the report WebView as base64 JPEG, and saves
 * images coming back from the page. All state is static. The WebView and the report Context must
 * be set before sendRawImageToWeb or saveReceivedImage runs, and that Context must be an Activity
 * because both methods cast it to one.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static bridge between the image view and a WebView. setReportActivity and setWebView must be called
 * before the instance methods are used.
 */
public class ImageBridge {
    private static WebView webView;
    private static ImageBridge instance = null;
    private static Context reportActivity;

    private ImageBridge() {}

    public static Bitmap decodeBase64Image(String imgString){
        // Everything up to and including "base64," (seven characters) is dropped, which strips a
        // data URL prefix before decoding. BitmapFactory returns null if the bytes are not an
        // image.
        String pureBase64Encoded = imgString.substring(imgString.indexOf("base64,") + 7);
        Bitmap bmp = null;
        byte[] decodedBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT);
        bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        return bmp;
    }

    public static String encodeBase64Jpeg(Bitmap bitmap){
        String img = null;
        if(null != bitmap){
          ByteArrayOutputStream baos = null;
          try {
            baos = new ByteArrayOutputStream();
            // The image is compressed at quality 100. NO_WRAP below keeps the base64 text on one
            // line so it can sit inside a JavaScript string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            baos.flush();
            baos.close();
            byte[] bytes = baos.toByteArray();
            img = Base64.encodeToString(bytes, Base64.NO_WRAP);
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            try {
              if(baos != null){
                baos.flush();
                baos.close();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // The result is null for a null bitmap or when the write fails.
        return img;
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ImageBridge getInstance(){
	    if(instance == null){
          instance = new ImageBridge();
        }
        return instance;
    }

    public static void setReportActivity(Context ctx){
        reportActivity = ctx;
    }

    public static void setWebView(WebView wv){
        webView = wv;
    }

    public void sendRawImageToWeb(){
        Bitmap b = MediaUtil.captureView(MainActivity.instance.imageArea);
        String base64Jpeg = encodeBase64Jpeg(b);
        String[] args = {base64Jpeg};

        NativeCall.invoke("loadRawImage", args);
        // The JSON result is placed inside single quotes in a javascript: URL. The load is posted
        // to the UI thread because WebView calls must run there.
        String jsonStr = NativeCall.invokeForResult("loadRawImage", args);

        ((Activity)reportActivity).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            webView.loadUrl("javascript:loadMTForJSWithJson('" + jsonStr + "')");
          }
        });
    }

    public void saveReceivedImage(String content) {
      Bitmap b = decodeBase64Image(content);
      MediaUtil.saveImageFile(reportActivity, b, MainActivity.patientName);
      ((Activity)reportActivity).finish();
      Toast.makeText(MainActivity.instance, R.string.success_complete, Toast.LENGTH_LONG).show();
    }
}
