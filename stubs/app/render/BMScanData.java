// Stand-in for the probe SDK (app.render): a B/M frame: the B image (with the M line, the scan line
// whose echoes are traced over time) and the M-mode sweep of that line.
package app.render;

import app.render.image.LineAlphabarImage;

public class BMScanData extends ScanData {
    /** The M-mode sweep: one column per M line acquisition, newest on the right. */
    public LineAlphabarImage sweep;
}
