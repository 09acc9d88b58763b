// Stand-in for the probe SDK (app.render): controls the M-mode sweep of the probe.
package app.render;

public class RecordController {
    private static final RecordController instance = new RecordController();

    public static RecordController getInstance() {
        return instance;
    }

    /** Starts a new M-mode sweep (a run starts): the old trace is dropped. */
    public void reset() {
        SimulatedProbe probe = ProbeRegistry.getInstance(null).probe;
        if (probe != null) probe.mSweep.clear();
    }
}
