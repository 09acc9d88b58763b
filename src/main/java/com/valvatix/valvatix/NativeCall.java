/*
 * Routes the report page's JSON requests to ImageBridge and builds the JSON reply that ImageBridge
 * passes back to the page. loadJson parses a request and picks an action by its method field.
 * invokeForResult builds the loadRawImage reply from the given base64 JPEG and the current patient
 * held by MainActivity. Malformed JSON is logged and dropped; an unknown method is only logged in
 * loadJson but throws in invokeForResult.
 */
package com.valvatix.valvatix;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The report page's way into the app (assets/report.html, report_cn.html). The page sends a JSON
 * request naming a method; ImageBridge asks here for the JSON the page's loadMTForJSWithJson reads.
 */
public class NativeCall {
    private static final String TAG = "NativeCall";

    /**
     * Runs a request from the page: {"method":"loadRawImage"} sends the current image to the page,
     * {"method":"saveImage","data":"data:image/jpeg;base64,..."} saves the page's image.
     */
    public static void loadJson(String json) {
        try {
            JSONObject request = new JSONObject(json);
            // getString throws JSONException when method is missing, so such a request ends in the
            // catch below and is only logged.
            String method = request.getString("method");
            if (method.equals("loadRawImage")) {
                ImageBridge.getInstance().sendRawImageToWeb();
            } else if (method.equals("saveImage")) {
                ImageBridge.getInstance().saveReceivedImage(request.getString("data"));
            } else {
                Log.w(TAG, "unknown method: " + method);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad request: " + json, e);
        }
    }

    public static void invoke(String method, String[] args) {
        invokeForResult(method, args);
    }

    /**
     * "loadRawImage" with args[0] = base64 JPEG gives
     * {"image":"data:image/jpeg;base64,...","name":"...","id":"..."}.
     */
    public static String invokeForResult(String method, String[] args) {
        if (method.equals("loadRawImage")) {
            // Only args[0] is read, so args must hold at least one element.
            return rawImageJson(args[0]);
        }
        throw new IllegalArgumentException("unknown method: " + method);
    }

    // ImageBridge puts the JSON inside '...' of a javascript: URL, so it must hold no quote,
    // backslash, line break or '%'. The base64 alphabet has none of them; the patient name and id
    // are sent as base64 of their UTF-8 bytes for the same reason (the page decodes them).
    private static String rawImageJson(String base64Jpeg) {
        // A null image gives an empty image field rather than a bare data URL prefix.
        String image = base64Jpeg == null ? "" : "data:image/jpeg;base64," + base64Jpeg;
        String name = MainActivity.patientName;
        String id = MainActivity.instance.currentPatient.getPatientId();
        return "{\"image\":\"" + image + "\",\"name\":\"" + toBase64(name)
                + "\",\"id\":\"" + toBase64(id) + "\"}";
    }

    private static String toBase64(String text) {
        // A null name or id becomes an empty field, which keeps the reply valid JSON.
        if (text == null) {
            return "";
        }
        // NO_WRAP keeps line breaks out of the encoded text.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
