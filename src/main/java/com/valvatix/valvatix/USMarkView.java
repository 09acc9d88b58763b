/*
 * Draws the frame's GraphicGroup, holds the public creating and selected fields that the viewers
 * read and write, and makes marker icons on demand. Each icon is drawn once per index and
 * selection state into a markSize bitmap and cached for the life of the view. The index picks both
 * the shape and the colour from the two colour tables.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The overlay of measurements and annotations: it draws the frame's GraphicGroup, and the viewers
 * keep here the item being created and the item selected. It also makes the marker icons.
 */
public class USMarkView extends View {

    /**
     * Null until setGraphics runs; the viewers check it before adding or clearing marks, and
     * onDraw draws nothing while it is null.
     */
    public GraphicGroup graphics;
    public Sprite creatingMeasure;
    public Sprite selectedMeasure;
    public AnnotationLabel creatingAnnotation;
    public AnnotationLabel selectedAnnotation;

    /** Marker colours: measures 0..3, then freehand (4). */
    private static final int[] MARK_COLORS = {0xFFE6B800, 0xFF00B8D4, 0xFFE040FB, 0xFFFF6D00, 0xFF2EA043};
    private static final int[] MARK_COLORS_SELECTED = {0xFFFFEB3B, 0xFF84FFFF, 0xFFFF80FF, 0xFFFFAB40, 0xFF69F0AE};

    /**
     * Row 0 holds normal icons and row 1 selected ones, with one column per colour, so the index
     * must be 0..4.
     */
    private final Bitmap[][] markBitmaps = new Bitmap[2][MARK_COLORS.length];
    private final int markSize;

    public USMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 20 dp in pixels: 40 px at density 2.
        markSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
    }

    public void setGraphics(GraphicGroup graphics) {
        this.graphics = graphics;
        invalidate();
    }

    /**
     * The marker icon of measure index 0..3 (circle, square, triangle, diamond) or 4 (freehand,
     * a cross), markSize square. The selected icon is brighter and outlined in white; both have
     * the same size, as Sprite.Icon.draw needs.
     */
    public Bitmap getMarkBitmap(int index, boolean selected) {
        Bitmap bitmap = markBitmaps[selected ? 1 : 0][index];
        if (bitmap == null) {
            bitmap = makeMarkBitmap(index, selected);
            markBitmaps[selected ? 1 : 0][index] = bitmap;
        }
        return bitmap;
    }

    private Bitmap makeMarkBitmap(int index, boolean selected) {
        Bitmap bitmap = Bitmap.createBitmap(markSize, markSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float s = markSize;
        float c = s / 2;
        // The outline is a tenth of the icon, but at least 1 px: a 40 px icon gets edge 4, c 20
        // and r 16.
        float edge = Math.max(1, s / 10);
        // Inset so that the outline fits inside the bitmap.
        float r = c - edge;

        Path shape = new Path();
        switch (index) {
            case 0:
                // The shapes are scaled to look of similar size: the circle's radius is 0.8 r and
                // the square's half-side is 0.7 r.
                shape.addCircle(c, c, r * 0.8f, Path.Direction.CW);
                break;
            case 1:
                shape.addRect(c - r * 0.7f, c - r * 0.7f, c + r * 0.7f, c + r * 0.7f, Path.Direction.CW);
                break;
            case 2:
                shape.moveTo(c, c - r);
                // 0.87 and 0.5 are cos 30 and sin 30 degrees, which put the triangle's corners on
                // the circle of radius r.
                shape.lineTo(c + r * 0.87f, c + r * 0.5f);
                shape.lineTo(c - r * 0.87f, c + r * 0.5f);
                shape.close();
                break;
            case 3:
                shape.moveTo(c, c - r);
                shape.lineTo(c + r, c);
                shape.lineTo(c, c + r);
                shape.lineTo(c - r, c);
                shape.close();
                break;
            default:
                // A plus-shaped cross with arm half-width 0.35 r, traced as twelve corners
                // clockwise on screen from the top arm's left edge.
                float w = r * 0.35f;
                float[] xs = {-w, w, w, r, r, w, w, -w, -w, -r, -r, -w};
                float[] ys = {-r, -r, -w, -w, w, w, r, r, w, w, -w, -w};
                shape.moveTo(c + xs[0], c + ys[0]);
                for (int i = 1; i < xs.length; i++) {
                    shape.lineTo(c + xs[i], c + ys[i]);
                }
                shape.close();
                break;
        }

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(selected ? MARK_COLORS_SELECTED[index] : MARK_COLORS[index]);
        canvas.drawPath(shape, fill);
        // The white outline is drawn over the fill along the same path; unselected icons have
        // none.
        if (selected) {
            Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(edge);
            outline.setColor(Color.WHITE);
            canvas.drawPath(shape, outline);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (graphics != null) {
            graphics.draw(canvas);
        }
    }
}
