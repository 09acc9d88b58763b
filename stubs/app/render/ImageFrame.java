// Stand-in for the probe SDK (app.render): what the connected probe reports about itself and its
// acquisition (name, channel, depth table, capability flags, acoustic output). Filled by SimulatedProbe.
package app.render;

public class ImageFrame {
    public static class ScanMetrics {
        public float mi;
        public float tis;
    }

    /** Depths (mm) the probe can image, and the sample rate that gives each depth. */
    public static class DepthTable {
        public int[] depths;
        public int samples;

        /** Samples per second: the depth spans `samples` samples at 1560 m/s, there and back. */
        public float getSampleRate(int depthIndex) {
            return samples * 1560f * 1000f / 2f / depths[depthIndex];
        }
    }

    /** Receives the SDK's events (the probe's messages). */
    public interface EventListener {
        void onEvent(String message);
    }

    static EventListener eventListener;

    public String name;
    public int channel;
    public DepthTable depthTable = new DepthTable();
    boolean limit, pack, warning, error, shown, cardiac, linear, wifi5g;
    /** Scan geometry: sector angle (degrees) and apex radius (mm) of a convex probe, width (mm) of a linear one. */
    float sectorAngle = 60, apexRadius = 20, aperture = 40;
    /** Transmit power in percent, which scales the acoustic output indexes. */
    int power = 100;

    public static void setListener(EventListener listener) {
        eventListener = listener;
    }

    static void report(String message) {
        if (eventListener != null) eventListener.onEvent(message);
    }

    public String getModelName() {
        return name;
    }

    /** The probe offers focus, dynamic range, harmonic and enhance (its B frames are EnhanceData). */
    public boolean hasLimit() {
        return limit;
    }

    /** The probe has a second transducer pack. */
    public boolean hasPack() {
        return pack;
    }

    /** The probe offers Color, PDI and PW. */
    public boolean hasWarning() {
        return warning;
    }

    public boolean hasError() {
        return error;
    }

    /** The probe's image is shown upside down (the probe is held reversed). */
    public boolean isShown() {
        return shown;
    }

    /** The probe's Wi-Fi also offers the 5 GHz channels. */
    public boolean is5g() {
        return wifi5g;
    }

    public boolean isCardiacSupported() {
        return cardiac;
    }

    /** Linear probe: rectangular image and colour box, rather than a sector. */
    public boolean isDual() {
        return linear;
    }

    /**
     * Mechanical and thermal index for a mode (0 B, 2 Color, 3 PDI, 4 PW). Harmonic imaging
     * transmits at half the frequency, which raises MI by sqrt(2).
     */
    public ScanMetrics getMetrics(int mode, boolean harmonic) {
        ScanMetrics m = new ScanMetrics();
        float[] mi = {0.7f, 0.7f, 0.9f, 0.9f, 1.1f};
        float[] tis = {0.1f, 0.1f, 0.4f, 0.4f, 0.8f};
        float p = power / 100f;
        m.mi = Math.round(mi[mode] * p * (harmonic ? 1.41f : 1f) * 10) / 10f;
        m.tis = Math.round(tis[mode] * p * 10) / 10f;
        return m;
    }

    /** As above, for the colour box given by its index: a box deeper in the image lowers TIS. */
    public ScanMetrics getMetrics(int mode, int index) {
        ScanMetrics m = getMetrics(mode, false);
        m.tis = Math.round(m.tis * 10 / (1 + index)) / 10f;
        return m;
    }

    /** Hands the frame's acquisition buffer back to the probe; the simulated probe keeps none. */
    public void release() {
    }
}
