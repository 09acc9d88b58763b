// Stand-in for the probe SDK (app.render): holds the PW frame on display (live or reviewed) until it
// is frozen; a new run (PwController.reset) lets it follow the live frames again.
package app.render;

public class PwAnalyzer {
    private static final PwAnalyzer instance = new PwAnalyzer();
    private boolean frozen;
    ScanData current;

    public static PwAnalyzer getInstance() {
        return instance;
    }

    public void process(ScanFrame frame) {
        hold(frame);
    }

    public void processEx(ProbeFrame frame) {
        hold(frame);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    private void hold(ScanData frame) {
        if (!frozen) current = frame;
    }
}
