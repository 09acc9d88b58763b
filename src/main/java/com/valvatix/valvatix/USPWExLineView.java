package com.valvatix.valvatix;

import android.content.Context;
import android.util.AttributeSet;

import app.render.ProbeFrame;

/**
 * The PW Doppler line of the newer probes, whose frames give the gate size as pw.gateSize; drawn
 * as USPWLineView draws it.
 */
public class USPWExLineView extends USPWLineView {

    public USPWExLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWExLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void update(ProbeFrame f, boolean redraw) {
        setLine(f, f.pw.line, f.pw.scaleIndex, f.pw.scaleIndex + f.pw.gateSize, redraw);
    }
}
