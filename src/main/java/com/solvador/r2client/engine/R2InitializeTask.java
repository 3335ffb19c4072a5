/*
 * Background task that resets the www folder under the app's files directory to the content
 * packaged in the assets, then closes the activity. onPreExecute shows the loading popup.
 * doInBackground copies the asset tree on a first run. Otherwise it deletes the existing folder,
 * unzips the packaged archive, and falls back to the asset-tree copy if extraction fails.
 * onPostExecute hides the popup and the overlay and finishes the activity. The baseDir field set
 * at the start of doInBackground is the root that copyAssetFile resolves destinations against, so
 * any copy must come after it is set.
 */
package com.solvador.r2client.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.exception.FileExistsException;
import com.solvador.log.LogUtil;
import com.solvador.util.CoroutinesAsyncTask;
import com.solvador.util.PrefManager;
import com.solvador.util.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.coroutines.Continuation;

final public class R2InitializeTask extends CoroutinesAsyncTask {
    private MXPBaseActivity activity;
    private File baseDir;
    private final String logTag = "R2InitializeTask";

    public R2InitializeTask(MXPBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        if (LoadingPopup.getPopup() == null) {
            LoadingPopup.createPopup(this.activity);
        }
        LoadingPopup.createPopup(this.activity);
        LoadingPopup.setMessage("Initializing...");
        LoadingPopup.show();
    }

    @Override
    public Object doInBackground(Object[] params, Continuation continuation) {
        try {
            // The field baseDir holds the files directory itself, while the local baseDir declared
            // just below shadows it and points at its www subfolder.
            baseDir = new File(this.activity.getFilesDir(), "");
            String baseDirPath = baseDir.toString() + "/www";
            File baseDir = new File(baseDirPath);
            // baseDir 가 존재하지 않으면 생성, 존재하면 삭제 후 다시 생성하기 입니다.
            // 즉, 매번 초기 상태로 실행 합니다.
            if( !baseDir.exists() ) {
                this.copyAssetTree("www");
            } else {
                if( baseDir.isDirectory() ) {
                    try {
                        // A failed deletion is only printed, and extraction still goes ahead over
                        // whatever is left.
                        this.deleteRecursively(baseDir);
                    } catch (FileExistsException e) {
                        e.printStackTrace();
                    }
                    try {
                        R2DeviceEngineStatus.removeUpdateTimeFile(this.activity);
                        ZipExtractor decom = new ZipExtractor();
                        AssetFileDescriptor assetFileDescriptor = this.activity.getAssets().openFd("www.jet");
                        ZipInputStream zipInputStream = new ZipInputStream(assetFileDescriptor.createInputStream());

                        // The first pass counts only file entries, so an archive with two folders
                        // and five files gives count 5.
                        int count = 0;
                        ZipEntry entry = zipInputStream.getNextEntry();
                        while(entry != null) {
                            if (!entry.isDirectory()) {
                                count += 1;
                            }

                            entry = zipInputStream.getNextEntry();
                        }

                        File www = new File(this.baseDir, "www");
                        // A fresh stream is opened because the counting pass has read the first
                        // one to its end.
                        decom.unzip(this.activity.getAssets().openFd("www.jet").createInputStream(), www, null, count);


                    } catch (Exception ex) {
                        // Any failure while reading or extracting the archive falls back to
                        // copying the www asset tree file by file.
                        this.copyAssetTree("www");
                    }
                }
            }

            PrefManager prefs = PrefManager.getInstance(MXPApplication.getContext());
            // Both patch-version keys are written as "0" on every run, so patch tracking restarts
            // together with the files.
            prefs.putValue(PrefManager.PatchKey.appVersion.name(), "0");
            prefs.putValue(PrefManager.PatchKey.currentPatchVersion.name(), "0");

            if (prefs.getValue(PrefManager.PatchKey.appVersion.name()) == null) {
                prefs.putValue(PrefManager.PatchKey.appVersion.name(), "0");
                prefs.putValue(PrefManager.PatchKey.currentPatchVersion.name(), "0");
            }
        } catch (IOException e) {
            // An IOException from the asset copy is logged, and the task then returns null just as
            // it does on success.
            LogUtil.log(logTag, e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // The popup and the debug overlay are cleared before the activity is finished.
        LoadingPopup.dismiss();
        DebugOverlay.hidePopup();
        DebugOverlay.setDimmed(false);
        super.onPostExecute(result);
        this.activity.finish();
    }

    /**
     * Copies an asset file, or an asset directory recursively, into the app's files directory.
     *
     * @param pSrcPath asset path to copy
     * @throws IOException if the asset list cannot be read
     */
    private void copyAssetTree(String pSrcPath) throws IOException {
        final AssetManager assetManager = this.activity.getAssets();
        // AssetManager.list returns an empty array for a plain file. For example, "www/index.html"
        // lists nothing and goes to copyAssetFile, while "www" lists its children, gets its folder
        // made, and recurses on "www/<child>".
        final String[] arrstrSrcFileList = assetManager.list(pSrcPath);
        final String strResPath;
        if (arrstrSrcFileList.length == 0) {
            this.copyAssetFile(pSrcPath);
        } else {
            File base = new File(this.activity.getFilesDir(), "");
            String strDocPath = base.toString();

            strResPath = strDocPath + "/" + pSrcPath;
            File dir = new File(strResPath);

            if (dir.exists() == false) {
                // mkdir creates only the last level; the parents already exist because the
                // recursion makes folders top-down before their contents.
                dir.mkdir();
            }

            for (int i = 0; i < arrstrSrcFileList.length; ++i) {
                this.copyAssetTree(pSrcPath + "/" + arrstrSrcFileList[i]);
            }
        }
    }

    /**
     * Copies a single asset file to the same relative path under the base directory.
     *
     * @param pResPath asset path of the file
     */
    private void copyAssetFile(String pResPath) {
        InputStream is = null;
        OutputStream os = null;

        final AssetManager assetManager = this.activity.getAssets();
        // The destination mirrors the asset path under baseDir, so "www/a.js" goes to
        // <filesDir>/www/a.js, and its parent folder must already have been made by copyAssetTree.
        final String strDesPath = this.baseDir.toString() + "/" + pResPath;

        try {
            is = assetManager.open(pResPath);
            os = new FileOutputStream(strDesPath);

            // The file is copied in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int length = is.read(buffer);

            while (length != -1) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
            os.flush();
        } catch (IOException e) {
            // On an IOException this file is skipped, and copyAssetTree goes on with the next
            // asset.
            LogUtil.log(logTag, "IOException Do Nothing");
            LogUtil.log(logTag, e);
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.log(logTag,"resource update copy file error");
                    LogUtil.log(logTag,e);
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtil.log(logTag,"resource update copy file error");
                    LogUtil.log(logTag,e);
                }
            }
        }
    }

    /**
     * Deletes a file or a directory with all of its contents.
     *
     * @param dir file or directory to delete
     * @return true when deleted
     * @throws FileExistsException if an entry could not be deleted
     */
    private boolean deleteRecursively(File dir) throws FileExistsException {
        // Children are removed first because File.delete removes only empty directories, and any
        // entry that refuses deletion throws and stops the walk.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (dir.delete()) {
            return true;
        } else {
            throw new FileExistsException("could not delete: " + dir.getName());
        }
    }
}
