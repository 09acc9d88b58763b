// Stand-in for the probe SDK (app.render): controls the PW spectrum sweep of the probe.
package app.render;

public class PwController {
    private static final PwController instance = new PwController();

    public static PwController getInstance() {
        return instance;
    }

    /** Starts a new sweep (a run starts): the old spectrum is dropped and analysis resumes. */
    public void reset() {
        SimulatedProbe probe = ProbeRegistry.getInstance(null).probe;
        if (probe != null) probe.sweep.clear();
        PwAnalyzer.getInstance().setFrozen(false);
    }
}
