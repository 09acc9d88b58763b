/*
 * Adds no behaviour to Button; it only forwards the two constructors the layout inflater calls,
 * one of them with a default style attribute.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The text button of the toolbars and the five-button pads (gain, colour gain, arrows).
 * Declared in the layouts by its full name; callers use only View members on it.
 */
public class USButton extends Button {

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
