// Stand-in for the probe SDK (app.render): the USB devices (vendor id, product id) the SDK accepts as
// probes. The simulated probe connects over Wi-Fi, so the list is only kept.
package app.render;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SdkConfig {
    public static class ConfigEntry {
        /** USB vendor id. */
        public int group;
        /** USB product id. */
        public int element;
    }

    private static SdkConfig instance;
    final List<ConfigEntry> entries = new ArrayList<>();

    public static synchronized SdkConfig get(Context context) {
        if (instance == null) instance = new SdkConfig();
        return instance;
    }

    public synchronized void add(ConfigEntry entry) {
        entries.add(entry);
    }
}
