// Stand-in for the probe SDK (app.render): finds the probe and hands out its session and device
// information. Here the probe is SimulatedProbe, whose model is the system property
// "valvatix.probe" (default "SX-1C"); it connects only if the app lists that model.
package app.render;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProbeRegistry {
    private static ProbeRegistry instance;
    final List<ProbeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<String> probeNames;
    boolean debug;
    SimulatedProbe probe;

    public static synchronized ProbeRegistry getInstance(Context context) {
        if (instance == null) instance = new ProbeRegistry();
        return instance;
    }

    /** Starts looking for the probe (a probe already found is dropped and found again), or stops. */
    public synchronized void setActive(boolean active) {
        if (probe != null) probe.disconnect();
        probe = null;
        if (active) {
            probe = new SimulatedProbe(this, System.getProperty("valvatix.probe", "SX-1C"));
            probe.connectLater();
        }
    }

    /** The probe models the app supports; a probe found is checked against them when it connects. */
    public void setProbeNames(String[] names) {
        probeNames = Arrays.asList(names);
    }

    boolean supports(String model) {
        List<String> names = probeNames;
        return names == null || names.contains(model);
    }

    public void setListener(ProbeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ProbeListener listener) {
        listeners.remove(listener);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    void log(String message) {
        if (debug) Log.d("ProbeRegistry", message);
    }

    /** The session of the connected probe, or null. */
    public SessionState getSession() {
        SimulatedProbe p = probe;
        return p != null && p.isConnected() ? p.session : null;
    }

    /** What the connected probe reports about itself, or null. */
    public ImageFrame getDeviceInfo() {
        SimulatedProbe p = probe;
        return p != null && p.isConnected() ? p.info : null;
    }

    public SimulatedProbe getProbe() {
        return probe;
    }

    /** The PW sample volume settings (ViewportSettings) of the session. */
    public SessionState getSettings() {
        return getSession();
    }

    /** The PW-Ex sample volume (CursorItem) of the session. */
    public SessionState getCurrentItem() {
        return getSession();
    }
}
