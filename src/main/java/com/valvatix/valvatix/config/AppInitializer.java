package com.valvatix.valvatix.config;

import android.content.Context;
import android.util.Log;

import app.render.ImageFrame;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The examinations of each probe model, read from assets/examinations.json: for a model its exam
 * names (string resource names), its default exam and each exam's preset. A model matches the
 * longest key its name starts with ("SX-1C 2417" is "SX-1C").
 */
public class AppInitializer {
    private static AppInitializer instance;
    private final JSONObject models;
    /** The exam last applied to each model. */
    private final Map<String, String> lastTypes = new HashMap<>();

    private AppInitializer(JSONObject models) {
        this.models = models;
    }

    public static synchronized void initialize(Context context) {
        try (InputStream in = context.getAssets().open("examinations.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            instance = new AppInitializer(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("examinations.json", e);
        }
    }

    public static AppInitializer getInstance(Context context) {
        return instance;
    }

    private JSONObject model(String name) {
        String best = null;
        for (Iterator<String> keys = models.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (name.startsWith(key) && (best == null || key.length() > best.length())) best = key;
        }
        return best == null ? null : models.optJSONObject(best);
    }

    /** The exam names of a model, or null for a model without examinations. */
    public List<String> getExaminations(String modelName) {
        JSONObject model = model(modelName);
        if (model == null) return null;
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = model.optJSONObject("examinations").keys(); keys.hasNext(); ) names.add(keys.next());
        return names;
    }

    public String getDefaultExamination(String modelName) {
        JSONObject model = model(modelName);
        return model == null ? null : model.optString("default", null);
    }

    /** The exam last applied to the probe, or its default. */
    public String getExamType(String probeName) {
        String type = lastTypes.get(probeName);
        return type != null ? type : getDefaultExamination(probeName);
    }

    /** The preset of an exam: "gain", "depth" (mm), "dynamicRange", "harmonic", "probeType". */
    public JSONObject getExamConfig(String probeName, String examType) {
        return model(probeName).optJSONObject("examinations").optJSONObject(examType);
    }

    /** The preset to apply to the session; the exam becomes the probe's current one. */
    public JSONObject getExaminationSetting(String modelName, String exam) {
        lastTypes.put(modelName, exam);
        return getExamConfig(modelName, exam);
    }

    /** Logs the probe SDK's messages. */
    public static class SdkEventListener implements ImageFrame.EventListener {
        @Override
        public void onEvent(String message) {
            Log.i("ProbeSdk", message);
        }
    }
}
