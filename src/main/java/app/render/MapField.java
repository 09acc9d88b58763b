/*
 * Owns one float-pair allocation sized to the bitmap, which KernelScript's fillMap writes and
 * renderFrame and project read at 2 * (y * width + x).
 */
package app.render;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * A map over the bitmap: for every pixel, row by row, two floats give the input position it shows,
 * the line (column index, 0 .. width - 1) and the sample (0 .. height - 1). A line of -1 marks a pixel
 * that shows no input. KernelScript fills and reads it.
 */
public class MapField {
    private final Allocation allocation;

    private MapField(Allocation allocation) {
        this.allocation = allocation;
    }

    public static MapField create2D(RenderScript rs, int w, int h) {
        // Type.createXY gives w * h cells of two floats each, with x varying fastest.
        return new MapField(Allocation.createTyped(rs, Type.createXY(rs, Element.F32_2(rs), w, h)));
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
