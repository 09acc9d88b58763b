package com.valvatix.valvatix;

import android.content.Context;
import android.util.AttributeSet;

import app.render.ProbeFrame;

/**
 * The PW spectrum band of the newer probes, whose frames carry the sweep as pw.spectrum; drawn as
 * USPWMotionView draws it.
 */
public class USPWExMotionView extends USPWMotionView {

    public USPWExMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void update(ProbeFrame f, boolean redraw) {
        setSweep(f.pw.spectrum, redraw);
    }
}
