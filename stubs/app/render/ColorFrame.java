// Stand-in for the probe SDK (app.render): a colour Doppler frame. `velocities` holds the signed mean
// velocity (-127..127, toward the probe positive) of each sample of the colour box, line by line.
package app.render;

public class ColorFrame extends EnhanceData {
    public static class ColorMetrics {
        /** The colour box in lines (left, right) and samples (top, bottom). */
        public float left, right, top, bottom;
        public int steer;
        public int gain;
        public float prf;
        /** Doppler transmit frequency, MHz. */
        public float frequency;
        public int wallFilter;
        /** Sample at the middle of the box, marked on the depth scale. */
        public float scaleValue;
    }

    public ColorMetrics metrics = new ColorMetrics();
    /** Which of the probe's colour boxes (0 the default). */
    public int index;
    public byte[] velocities;
    boolean ex;
}
