// Stand-in for the probe SDK (app.render): a PW Doppler frame: the B image with the sample volume,
// and the spectrum sweep (`pw.samples`: lines of 128 velocity bins, oldest first).
package app.render;

public class ScanFrame extends EnhanceData {
    public static class Pw {
        /** First sample of the gate, an index into the probe's doppler.scales. */
        public int scaleIndex;
        public int gain;
        public int steer;
        /** Gate size in samples. */
        public float volume;
        /** Angle correction, degrees. */
        public int angle;
        public byte[] samples;
        /** Line of the sample volume. */
        public int line;
    }

    public Pw pw = new Pw();
}
