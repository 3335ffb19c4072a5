/*
 * Extracts a downloaded patch archive on its own thread. On run, it reads the archive from the
 * temporary folder of the internal files directory and unpacks it into the www folder under the
 * shared base directory. The listener receives the progress, or (0, -1, "error") when an I/O
 * failure occurs.
 */
package com.solvador.util;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;

final class UnzipThread extends Thread {
    private UpdateUtil outer;
    private String     patchName;
    private Listeners.StatusListener callback;

    UnzipThread(UpdateUtil outer, String patchName, Listeners.StatusListener callback) {
        this.outer = outer;
        this.patchName = patchName;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        ZipExtractor zipUtil = new ZipExtractor();
        // The archive is always read from internal storage, while the target follows
        // UpdateUtil.baseDir, which depends on the chosen storage type.
        File zipFile = outer.getFileInFilesDir(UpdateUtil.tempDirName + File.separator + patchName);
        File zipExtractDir = new File(UpdateUtil.baseDir, UpdateUtil.wwwDirName);
        try {
            zipUtil.unzipAll(zipFile, zipExtractDir, callback);
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
            callback.onStatus(0, -1, "error");
        }
    }
}
