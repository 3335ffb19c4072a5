package com.solvador.util;

import com.wellevel.mxp.module.comm.listener.Listeners;

/**
 * Callback given to UpdateUtil.download; MHttpManager reports the saved file through it.
 */
public interface DownloadCallback extends Listeners.RequestCallback {
}
