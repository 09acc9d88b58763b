// Stand-in for the probe SDK (app.render): the probe type of the newer (Ex) probes.
package app.render;

public class LinearProbe extends ScanProbe {
}
