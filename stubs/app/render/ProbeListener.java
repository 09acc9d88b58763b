// Stand-in for the probe SDK (app.render): receives the probe's callbacks, on the main thread.
package app.render;

public class ProbeListener {
    public void onFrame(ScanData data) {
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onDeviceInfo(ImageFrame info) {
    }

    /** True when the probe starts scanning, false when it freezes. */
    public void onRunStateChanged(boolean running) {
    }

    public void onReconnected() {
    }
}
