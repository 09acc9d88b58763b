// Stand-in for the probe SDK (app.render): keeps the PW frame on display and its spectral peak
// (the maximum velocity bin of the newest line), until frozen.
package app.render;

public class PwAnalyzer {
    private static final PwAnalyzer instance = new PwAnalyzer();
    private boolean frozen;
    ScanData current;
    /** Highest bin above the noise in the newest spectrum line, -1 when none. */
    int peakBin = -1;

    public static PwAnalyzer getInstance() {
        return instance;
    }

    public void process(ScanFrame frame) {
        analyze(frame, frame.pw.samples);
    }

    public void processEx(ProbeFrame frame) {
        analyze(frame, frame.pw.spectrum);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    private void analyze(ScanData frame, byte[] spectrum) {
        if (frozen) return;
        current = frame;
        peakBin = -1;
        int last = spectrum.length - 128;
        for (int b = 0; last >= 0 && b < 128; b++) {
            if ((spectrum[last + b] & 0xff) > 64) peakBin = b;
        }
    }
}
