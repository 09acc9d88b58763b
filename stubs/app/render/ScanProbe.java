// Stand-in for the probe SDK (app.render): a scanning probe.
package app.render;

public class ScanProbe extends ColorContext {
}
