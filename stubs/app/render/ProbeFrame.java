// Stand-in for the probe SDK (app.render): a PW Doppler frame of the newer (Ex) probes: the B image
// with the sample volume, and the spectrum sweep (`pw.spectrum`: lines of 128 velocity bins).
package app.render;

public class ProbeFrame extends EnhanceData {
    public static class Pw {
        /** First sample of the gate, an index into the probe's doppler.scales. */
        public int scaleIndex;
        public int gain;
        public int steer;
        /** Gate size in samples. */
        public float gateSize;
        public int angle;
        /** Pulse repetition frequency, Hz. */
        public float prf;
        /** Doppler transmit frequency, MHz. */
        public float frequency;
        public byte[] spectrum;
        /** Spectrum lines per second. */
        public float lineRate;
        /** Line of the sample volume. */
        public int line;
    }

    public Pw pw = new Pw();
}
