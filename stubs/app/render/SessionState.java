// Stand-in for the probe SDK (app.render): the imaging session of the connected probe: its
// parameters, which the next frames follow, and its run/freeze state.
package app.render;

import org.json.JSONObject;

public class SessionState {
    /** Imaging modes, as getColorIndex reports them. */
    public static final int MODE_B = 0, MODE_BM = 1, MODE_COLOR = 5, MODE_PDI = 6, MODE_PW = 7;

    public ImageFrame frame;
    public SimulatedProbe probe;

    boolean frozen;
    int mode = MODE_B;
    int gain = 60;
    int depthIndex;
    int focus = 1;
    int dynamicRange = 60;
    boolean harmonic;
    int enhance = 1;
    int[] tgc = {128, 128, 128, 128, 128, 128, 128, 128};
    int steer;
    int colorGain = 50;
    int wallFilter = 1;
    int prfIndex = 2;
    int angle;
    /** Colour box: first and last line, first sample and length in samples. */
    int boxStartLine, boxEndLine, boxStartSample, boxLength;
    /** PW sample volume: line, first sample and size in samples. */
    int gateLine, gateSample, gateSize = 8;
    /** Line traced by B/M. */
    int selectedIndex;
    int plane;

    /** Steps through the gain in dB, the depths of the probe and the settings of each control. */
    public static final int GAIN_MAX = 100, FOCUS_COUNT = 4, ENHANCE_MAX = 3, STEER_MAX = 7;
    public static final int[] DYNAMIC_RANGES = {40, 50, 60, 70, 80, 90};
    public static final int[] PRFS = {1000, 2000, 3000, 4000, 5000, 6000};
    public static final int[] WALL_FILTERS = {50, 100, 200, 400};

    SessionState(SimulatedProbe probe, ImageFrame frame) {
        this.probe = probe;
        this.frame = frame;
        int lines = SimulatedProbe.LINES, samples = SimulatedProbe.SAMPLES;
        depthIndex = frame.depthTable.depths.length / 2;
        boxStartLine = lines * 3 / 8;
        boxEndLine = lines * 5 / 8;
        boxStartSample = samples / 4;
        boxLength = samples / 3;
        gateLine = lines / 2;
        gateSample = samples * 3 / 8;
        selectedIndex = lines / 2;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /** Freezes (no more frames) or runs the probe; the listener hears onRunStateChanged. */
    public void setFrozen(boolean frozen) {
        if (this.frozen == frozen) return;
        this.frozen = frozen;
        probe.runStateChanged();
    }

    public boolean isScanning() {
        return probe.isConnected() && !frozen;
    }

    public boolean isActive() {
        return isScanning();
    }

    /** The imaging mode: MODE_B, MODE_BM, MODE_COLOR, MODE_PDI or MODE_PW. */
    public int getColorIndex() {
        return mode;
    }

    public void setColorIndex(int mode) {
        this.mode = mode;
        probe.sweep.clear();
        probe.mSweep.clear();
    }

    public void setChannel(int channel) {
        frame.channel = channel;
        ImageFrame.report("channel " + channel + ": restart the probe to use it");
    }

    /** Applies an examination preset: optional "gain", "depth" (mm), "dynamicRange", "harmonic". */
    public void setExamination(JSONObject preset) {
        gain = preset.optInt("gain", gain);
        int depth = preset.optInt("depth", frame.depthTable.depths[depthIndex]);
        int[] depths = frame.depthTable.depths;
        for (int i = 0; i < depths.length; i++) {
            if (Math.abs(depths[i] - depth) < Math.abs(depths[depthIndex] - depth)) depthIndex = i;
        }
        setDepthIndex(depthIndex);
        dynamicRange = preset.optInt("dynamicRange", dynamicRange);
        harmonic = preset.optBoolean("harmonic", harmonic);
    }

    /** Vertical swipes step the depth. */
    public void previous() {
        setDepthIndex(depthIndex - 1);
    }

    public void next() {
        setDepthIndex(depthIndex + 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int line) {
        selectedIndex = Math.max(0, Math.min(SimulatedProbe.LINES - 1, line));
        probe.mSweep.clear();
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(GAIN_MAX, gain));
    }

    public int getDepthIndex() {
        return depthIndex;
    }

    public void setDepthIndex(int index) {
        depthIndex = Math.max(0, Math.min(frame.depthTable.depths.length - 1, index));
        float[] scales = new float[frame.depthTable.samples];
        for (int i = 0; i < scales.length; i++) scales[i] = i * frame.depthTable.depths[depthIndex] / (float) scales.length;
        ((ScanBuffer) frame).doppler.scales = scales;
        probe.sweep.clear();
    }

    public int getFocus() {
        return focus;
    }

    /** Focus zone 0 (shallow) .. FOCUS_COUNT-1 (deep). */
    public void setFocus(int focus) {
        this.focus = (focus % FOCUS_COUNT + FOCUS_COUNT) % FOCUS_COUNT;
    }

    public int getDynamicRange() {
        return dynamicRange;
    }

    public void setDynamicRange(int dynamicRange) {
        this.dynamicRange = dynamicRange;
    }

    public boolean isHarmonic() {
        return harmonic;
    }

    public void setHarmonic(boolean harmonic) {
        this.harmonic = harmonic;
    }

    public int getEnhance() {
        return enhance;
    }

    public void setEnhance(int enhance) {
        this.enhance = (enhance % (ENHANCE_MAX + 1) + ENHANCE_MAX + 1) % (ENHANCE_MAX + 1);
    }

    public int getSteer() {
        return steer;
    }

    public void setSteer(int steer) {
        this.steer = Math.max(-STEER_MAX, Math.min(STEER_MAX, steer));
    }

    public int getColorGain() {
        return colorGain;
    }

    public void setColorGain(int colorGain) {
        this.colorGain = Math.max(0, Math.min(100, colorGain));
    }

    public int getWallFilter() {
        return wallFilter;
    }

    public void setWallFilter(int index) {
        wallFilter = (index % WALL_FILTERS.length + WALL_FILTERS.length) % WALL_FILTERS.length;
    }

    public int getPrfIndex() {
        return prfIndex;
    }

    public void setPrfIndex(int index) {
        prfIndex = (index % PRFS.length + PRFS.length) % PRFS.length;
        probe.sweep.clear();
    }

    public int getAngle() {
        return angle;
    }

    /** Angle correction of PW, -60..60 degrees. */
    public void setAngle(int angle) {
        this.angle = Math.max(-60, Math.min(60, angle));
    }

    public int getGateSize() {
        return gateSize;
    }

    public void setGateSize(int samples) {
        gateSize = Math.max(2, Math.min(SimulatedProbe.SAMPLES / 8, samples));
    }
}
