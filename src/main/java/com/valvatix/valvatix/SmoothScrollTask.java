package com.valvatix.valvatix;

import java.util.TimerTask;

final class SmoothScrollTask extends TimerTask {
    final LoopView loopView;
    int remaining;
    int distance;
    int step;

    SmoothScrollTask(LoopView loopView, int distance){
        this.loopView = loopView;
        this.distance = distance;
        // MAX_VALUE marks "not started", and the first run replaces it with distance.
        remaining = Integer.MAX_VALUE;
        step = 0;
    }

    @Override
    public final void run() {
        if(remaining == Integer.MAX_VALUE)
            remaining = distance;
        // move a tenth of the remaining distance, at least one unit
        step = (int)(0.1F * (float)remaining);
        if(step == 0)
            if(remaining < 0)
                step = -1;
            else
                step = 1;
        // Once nothing remains, the task cancels itself and sends 3000 instead of 1000.
        if(Math.abs(remaining) <= 0)
        {
            loopView.cancelFuture();
            loopView.handler.sendEmptyMessage(3000);
        } else
        {
            loopView.scrollOffset += step;
            loopView.handler.sendEmptyMessage(1000);
            remaining = remaining - step;
        }
    }
}
