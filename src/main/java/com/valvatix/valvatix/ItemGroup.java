/*
 * Groups up to four sprites that share one reference bounds, stacking them vertically when drawn
 * and giving each child one of the indices 0 to 3. orderStack together with orderCount acts as a
 * pool of free indices: addChild pops one, removeChild pushes the removed child's index back, and
 * clearChildren refills the pool. Hit tests, clearing and movability are delegated to the children
 * in list order.
 */
package com.valvatix.valvatix;

import android.graphics.Canvas;

import java.util.ArrayList;

import app.render.ImageProcessor;

public class ItemGroup extends Sprite {
    /**
     * This field is static, so every group draws from the same reference bounds.
     */
    static protected Bounds sharedBounds = new Bounds(0,0,0,0);
    protected ArrayList<Sprite> children;
    /**
     * The free indices live in orderStack[0..orderCount-1], with the top of the pool at
     * orderCount-1.
     */
    protected int[] orderStack = {0, 1, 2, 3};
    protected int orderCount = 4;

    static public void setSharedBounds(Bounds bounds) {
        sharedBounds = bounds;
    }
    /**
     * Returns the last hidden child in list order, or null when no child is hidden or there are no
     * children. The three findLast methods below work the same way for their own flag.
     */
    public Sprite findLastHidden() {
        Sprite lastHiddenItem = null;
        if (children == null) {
            return lastHiddenItem;
        }
        for (int i = 0;i < children.size(); ++i) {
            Sprite child = children.get(i);
            if (child.isHidden()) {
                lastHiddenItem = child;
            }
        }
        return lastHiddenItem;
    }
    public Sprite findLastLocked() {
        Sprite lastLockedItem = null;
        if (children == null) {
            return lastLockedItem;
        }
        for (int i = 0;i < children.size(); ++i) {
            Sprite child = children.get(i);
            if (child.isLocked()) {
                lastLockedItem = child;
            }
        }
        return lastLockedItem;
    }
    public Sprite findLastPinned() {
        Sprite lastPinnedItem = null;
        if (children == null) {
            return lastPinnedItem;
        }
        for (int i = 0;i < children.size(); ++i) {
            Sprite child = children.get(i);
            if (child.isPinned()) {
                lastPinnedItem = child;
            }
        }
        return lastPinnedItem;
    }
    public Sprite findLastHighlight() {
        Sprite lastHighlightItem = null;
        if (children == null) {
            return lastHighlightItem;
        }
        for (int i = 0;i < children.size(); ++i) {
            Sprite child = children.get(i);
            if (child.isHighlight()) {
                lastHighlightItem = child;
            }
        }
        return lastHighlightItem;
    }
    public int getChildCount() {
        return (children != null) ? children.size() : 0;
    }
    public void removeChild(Sprite item) {
        if (item == null) {
            return;
        }
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.size(); ++i) {
            if (children.get(i) == item) {
                // The index is returned to the pool before the child is removed, and only the
                // first matching reference is removed.
                pushOrder(item.getIndex());
                children.remove(i);
                return;
            }
        }
    }
    /**
     * Indices pop from the top, so starting from {0,1,2,3} successive calls return 3, 2, 1 and 0,
     * then -1 once the pool is empty.
     */
    public int popOrder() {
        if (orderCount > 0) {
            --orderCount;
            return orderStack[orderCount];
        }
        return -1;
    }
    public void pushOrder(int index) {
        // Only 0 to 3 are accepted, and an index that is already free is ignored. This way the
        // pool never holds duplicates or grows past four entries, and a -1 from an extra child is
        // dropped here.
        if (index >= 0 && index <= 3) {
            for (int i = 0; i < orderCount; ++i) {
                if (index == orderStack[i]) {
                    return;
                }
            }
            orderStack[orderCount] = index;
            ++orderCount;
        }
    }
    /**
     * Each child is asked to clear itself, but the children stay in the list.
     */
    @Override
    public void clear() {
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                Sprite child = children.get(i);
                child.clear();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (children == null) {
            return;
        }

        // Child i is given the shared bounds offset by (0, i × height), so children stack downward
        // in list order. The bounds are reassigned on every draw.
        Bounds refBounds = sharedBounds;
        float refHeight = refBounds.height;

        for (int i = 0; i < children.size(); ++i) {
            Sprite child = children.get(i);
            Bounds refImage = refBounds.offset(0, i * refHeight);
            child.setBounds(refImage);

            child.draw(canvas);
        }
    }

    /**
     * Returns the first child whose own findChild matches the point, or null if none does.
     */
    @Override
    public MarkItem findChild(ImageProcessor.Point touchPoint) {
        Sprite itemFound = null;
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); ++i) {
            Sprite child = children.get(i);
            itemFound = (Sprite) child.findChild(touchPoint);
            if (itemFound != null) {
                return itemFound;
            }
        }
        return itemFound;
    }

    /**
     * A group with no children counts as movable.
     */
    @Override
    public boolean isMovable() {
        // The group is movable only if every child is movable.
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                Sprite child = children.get(i);
                if (!child.isMovable()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addChild(Sprite child) {
        if (children == null) {
            children = new ArrayList<Sprite>();
        }
        if (child != null) {
            // Each child takes an index from the pool, and with all four indices in use the child
            // gets -1.
            child.setIndex(popOrder());
            children.add(child);
        }
    }
    public void clearChildren() {
        if (children != null) {
            children.clear();
            // All four indices are free again, in their starting order.
            orderStack = new int[]{0, 1, 2, 3};
            orderCount = 4;
        }
    }
}
