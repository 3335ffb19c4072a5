package com.solvador.r2client.engine;

import android.view.MotionEvent;
import android.view.View;

import com.solvador.command.MXPBaseActivity;

final class R2DeviceEngine$1 extends SwipeListener {

    private R2DeviceEngine engine;

    R2DeviceEngine$1(R2DeviceEngine engine, MXPBaseActivity mxpBaseActivity) {
        super(mxpBaseActivity);
        this.engine = engine;
    }

    @Override
    public final void onSwipeLeft() {
        DebugOverlay.show2(this.engine.mxp);
        DebugOverlay.showPopup();
        this.engine.adjustDimmingOnly(true);
    }

    @Override
    public final void onSwipeRight() {
        DebugOverlay.hidePopup();
        this.engine.adjustDimmingOnly(false);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (DebugOverlay.getPopup() != null && DebugOverlay.getPopup().isShowing()) {
            DebugOverlay.hidePopup();
            this.engine.adjustDimmingOnly(false);
        }
        return super.onTouch(v, event);
    }
}
