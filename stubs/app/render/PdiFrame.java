// Stand-in for the probe SDK (app.render): a power Doppler (PDI) frame. `powers` holds the Doppler power
// (0..255) of each sample of the colour box, line by line.
package app.render;

public class PdiFrame extends EnhanceData {
    public static class PdiMetrics extends ColorFrame.ColorMetrics {
    }

    public PdiMetrics metrics = new PdiMetrics();
    public int index;
    public byte[] powers;
    boolean ex;
}
