// Stand-in for androidx.renderscript.Allocation (the RenderScript support runtime): the memory a kernel
// works on, as one plain Java array (bytes for I8/U8, ints for I32/U32 and bitmaps, floats for F32_2).
// 2D cells are stored row by row without padding. A Bitmap allocation holds one colour int
// (0xAARRGGBB) per pixel, read from the Bitmap when created and written back by copyTo(Bitmap).
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    private final Element element;
    // Cells per row (the whole count for a 1D allocation)
    private final int x;
    private byte[] bytes;
    private int[] ints;
    private float[] floats;

    private Allocation(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        int length = x * y * element.vectorSize;

        switch (element.storage) {
            case BYTE:
                bytes = new byte[length];
                break;
            case INT:
                ints = new int[length];
                break;
            case FLOAT:
                floats = new float[length];
                break;
        }
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(e, count, 1);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type.element, type.x, type.y);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        Allocation a = new Allocation(Element.RGBA_8888, w, h);
        // Each pixel is one ARGB int from getPixels, whereas RenderScript keeps an RGBA_8888
        // bitmap allocation as four bytes per pixel in R, G, B, A order.
        b.getPixels(a.ints, 0, w, 0, 0, w, h);
        return a;
    }

    public void copy1DRangeFrom(int off, int count, int[] d) {
        // A wrong array type or size shows up here as an arraycopy exception, not the
        // RSIllegalArgumentException that RenderScript throws.
        System.arraycopy(d, 0, ints, off, count);
    }

    public void copy1DRangeFrom(int off, int count, byte[] d) {
        System.arraycopy(d, 0, bytes, off, count);
    }

    /**
     * Bytes from one row to the next.
     */
    public long getStride() {
        return (long) x * element.bytesSize;
    }

    public void copyTo(Bitmap b) {
        int w = b.getWidth();
        b.setPixels(ints, 0, w, 0, 0, w, b.getHeight());
    }

    // Direct access for the CPU kernels (what a kernel sees of the runtime's memory)

    public byte[] getBytes() {
        return bytes;
    }

    public int[] getInts() {
        return ints;
    }

    public float[] getFloats() {
        return floats;
    }
}
