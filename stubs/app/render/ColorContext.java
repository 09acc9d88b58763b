// Stand-in for the probe SDK (app.render): converts colour-box values of the probe into display units.
package app.render;

public class ColorContext extends ScanBuffer {
    /** A sample index of the current depth into millimetres. */
    public float convertScale(float sample) {
        return doppler.scales[Math.max(0, Math.min(doppler.scales.length - 1, Math.round(sample)))];
    }
}
