// Stand-in for androidx.renderscript.Type (the RenderScript support runtime): an element and the
// x/y size of a 2D allocation.
package androidx.renderscript;

public class Type {
    final Element element;
    final int x;
    final int y;

    private Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    /**
     * Sizes are not checked here, whereas RenderScript rejects a dimension below 1.
     */
    public static Type createXY(RenderScript rs, Element e, int x, int y) {
        return new Type(e, x, y);
    }
}
