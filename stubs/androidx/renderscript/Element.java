// Stand-in for androidx.renderscript.Element (the RenderScript support runtime): the type of one cell
// of an Allocation, reduced to what decides its plain Java backing array.
package androidx.renderscript;

public class Element {
    // Backing storage of a cell: bytes, ints or floats
    enum Storage { BYTE, INT, FLOAT }

    /**
     * The rs argument is ignored, and I8/U8 and I32/U32 share storage and differ only as objects,
     * unlike RenderScript's distinct signed and unsigned types.
     */
    private static final Element I8 = new Element(Storage.BYTE, 1, 1);
    private static final Element U8 = new Element(Storage.BYTE, 1, 1);
    private static final Element I32 = new Element(Storage.INT, 1, 4);
    private static final Element U32 = new Element(Storage.INT, 1, 4);
    private static final Element F32_2 = new Element(Storage.FLOAT, 2, 8);
    // Cell of a Bitmap allocation: one colour int (0xAARRGGBB) per pixel
    static final Element RGBA_8888 = new Element(Storage.INT, 1, 4);

    final Storage storage;
    // Array entries per cell
    final int vectorSize;
    final int bytesSize;

    private Element(Storage storage, int vectorSize, int bytesSize) {
        this.storage = storage;
        this.vectorSize = vectorSize;
        this.bytesSize = bytesSize;
    }

    public static Element I8(RenderScript rs) {
        return I8;
    }

    public static Element U8(RenderScript rs) {
        return U8;
    }

    public static Element I32(RenderScript rs) {
        return I32;
    }

    public static Element U32(RenderScript rs) {
        return U32;
    }

    public static Element F32_2(RenderScript rs) {
        return F32_2;
    }
}
