/*
 * Draws a text annotation wrapped inside its placed bounds and tracks whether it is selected. A
 * label without bounds neither draws nor reports a hit; a successful hitTest or select() marks it
 * selected, which hides its text until clear() resets the flag.
 */
package com.valvatix.valvatix;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.render.ImageProcessor.Point;

public class AnnotationLabel extends MarkItem {

    protected String text;

    protected Sprite.Bounds bounds = null;

    protected boolean selected = false;

    @Override
    public void clear() {
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bounds == null)
            return;

        if (selected) {
            return;
        }

        // 显示输入的文本
        String inputText = MyApplication.getInstance().getResources().getString(R.string.annotate);
        // Falls back to the annotate string resource when text is null or empty.
        if (text != null && text.length() > 0) {
            inputText = text;
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        // Wraps the text to the bounds width; translating to the bounds corner inside save and
        // restore keeps the offset out of later drawing on the same canvas.
        StaticLayout layout = new StaticLayout(inputText, textPaint, (int) bounds.width, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, true);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getType() {
        return 2;
    }

    public Sprite.Bounds getBounds() {
        return this.bounds;
    }

    public String getText() {
        return this.text;
    }

    public MarkItem hitTest(Point pos) {
        if (bounds == null || (pos == null) || !bounds.contains(pos.x, pos.y)) {
            return null;
        }
        selected = true;
        return this;
    }

    public boolean hasBounds() {
        return bounds != null;
    }

    public void select() {
        this.selected = true;
    }

    public void setBounds(Sprite.Bounds bd) {
        this.bounds = bd;
    }

    public void setText(String s) {
        this.text = s;
    }

}
