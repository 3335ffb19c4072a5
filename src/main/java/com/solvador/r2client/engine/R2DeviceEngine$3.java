package com.solvador.r2client.engine;

import android.view.WindowManager;

final class R2DeviceEngine$3 implements Runnable {
    final R2DeviceEngine engine;

    R2DeviceEngine$3(R2DeviceEngine r2DeviceEngine) {
        this.engine = r2DeviceEngine;
    }

    @Override
    public final void run() {
        WindowManager.LayoutParams layoutParams = this.engine.mxp.getWindow().getAttributes();
        if (DebugOverlay.getPopup() == null) {
            DebugOverlay.show2(this.engine.mxp);
        }
        if (DebugOverlay.getPopup().isShowing()) {
            if (R2DeviceEngineStatus.dimmingOn) {
                if (this.engine.pwLoading == null) {
                    this.engine.initiallizeLoadingPopupWindow();
                }
                if (!this.engine.pwLoading.isShowing()) {
                    R2DeviceEngineStatus.targetView.post(new R2DeviceEngine$3$1(this));
                }
                this.engine.mxp.getWindow().setFlags(16, 16);
            } else {
                if (this.engine.pwLoading != null) {
                    this.engine.pwLoading.dismiss();
                    this.engine.pwLoading = null;
                }
                this.engine.mxp.getWindow().clearFlags(16);
                if (DebugOverlay.getPopup() != null && DebugOverlay.getPopup().isShowing()) {
                    DebugOverlay.hidePopup();
                    this.engine.adjustDimmingOnly(false);
                }
            }
        } else {
            if (R2DeviceEngineStatus.dimmingOn) {
                if (this.engine.pwLoading == null) {
                    this.engine.initiallizeLoadingPopupWindow();
                }
                layoutParams.alpha = 0.5f;
                if (!this.engine.pwLoading.isShowing()) {
                    R2DeviceEngineStatus.targetView.post(new R2DeviceEngine$3$2(this));
                }
                this.engine.mxp.getWindow().setFlags(16, 16);
            } else {
                layoutParams.alpha = 1.0f;
                if (this.engine.pwLoading != null) {
                    this.engine.pwLoading.dismiss();
                    this.engine.pwLoading = null;
                }
                this.engine.mxp.getWindow().clearFlags(16);
                if (DebugOverlay.getPopup() != null && DebugOverlay.getPopup().isShowing()) {
                    DebugOverlay.hidePopup();
                    this.engine.adjustDimmingOnly(false);
                }
            }
            this.engine.mxp.getWindow().setAttributes(layoutParams);
        }
    }
}
