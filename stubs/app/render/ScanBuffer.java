// Stand-in for the probe SDK (app.render): probe information for Doppler: the PW gate depths and PRFs
// and the transmit frequencies.
package app.render;

public class ScanBuffer extends ImageFrame {
    public static class Doppler {
        /** Depth (mm) of each sample at the current depth (PW gate positions). */
        public float[] scales;
        /** Pulse repetition frequency (Hz) usable at each depth index. */
        public float[] prfs;
        /** Doppler transmit frequency, MHz. */
        public float frequency;
    }

    public static class Frequencies {
        public float harmonic;
        public float fundamental;
    }

    public Doppler doppler = new Doppler();
    public Frequencies probeFreq = new Frequencies();
}
