/*
 * Draws a scrolling list of strings with one centred row and turns drags, taps and flings into a
 * selected index. onTouchEvent moves scrollOffset directly while dragging and calls smoothScroll
 * on release. startFling and smoothScroll each run a repeating task through schedule on the shared
 * executor thread. That thread and the UI thread share scrollOffset and future, so cancelFuture
 * must run before the offset is set directly, or a running task overwrites it. notifyItemSelected
 * posts the report through the handler.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Vertical picker wheel (the channel list of SettingActivity). scrollOffset is the distance in
 * pixels from item 0 to the centre line, so the centred item is scrollOffset / itemHeight, rounded.
 * Drags move it directly; flings and snaps run as tasks on a background thread that post 1000
 * (repaint), 2000 (fling ended: snap) and 3000 (settled: report) to the LoopHandler.
 */
public class LoopView extends View {

    enum Action {
        CLICK, FLING, DRAG
    }

    // One daemon thread serves the scroll tasks of every wheel
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LoopView");
        t.setDaemon(true);
        return t;
    });
    private static final int VISIBLE_ITEMS = 5;
    private static final long FRAME_MS = 10;

    Handler handler;
    /**
     * Written by scroll tasks on the executor thread and read on the UI thread, hence volatile.
     */
    volatile int scrollOffset;
    OnItemSelectedListener onItemSelectedListener;

    private ScheduledFuture<?> future;
    private final GestureDetector gestureDetector;
    private final Paint outerPaint;
    private final Paint centerPaint;
    private final Paint linePaint;
    private List<String> items = new ArrayList<>();
    private int itemHeight;
    private int maxTextWidth;
    private int activePosition = -1;
    /**
     * lastY is the previous move position, downY where the touch began, and touchY where the last
     * tap ended, which smoothScroll reads.
     */
    private float lastY;
    private float downY;
    private float touchY;
    private final int touchSlop;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new LoopHandler(this);
        gestureDetector = new GestureDetector(context, new FlingListener(this));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(0xffafafaf);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(Color.WHITE);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setFakeBoldText(true);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xffc5c5c5);
        linePaint.setStrokeWidth(2);
        setTextSize(16);
        refreshLayout();
    }

    public void setListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setItems(List<String> list) {
        items = list;
        refreshLayout();
    }

    /** Size in sp, applied to the item text. */
    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        outerPaint.setTextSize(px);
        centerPaint.setTextSize(px);
    }

    /** Measures the items with the current text size and keeps the centred item centred. */
    public void refreshLayout() {
        // Read before itemHeight changes, so the same row stays centred: item 3 at height 60
        // (offset 180) becomes offset 240 at height 80.
        int selected = getSelectedItem();
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        // Twice the text height gives each row spacing; the minimum of 1 keeps the divisions by
        // itemHeight defined.
        itemHeight = Math.max(1, (int) Math.ceil((fm.descent - fm.ascent) * 2));
        maxTextWidth = 0;
        for (String item : items) {
            maxTextWidth = Math.max(maxTextWidth, (int) Math.ceil(centerPaint.measureText(item)));
        }
        scrollOffset = selected * itemHeight;
        requestLayout();
        invalidate();
    }

    /**
     * Marks the probe's current channel: position is its 1-based place in the list (drawn with a
     * dot). The band needs no handling here, the list already holds the 5G entries when is5g.
     */
    public void setActivePosition(boolean is5g, int position) {
        // Position 0 gives -1, which matches no row, so no dot is drawn.
        activePosition = position - 1;
        invalidate();
    }

    /** Centres the item at position (0-based) and reports it as selected. */
    public void setInitPosition(int position) {
        cancelFuture();
        // Cancelling first keeps a running fling or snap from overwriting the new offset.
        scrollOffset = clamp(position) * itemHeight;
        invalidate();
        notifyItemSelected();
    }

    public int getSelectedItem() {
        if (itemHeight <= 0) return 0;
        // Example: offset 150 at height 60 is 2.5 rows, rounded to item 3.
        return clamp(Math.round((float) scrollOffset / itemHeight));
    }

    /** Inertia after a fling: the offset moves by the velocity, which decays, until it is slow. */
    void startFling(float velocityY) {
        schedule(new Runnable() {
            float velocity = velocityY;

            @Override
            public void run() {
                int max = Math.max(0, items.size() - 1) * itemHeight;
                // velocity is in px/s and each tick spans FRAME_MS, so 3000 px/s moves 30 px per
                // tick; the offset moves against the velocity's sign.
                int offset = scrollOffset - (int) (velocity * FRAME_MS / 1000);
                if (offset < 0 || offset > max) {
                    offset = Math.max(0, Math.min(max, offset));
                    velocity = 0;
                }
                scrollOffset = offset;
                velocity *= 0.95f;
                // Decaying by 0.95 per tick, 3000 px/s falls below 100 after about 67 ticks;
                // reaching either end stops the fling at once.
                if (Math.abs(velocity) < 100) {
                    cancelFuture();
                    handler.sendEmptyMessage(2000);
                } else {
                    handler.sendEmptyMessage(1000);
                }
            }
        });
    }

    /** Snaps to the nearest item, or for a click to the tapped item; SmoothScrollTask reports it. */
    void smoothScroll(Action action) {
        int target;
        if (action == Action.CLICK) {
            // Finds the tapped row relative to the view centre. For example, offset 120,
            // itemHeight 60, height 300 and a tap at y 250 give (120 + 250 - 150) / 60 ≈ 3.67, so
            // target 4 and distance 4 * 60 - 120 = 120 px.
            target = Math.round((scrollOffset + touchY - getHeight() / 2f) / itemHeight);
        } else {
            target = Math.round((float) scrollOffset / itemHeight);
        }
        // Clamping the target makes a tap past either end snap to the first or last item.
        int distance = clamp(target) * itemHeight - scrollOffset;
        schedule(new SmoothScrollTask(this, distance));
    }

    void notifyItemSelected() {
        if (onItemSelectedListener != null && !items.isEmpty()) {
            handler.post(new ItemSelectedRunnable(this));
        }
    }

    /** Replaces the running scroll task with task, run every FRAME_MS. */
    private synchronized void schedule(Runnable task) {
        // schedule and cancelFuture hold the same lock on the view, so future is read and replaced
        // as one step.
        cancelFuture();
        future = executor.scheduleWithFixedDelay(task, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    synchronized void cancelFuture() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private int clamp(int position) {
        // With no items, min(-1, position) is -1 and the max lifts it to 0.
        return Math.max(0, Math.min(items.size() - 1, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The extra itemHeight leaves room for the dot drawn to the left of the text.
        int w = maxTextWidth + getPaddingLeft() + getPaddingRight() + itemHeight;
        int h = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) return;
        int offset = scrollOffset;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int selected = getSelectedItem();
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        float toBaseline = -(fm.ascent + fm.descent) / 2;
        // Only rows within half the view height of the centre are drawn; row i's centre lies i *
        // itemHeight below item 0, shifted up by offset.
        int first = Math.max(0, (int) Math.floor((offset - centerY) / itemHeight));
        int last = Math.min(items.size() - 1, (int) Math.ceil((offset + centerY) / itemHeight));
        for (int i = first; i <= last; i++) {
            float y = centerY + i * itemHeight - offset;
            Paint paint = i == selected ? centerPaint : outerPaint;
            String text = items.get(i);
            canvas.drawText(text, centerX, y + toBaseline, paint);
            if (i == activePosition) {
                float r = itemHeight / 10f;
                canvas.drawCircle(centerX - paint.measureText(text) / 2 - 3 * r, y, r, paint);
            }
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                lastY = downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int max = Math.max(0, items.size() - 1) * itemHeight;
                // Moving the finger up grows the offset, which stays within 0..(items - 1) *
                // itemHeight.
                scrollOffset = Math.max(0, Math.min(max, scrollOffset + (int) (lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // When the gesture detector reports the event handled, no snap is started here.
                if (!flung) {
                    touchY = event.getY();
                    // a tap (no drag) scrolls to the tapped item
                    boolean tap = Math.abs(event.getY() - downY) < touchSlop;
                    smoothScroll(tap ? Action.CLICK : Action.DRAG);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                smoothScroll(Action.DRAG);
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the scroll task so it no longer posts to this view's handler after detaching.
        cancelFuture();
        super.onDetachedFromWindow();
    }
}
