/*
 * Base class for the scan viewers. Subclasses inflate and fill their own views, and the static
 * show method puts one viewer at a time into a container and moves the patient view into it.
 * Showing the info overlay by hand starts a HideThread. That thread clears canUpdate, sleeps 1.5 s
 * and posts a message back to delayHandler, which sets canUpdate again and hides the overlay when
 * autoShow is off. autoShow, current and the container are static, so every viewer shares them.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.ImageProcessor;
import app.render.ScanData;

public abstract class BaseViewer {
    protected View rootView;
    protected USScaleView scaleView;
    protected USImageView imageView;
    protected ImageView grayBars;
    TextView liveLabel;
    TextView countLabel;
    USBiopsyView biopsyView;
    protected LinearLayout patientView;
    protected LinearLayout infoView;
    private static ViewGroup container;

    /**
     * Created with the no-argument Handler constructor, so its messages run on the thread that
     * built the viewer, and that thread must have a Looper. Only the message HideThread posts is
     * handled, and it ends the 1.5 s window opened by a manual show.
     */
    protected Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 20003) {
                canUpdate = true;
                if (autoShow == false) setInfoVisible(false);
            }
        }
    };
    /**
     * Shared by all viewers. applyAutoShow changes it only when called with auto true.
     */
    public static boolean autoShow = true;

    public static BaseViewer getCurrent() {
        return current;
    }

    public ImageProcessor getProcessor() {
        return processor;
    }

    /**
     * Starting always replaces a running timer, so a repeated call restarts the 1.5 s count. The
     * old thread still wakes, but it sees its flag cleared and posts nothing.
     */
    protected void toggleTimer(boolean start) {
        if (start) {
            if (hideTimer != null) hideTimer.cancel();
            hideTimer = new HideThread();
            hideTimer.start();
        } else {
            if (hideTimer != null) { hideTimer.cancel(); hideTimer = null; }
        }
    }

    protected ImageProcessor processor;

    public boolean ready = false;
    protected Activity activity;
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public abstract void bind(ScanData data);

    protected static BaseViewer current;
    protected static boolean shown;

    /**
     * Returns early when this viewer is already in this container. Otherwise the patient view
     * moves to the new viewer, whose root view leaves the container it was in before.
     */
    public static void show(ViewGroup root, BaseViewer viewer, View patient) {
        if (root == null) return;

        if (current == viewer && container != null && container == root) {
            return; // same
        }

        container = root;
        // Emptying the old viewer's patient slot leaves the patient view without a parent before
        // it is added to the new viewer below. This also covers the same viewer moving to another
        // container.
        if (current != null) {
            current.patientView.removeAllViews();
        }
        current = viewer;
        root.removeAllViews();
        // A view may have only one parent, and addView would throw if the root view were still
        // attached elsewhere.
        if (viewer.getRootView().getParent() != null) {
            ((ViewGroup) viewer.getRootView().getParent()).removeView(viewer.getRootView());
        }
        root.addView(viewer.getRootView(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        current.patientView.addView(patient);
    }

    protected boolean biopsyEnhance = false;
    boolean enabled = true;
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean canUpdate = true;
    protected BaseViewer.HideThread hideTimer = null;
    /**
     * With auto true, the choice is stored in autoShow and applied at once. With auto false and v
     * true, the overlay is shown only if no timer window is open, and the timer restarts either
     * way; when the timer ends, the overlay hides unless autoShow is on. With infoView still null,
     * only autoShow can change.
     */
    public void applyAutoShow(boolean v, boolean auto) {
        if ( auto ) autoShow = v;
        if (infoView == null) return;

        if (v) {
            if (auto) setInfoVisible(true);
            else { if (canUpdate) setInfoVisible(true); toggleTimer(true); }
        } else {
            setInfoVisible(false);
        }
    }

    protected void setInfoVisible(boolean visible) {

    }

    public boolean canClose() {
        return false;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * An index beyond count is clamped, so index 5 with count 3 shows 3/3.
     */
    public void setCount(int index, int count) {
        if (index > count) {
            countLabel.setText(count + "/" + count);
        } else {
            countLabel.setText(index + "/" + count);
        }
    }

    public void setModeLabel(int mode) {
        Resources resources;
        if (mode == 1) {
            resources = rootView.getResources();
            String s = resources.getString(R.string.live);
            liveLabel.setText(s);

        } else {
            resources = rootView.getResources();
            String s = resources.getString(R.string.freeze);
            liveLabel.setText(s);
        }
    }

    protected class HideThread extends Thread {
        volatile boolean active = true;

        public void cancel() {
            active = false;
        }

        @Override
        public void run() {
            // canUpdate is cleared on the worker thread. A second manual show during the wait
            // therefore skips setInfoVisible but still restarts the timer.
            canUpdate = false;
            try {
                Thread.sleep(1500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A cancelled timer posts nothing, so only the newest timer turns updates back on.
            if (!active) return;

            Message msg = new Message();
            msg.what = 20003;
            delayHandler.sendMessage(msg);
        }
    }
}
