/*
 * Extracts zip archives into a destination directory, checking every entry's canonical path
 * against the destination before anything is created or written. unzipAll opens the archive by
 * path, counts entries through ZipFile only when a listener is given, and rethrows any failure as
 * IOException. unzip reads an already open stream and reports progress against a caller-supplied
 * total, but reports and logs failures without throwing. Both walk entries with getNextEntry,
 * create directories, and hand file entries to copyStream, which copies only the current entry.
 */
package com.solvador.util;

import android.os.Build;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import dalvik.system.ZipPathValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {

    private final int bufferSize = 4096;
    private boolean extracting = false;
    /**
     * Overwritten at the start of each unzipAll call with the archive and output paths; unzip does
     * not touch these fields.
     */
    private String zipPath = null;
    private String destDir = null;
    private Listeners.StatusListener progressListener = null;

    public final void unzipAll(File file, File outputDir,
                               Listeners.StatusListener listener) throws IOException {
        String zipPath = file.toString();
        this.zipPath = zipPath;
        String destDir = outputDir.toString();
        this.destDir = destDir;
        this.progressListener = listener;
        ZipInputStream zipIn = null;
        try {
            // From API 34 the platform installs a default entry-name check in ZipInputStream;
            // clearing it leaves validateEntryPath as the only path check on entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ZipPathValidator.clearCallback();
            }
            int length = 0;
            zipIn = new ZipInputStream(new FileInputStream(new File(zipPath)));
            this.extracting = false;
            int size = -1;
            boolean hasProgress = false;
            if (listener != null) {
                this.progressListener = listener;
                hasProgress = true;
                // Opened only to count entries; without a listener size stays -1 and no progress
                // is reported.
                ZipFile zipFile = new ZipFile(zipPath);
                size = zipFile.size();
            }

            File targetDir = new File(destDir);
            // The result of mkdirs is ignored, so a directory that cannot be created surfaces
            // later as a failure to write an entry.
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            ZipEntry ze = zipIn.getNextEntry();
            File entryFile = null;

            while (ze != null) {
                String fileName = ze.getName();
                entryFile = new File(destDir, fileName);

                // 경로 보안노출 이슈로 Zip 파일 Entry 경로 확인
                validateEntryPath(entryFile, targetDir);

                if (ze.isDirectory()) {
                    new File(entryFile.getAbsolutePath()).mkdirs();
                } else {
                    // Parent directories are created for every file because archives may list
                    // files without separate directory entries.
                    new File(entryFile.getParent()).mkdirs();
                    copyStream(zipIn, entryFile);
                }

                // Directory entries are counted too: an archive with one directory and two files
                // gives onStatus(1,3), (2,3), (3,3).
                if (hasProgress) {
                    this.progressListener.onStatus(++length, size, fileName);
                }
                ze = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("Decompress", "unzipAll: " + e.getMessage());
            // A SecurityException from validateEntryPath or any other non-IO failure is wrapped,
            // so callers only ever see IOException; the stream is still closed in the finally
            // block.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (zipIn != null) {
                zipIn.close();
            }
        }
    }

    /**
     * Failures are reported and logged but not thrown, so a caller can only see a failed
     * extraction by the missing files; closing the ZipInputStream also closes the stream passed
     * in.
     */
    public final void unzip(FileInputStream fileInputStream, File file, Listeners.StatusListener statusListener, long totalCount) {
        ZipInputStream zipInputStream = null;
        long count = 0;
        // Without a listener the extraction runs in this branch and returns, and the platform's
        // entry-name callback is not cleared here.
        if (statusListener == null) {
            try {
                try {
                    zipInputStream = new ZipInputStream(fileInputStream);
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    while (nextEntry != null) {
                        File entryFile = new File(file, nextEntry.getName());

                        // 경로 보안노출 이슈로 Zip 파일 Entry 경로 확인
                        validateEntryPath(entryFile, file);

                        if (nextEntry.isDirectory()) {
                            new File(entryFile.getAbsolutePath()).mkdirs();
                        } else {
                            new File(entryFile.getParent()).mkdirs();
                            copyStream(zipInputStream, entryFile);
                        }
                        nextEntry = zipInputStream.getNextEntry();
                    }
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("Decompress", "unzip: " + e.getMessage());
                }
                return;
            } finally {
                if (zipInputStream != null) {
                    try {
                        zipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ZipPathValidator.clearCallback();
                }
                zipInputStream = new ZipInputStream(fileInputStream);
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    File entryFile = new File(file, nextEntry.getName());

                    // 경로 보안노출 이슈로 Zip 파일 Entry 경로 확인
                    validateEntryPath(entryFile, file);

                    if (nextEntry.isDirectory()) {
                        new File(entryFile.getAbsolutePath()).mkdirs();
                    } else {
                        new File(entryFile.getParent()).mkdirs();
                        copyStream(zipInputStream, entryFile);
                        // Only file entries advance count, so for one directory and two files with
                        // totalCount 2 the calls are onStatus(1,2) and onStatus(2,2); a totalCount
                        // above Integer.MAX_VALUE is truncated by the cast.
                        statusListener.onStatus((int) ++count, (int) totalCount, nextEntry.getName());
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("Decompress", "unzip: " + e.getMessage());
            }
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * read returns -1 at the end of the current entry, not the whole archive, so each call copies
     * exactly one entry; an existing file at that path is overwritten.
     */
    private static File copyStream(ZipInputStream zipIn, File file) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read = zipIn.read(buffer);
                while (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                    read = zipIn.read(buffer);
                }
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                throw e;
            }
            return file;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links, so the check compares
     * where the entry would really land.
     */
    private static void validateEntryPath(File entry, File destinationDir) throws Exception {
        String canonicalDest = destinationDir.getCanonicalPath();
        String canonicalEntry = entry.getCanonicalPath();
        // The entry must be the destination itself or lie below it, not in a sibling sharing its prefix
        String destPrefix = canonicalDest.endsWith(File.separator) ? canonicalDest : canonicalDest + File.separator;

        // With destination /data/out, entry "sub/a" becomes /data/out/sub/a and passes, while
        // "../outx/a" becomes /data/outx/a and is rejected because it lacks the /data/out/ prefix.
        if (!canonicalEntry.equals(canonicalDest) && !canonicalEntry.startsWith(destPrefix)) {
            throw new SecurityException(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalEntry));
        }
    }
}
