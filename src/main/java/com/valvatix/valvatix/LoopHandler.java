package com.valvatix.valvatix;

import android.os.Handler;
import android.os.Message;

final class LoopHandler extends Handler {
    final LoopView view;
    LoopHandler(LoopView loopView) {
        view = loopView;
    }
    @Override
    public final void handleMessage(Message message) {
        int cha = message.what;
        // 1000 repaints, 2000 snaps to an item after a fling and 3000 reports the selected item. Other
        // codes are dropped.
        switch(cha) {
            case 1000:
                view.invalidate();
                break;
            case 2000:
                view.smoothScroll(LoopView.Action.FLING);
                break;
            case 3000:
                view.notifyItemSelected();
                break;
        }
    }
}
