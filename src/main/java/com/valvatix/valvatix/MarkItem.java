/*
 * Base for marks drawn over the image, with sizes taken from the app's display metrics. markSize
 * is computed once for the class, while text size and padding are computed per object. draw, clear
 * and getType are empty defaults for subclasses to override. PwExViewer treats type 1 as a measure
 * and type 2 as an annotation.
 */
package com.valvatix.valvatix;

import android.graphics.Canvas;
import android.util.TypedValue;

public class MarkItem {
    protected static float markSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MyApplication.getInstance()
            .getResources().getDisplayMetrics());
    protected float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, MyApplication.getInstance()
            .getResources().getDisplayMetrics());
    protected float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MyApplication.getInstance()
            .getResources().getDisplayMetrics());

    public void draw(Canvas canvas) {

    }
    public void clear() {

    }
    public int getType() {
        return 0;
    }
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
