/*
 * Groups annotation labels into one composite label that forwards clearing, drawing and hit
 * testing to its children in the order they were added. The child list is created lazily by add,
 * so every method first handles a null list: nothing is drawn or cleared, no hit is found, size is
 * zero and the group counts as fully placed.
 */
package com.valvatix.valvatix;

import android.graphics.Canvas;

import java.util.ArrayList;

import app.render.ImageProcessor.Point;

public class AnnotationGroup extends AnnotationLabel {

    /**
     * Null until the first add; the insertion order is also the order of drawing and hit testing.
     */
    protected ArrayList<AnnotationLabel> children = null;

    @Override
    public void clear() {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            AnnotationLabel child = children.get(i);
            child.clear();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            AnnotationLabel child = children.get(i);
            child.draw(canvas);
        }
    }

    /**
     * Returns the first child that reports a hit and stops there, so later children are not
     * tested; a plain label that reports a hit also marks itself selected.
     */
    @Override
    public MarkItem hitTest(Point pos) {
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            AnnotationLabel child = children.get(i);
            MarkItem markItem = child.hitTest(pos);
            if (markItem != null) {
                return markItem;
            }
        }
        return null;
    }

    @Override
    public boolean hasBounds() {
        // 判断组合中的标注是不是都已经放置好了
        if (children == null) {
            return true;
        }
        // Stops at the first child without bounds; an empty list also yields true.
        boolean allTextLabelLocated = true;
        for (int i = 0; i < children.size(); i++) {
            AnnotationLabel child = children.get(i);
            if (!child.hasBounds()) {
                allTextLabelLocated = false;
                break;
            }
        }
        return allTextLabelLocated;
    }

    /**
     * The list is created even for a null argument, but null itself is never stored, so children
     * never holds null.
     */
    public void add(AnnotationLabel track) {
        if (children == null) {
            children = new ArrayList<AnnotationLabel>();
        }
        if (track != null) {
            children.add(track);
        }
    }

    public int size() {

        if (children == null) {
            return 0;
        } else {
            return children.size();
        }
    }

    public void clearChildren() {
        if (children != null) {
            children.clear();
        }
    }

    /**
     * Removes only the first entry identical to track by reference, not by equals; a label added
     * twice stays in the list once.
     */
    public void remove(AnnotationLabel track) {
        if (track == null) {
            return;
        }
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.size(); i++) {
            AnnotationLabel child = children.get(i);
            if (child == track) {
                children.remove(i);
                break;
            }
        }
    }

}
