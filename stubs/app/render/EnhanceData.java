// Stand-in for the probe SDK (app.render): a B-mode frame of a probe with image controls (enhance,
// dynamic range, harmonic imaging); also the base of the Doppler frames, which carry a B image too.
package app.render;

public class EnhanceData extends ScanData {
    public int enhance;
    public int dynamicRange;
    public boolean harmonic;
    /** Gain (0..255) of the eight TGC bands, nearest first. */
    int[] tgc = new int[8];

    /** Depths (mm) at the middle of the eight TGC bands, marked on the depth scale. */
    public float[] getGain() {
        float depth = imageFrame.depthTable.depths[depthIndex];
        float[] marks = new float[tgc.length];
        for (int i = 0; i < marks.length; i++) marks[i] = depth * (i + 0.5f) / marks.length;
        return marks;
    }
}
