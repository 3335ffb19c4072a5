/*
 * Runs a loopback TCP server for a host tool: it answers info and status queries, takes reflect
 * requests and writes the file payloads that follow them under the app's files directory. run()
 * accepts one client at a time and hands each chunk it reads to parseRequest, which dispatches on
 * the third byte and recurses to split joined packets or to finish partial ones.
 * reqReflectResponse stores the request in clientInfo, and txReflectSfileProcess later needs it
 * for the target path and kind. Multi-part payloads collect in fullFileData until the last part
 * arrives. Progress and failures reach the UI thread through a loading popup, window dimming and
 * alert dialogs, with shared flags in R2DeviceEngineStatus.
 */
package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.r2client.R2ClientErrors;
import com.solvador.r2client.packet.PacketBuilder;
import com.solvador.r2client.packet.PacketHeader;
import com.solvador.r2client.packet.RequestInfo;
import com.solvador.r2client.packet.SfileInfo;
import com.solvador.r2client.util.DiskSpaceUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One instance is both the server thread's Runnable and the owner of the UI helpers. run() uses
 * the socket fields on its own thread, stop() may run from another, and restart() starts a new
 * thread on this same instance.
 */
public class R2DeviceEngine implements Runnable {
    /**
     * Loading popup built by initiallizeLoadingPopupWindow. adjustDimming(false) dismisses it and
     * sets it to null, so the next dimming builds a fresh one.
     */
    PopupWindow pwLoading;
    /**
     * Copy of the bytes from the latest read, trimmed to the count actually read.
     */
    private byte[] receiveData;
    public MXPBaseActivity mxp;
    private OutputStream output;
    private InputStream input;
    /**
     * Every reply goes through this stream. It is null from restart() until the next accepted
     * client, which is why most writes test it first.
     */
    public DataOutputStream dos;
    /**
     * Read buffer of `buffer` bytes, allocated at the start of run() and dropped by restart().
     * parseRequest also reads follow-up chunks of a partial sfile packet into it.
     */
    private byte[] commBuffer;
    private TextView loadingTextView;
    /**
     * Port the loopback server binds in openServerSocket.
     */
    protected int SERVER_PORT = 50011;
    public ServerSocket serverSocket = null;
    protected boolean isStopped = false;
    protected Thread runningThread = null;
    public Socket clientSocket = null;
    /**
     * Size of commBuffer and of the scratch arrays the info and status replies are built in, so
     * one read never yields more than 4096 bytes.
     */
    private int buffer = 4096;
    /**
     * The reflect request being served. reqReflectResponse sets it and txReflectSfileProcess reads
     * its kind and path fields. It is cleared when a transfer ends or is cancelled; while it is
     * null, incoming sfile packets are dropped.
     */
    RequestInfo clientInfo;
    /**
     * Payload gathered from the parts of a multi-part sfile transfer, grown by copying on each
     * part and written out once the last part arrives.
     */
    private byte[] fullFileData = null;
    /**
     * Tracks the total field of the parts in a multi-part transfer. Set from the first part,
     * advanced when a part's total is one higher, and reset to 0 on cancel or when a transfer
     * ends.
     */
    int txReqFileSeqChecker = 0;
    /**
     * Row count of the latest reflect request, the denominator of the progress text.
     */
    int totalSeq = 0;
    /**
     * Column count of the latest reflect request. With totalSeq 4 and currentSeq 3 the popup shows
     * "75%".
     */
    int currentSeq = 0;
    private String deviceModel = "";

    /**
     * Bytes in an sfile packet besides its payload. A packet counts as complete when its length
     * equals sfileInfo.getSize() plus this value; a 100-byte payload needs 123 bytes.
     */
    private static final int TX_REFLECT_REQUEST_BASE_LENGTH = 23;

    /**
     * Static, so it is shared by all instances. Every target path is built as this directory plus
     * the title or label plus the body, and is then checked by isWithinRoot.
     */
    private static File rootPath;

    /**
     * Targets the activity's app view and caches the device model for status replies. It fixes the
     * root to the app's files directory and prebuilds the loading popup before any request can ask
     * for dimming. It installs the debug swipe listener only when a target view is set.
     */
    public R2DeviceEngine(MXPBaseActivity mxp) {
        this.mxp = mxp;
        R2DeviceEngineStatus.setTargetView(mxp.getAppView());
        this.deviceModel = DeviceUtil.getModel();
        setRootPath(new File(this.mxp.getFilesDir(), ""));

        initiallizeLoadingPopupWindow();

        if(R2DeviceEngineStatus.targetView != null) {
            R2DeviceEngineStatus.targetView.setOnTouchListener(newDebugSwipeListener());
        }
    }

    /**
     * Static setter for the shared root directory.
     */
    private static void setRootPath(File rootPath) {
        R2DeviceEngine.rootPath = rootPath;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The separator appended to the base keeps a sibling such as "/r/files2" from matching
     * "/r/files". "/r/files/a/b" passes, while "/r/files" itself and any path that throws on
     * resolving count as outside.
     */
    private static boolean isWithinRoot(File target) {
        try {
            String base = rootPath.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Server loop: it records the running thread, allocates the read buffer and binds the socket.
     * It then accepts clients and feeds every chunk they send to parseRequest until the run flag
     * clears or a socket error ends the thread.
     */
    @Override
    public void run() {
        synchronized (this) {
            this.runningThread = Thread.currentThread();
        }
        commBuffer = new byte[this.buffer];
        openServerSocket();
        int len;
        try {
            // Each pass accepts a new client, so after one host disconnects the server waits for
            // the next one instead of ending.
            while(R2DeviceEngineStatus.serverRunFlag && this.serverSocket != null) {

                if(R2DeviceEngineStatus.serverRunFlag && this.serverSocket != null) {
                    // Blocks until a client connects. Closing serverSocket from stop() ends this
                    // wait with a SocketException.
                    this.clientSocket = this.serverSocket.accept();
                    this.clientSocket.setKeepAlive(true);
                    this.input = this.clientSocket.getInputStream();
                    this.output = clientSocket.getOutputStream();
                    this.dos = new DataOutputStream(this.output);
                    while(this.input != null) {
                        if(R2DeviceEngineStatus.serverRunFlag == false)
                            break;
                        // Each read is handed on whole. TCP may split one packet over several
                        // reads or join several into one, so parseRequest, not this loop, finds
                        // the packet borders.
                        if((len = this.input.read(commBuffer)) > 0) {
                            this.receiveData = new byte[len];
                            System.arraycopy(commBuffer, 0, receiveData, 0, len);
                            parseRequest(receiveData);
                        } else if (len <= 0) {
                            // Abnormal termination on usb connection
                            if(R2DeviceEngineStatus.dimmingOn) {
                                // The connection error is reported only during a transfer, when
                                // dimming is on, and only while no error dialog has isBusy set.
                                if(!R2DeviceEngineStatus.isBusy) {
                                    String errorMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                                    errorMsg += "\n";
                                    errorMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
                                    showAlertDialogOnErrorUSB(errorMsg);
                                }
                            }
                            // Leaves the read loop, and the outer loop goes back to accept().
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException with the run flag off is the expected result of stop() closing the
            // sockets, so it only cleans up. With the flag still on, the link dropped, so it also
            // shows the connection error.
            if(!R2DeviceEngineStatus.serverRunFlag){
                this.stop();
            }
            else{
                this.stop();
                String errorMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                errorMsg += "\n";
                errorMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
                showAlertDialogOnErrorUSB(errorMsg);
            }
        } catch (IOException e) {
            // Any other I/O failure while the server should run tears this thread down and starts
            // a fresh one through restart(). The return keeps this thread from running stop() a
            // second time.
            if(R2DeviceEngineStatus.serverRunFlag){
                this.stop();
                this.restart();
                return;
            }
            this.stop();
        }
    }

    /**
     * Routes one or more packets by the command byte at index 2. Leftover bytes go back through
     * this method, so one chunk can hold several packets. A chunk of two bytes or fewer gets a
     * protocol error reply.
     */
    private void parseRequest(byte[] receiveData){
        if(receiveData.length > 2){
            byte[] restData;
            switch (receiveData[2]){
                case 34: // app info
                    appInfoResponse(receiveData);
                    break;
                case 33: // app status
                    // A status query is exactly three bytes. In a 5-byte chunk, bytes 0 to 2 are
                    // answered and bytes 3 and 4 are parsed again; being only two bytes, they then
                    // get a protocol error.
                    if(receiveData.length == 3){
                        appStatusResponse(receiveData);
                    }else if(receiveData.length > 3){
                        byte[] tempPacket = new byte[3];
                        System.arraycopy(receiveData, 0, tempPacket, 0, 3);
                        appStatusResponse(tempPacket);
                        restData = new byte[receiveData.length - 3];
                        System.arraycopy(receiveData, 3, restData, 0, receiveData.length - 3);
                        parseRequest(restData);
                    }
                    break;
                case 49: // reflect request
                    // reqReflectResponse parses any bytes after the request itself, so this case
                    // does not split the chunk.
                    reqReflectResponse(receiveData);
                    break;
                case 65: // reflect sfile
                    SfileInfo sfileInfo = new SfileInfo(receiveData);
                    // Too short for its declared payload: one more read is joined on. With a
                    // 100-byte payload (123 needed) and 80 bytes here, a further 30 give 110 and
                    // the joined bytes are parsed again, which reads once more. A further 50 give
                    // 130: the first 123 are processed and the last 7 are parsed again.
                    if(receiveData.length < sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                        try {
                            int len;
                            // Blocks on the socket from inside the dispatch. receiveData is a
                            // separate copy, so reusing commBuffer does not overwrite it.
                            if((len = this.input.read(commBuffer)) > 0) {
                                byte[] commData = new byte[len];
                                System.arraycopy(commBuffer, 0, commData, 0, len);

                                // if more command arrived or not
                                int fullCommandLength = receiveData.length + len;
                                byte[] fullCommand = new byte[fullCommandLength];
                                System.arraycopy(receiveData, 0, fullCommand, 0, receiveData.length);
                                System.arraycopy(commData, 0, fullCommand, receiveData.length, len);

                                if(receiveData.length < TX_REFLECT_REQUEST_BASE_LENGTH){
                                    // the header was incomplete, so the size is known only now
                                    parseRequest(fullCommand);
                                }
                                else if(fullCommandLength == sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                                    // The joined bytes form exactly one complete packet.
                                    txReflectSfileProcess(fullCommand);
                                }
                                else if(fullCommandLength < sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                                    // Still short: parsing again triggers another read.
                                    parseRequest(fullCommand);
                                }
                                else if(fullCommandLength > sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                                    // The joined bytes run past this packet: the packet is
                                    // processed first and the excess is then parsed as the next
                                    // request.
                                    byte[] txReflectSfileByte = new byte[sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH];
                                    byte[] cutByte = new byte[fullCommandLength - (sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH)];
                                    System.arraycopy(fullCommand, 0, txReflectSfileByte, 0, sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH);

                                    System.arraycopy(fullCommand, sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH, cutByte, 0, fullCommandLength - (sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH));
                                    txReflectSfileProcess(txReflectSfileByte);
                                    parseRequest(cutByte);
                                }
                            }
                        } catch (IOException e) {
                            // A failed follow-up read drops the partial packet with no reply.
                            LogUtil.log("R2Client", ">>> parseRequest TX_REFLECT_SFILE read error : " );
                        }
                    }else if(receiveData.length == sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                        // The chunk is exactly one complete packet.
                        txReflectSfileProcess(receiveData);
                    }else if(receiveData.length > sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH){
                        // The chunk holds this packet plus the start of the next: the packet is
                        // processed first, then the rest is parsed.
                        byte[] sFilePacket = new byte[sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH];
                        System.arraycopy(receiveData, 0, sFilePacket, 0, sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH);
                        txReflectSfileProcess(sFilePacket);
                        restData = new byte[receiveData.length - (sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH)];
                        System.arraycopy(receiveData, sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH, restData, 0, receiveData.length - (sfileInfo.getSize() + TX_REFLECT_REQUEST_BASE_LENGTH));
                        parseRequest(restData);
                    }
                    break;
                case 50: // cancel reflect
                    // A cancel also resets the part tracker, so the next multi-part transfer
                    // starts counting afresh.
                    cancelReflectProcess(receiveData);
                    this.txReqFileSeqChecker = 0;
                    break;
                default:
                    // undefined request
                    sendErrorResponse(receiveData, R2ClientErrors.R2_COMMAND_ERROR.getCode());
                    break;
            }
        } else {
            // Too short to hold a command byte.
            sendErrorResponse(receiveData, R2ClientErrors.R2_PROTOCOL_ERROR.getCode());
        }
    }

    /**
     * Handles one complete sfile packet. With no dialog open and a stored request whose major and
     * mode are non-zero, a count of 1 means a single-part file, above 1 means one part of several,
     * and anything else is rejected with code 104. While a dialog is open, the busy reply is sent
     * instead.
     */
    private void txReflectSfileProcess(byte[] sFile){
        // The root is reset on every packet, so all paths below resolve against the app's files
        // directory.
        this.setRootPath(new File(this.mxp.getFilesDir(), ""));

        SfileInfo sinfo = new SfileInfo(sFile);

        // isBusy is set while an error dialog is open (see showAlertDialogOnError); packets
        // arriving then get the busy reply further down.
        if(!R2DeviceEngineStatus.isBusy) {
            if (this.clientInfo != null) {

                if (this.clientInfo.getMajor() != 0x00 && this.clientInfo.getMode() != 0x00) {
                    // -1 means no failure so far; each failing step overwrites it with an
                    // R2ClientErrors code.
                    int errorCode = -1;
                    if (sinfo.getCount() == (short) 1) {
                        // START TX_REFLECT_SFILE PROCESS

                        /*
                            disk free space check
                        */
                        boolean isValidateStorageSpace = false;
                        // Not enough free space leaves isValidateStorageSpace false, which leads
                        // to the failure replies further down.
                        if (DiskSpaceUtil.hasEnoughSpace(sinfo.getSize(), false)) {
                            // Target path is root/(title, or label when the title is empty)/body.
                            // For example title "proj" and body "www/a.js" give
                            // root/proj/www/a.js.
                            String filePath = rootPath
                                    + "/" + (this.clientInfo.getTitleLength() > 0 ? this.clientInfo.getTitle() : this.clientInfo.getLabel())
                                    + "/" + this.clientInfo.getBody();

                            // A path that resolves outside the root is refused with a write error,
                            // and no file is touched.
                            if (!isWithinRoot(new File(filePath))) {
                                errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                            } else if (this.clientInfo.getKind() == 3) {
                                File originFile = new File(filePath);
                                File tempFile = null;

                                // TEMP FILE CREATION FROM ORIGINAL FILE
                                if (originFile.exists()) {
                                    tempFile = new File(filePath + "_");
                                    originFile.renameTo(tempFile);
                                } else {
                                    originFile.getParentFile().mkdirs();
                                    try {
                                        originFile.createNewFile();
                                    } catch (IOException e) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    }
                                }
                                //REPLACE TEMP FILE DATA TO ORIGIN FILE
                                FileOutputStream fos = null;
                                try {
                                    // A size of 0 writes no data here.
                                    if (sinfo.getSize() > 0) {
                                        fos = new FileOutputStream(new File(filePath));
                                        fos.write(sinfo.getPayload());
                                        fos.close();
                                    }
                                    // The backup is removed only after the new contents were
                                    // written.
                                    if (tempFile != null) {
                                        if (tempFile.exists()) {
                                            tempFile.delete();
                                        }
                                    }
                                    isValidateStorageSpace = true;
                                } catch (Exception e) {
                                    // restore the original file
                                    if (tempFile != null && tempFile.exists()) {
                                        // The backup is renamed back over the original name, so a
                                        // failed write leaves the previous contents in place.
                                        tempFile.renameTo(originFile);
                                    }
                                    errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                } finally {
                                    try {
                                        if (fos != null)
                                            fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } else if (this.clientInfo.getKind() == 2) {
                                File targetDir = new File(filePath);
                                FileOutputStream fos = null;
                                try {
                                    targetDir.getParentFile().mkdirs();
                                    if (sinfo.getSize() > 0) {
                                        fos = new FileOutputStream(targetDir);
                                        fos.write(sinfo.getPayload());
                                        fos.close();
                                    } else {
                                        targetDir.createNewFile();
                                    }
                                } catch (FileNotFoundException e) {
                                    errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                } catch (IOException e) {
                                    errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                } finally {
                                    try {
                                        if (fos != null)
                                            fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                                // Kind 2 counts as done only if no step recorded an error code.
                                isValidateStorageSpace = errorCode == -1;
                            } else if (this.clientInfo.getKind() == 1) {
                                new File(filePath).delete();
                                isValidateStorageSpace = true;
                            }
                        }

                        // On success, a tag reply with tag3 1 is sent, then a header reply with
                        // tag3 -64. Dimming ends when the column count equals the row count.
                        // clientInfo is cleared, so further sfile packets are dropped until the
                        // next reflect request.
                        if (isValidateStorageSpace) {
                            sinfo.setTag1(sinfo.getVersion());
                            sinfo.setTag2(sinfo.getKind());
                            sinfo.setTag3((byte) 1);

                            try {
                                this.dos.write(sinfo.toTagBytes(), 0, sinfo.toTagBytes().length);
                            } catch (IOException e) {
                                errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }

                            sinfo.setTag1(sinfo.getVersion());
                            sinfo.setTag2(sinfo.getKind());
                            sinfo.setTag3((byte) -64);

                            try {
                                this.dos.write(sinfo.toHeaderBytes(), 0, sinfo.toHeaderBytes().length);

                            } catch (IOException e) {
                                errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }
                            if(this.clientInfo.getColCount() == this.clientInfo.getRowCount())
                                this.adjustDimming(false);

                            this.clientInfo = null;
                        } else {
                            sinfo.setTag1(sinfo.getVersion());
                            sinfo.setTag2(sinfo.getKind());
                            sinfo.setTag3((byte) 2);

                            try {
                                this.dos.write(sinfo.toTagBytes(), 0, sinfo.toTagBytes().length);
                            } catch (IOException e) {
                                errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }

                            if (sinfo.getCount() == sinfo.getTotal()) {

                                // The stored request is dropped only when width equals height.
                                if(sinfo.getWidth() == sinfo.getHeight())
                                    this.clientInfo = null;

                                sinfo.setTag1(sinfo.getVersion());
                                sinfo.setTag2(sinfo.getKind());
                                sinfo.setTag3((byte) -63);

                                try {
                                    this.dos.write(sinfo.toHeaderBytes(), 0, sinfo.toHeaderBytes().length);
                                } catch (IOException e) {
                                    errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                sendErrorResponse(sFile, errorCode);
                            }
                            this.adjustDimming(false);
                        }
                    } else if (sinfo.getCount() > 1) {

                        // The tracker takes the first part's total, then follows each total that
                        // is exactly one higher; any other total leaves it unchanged.
                        if (this.txReqFileSeqChecker == 0) {
                            this.txReqFileSeqChecker = sinfo.getTotal();
                        }else if (sinfo.getTotal() == this.txReqFileSeqChecker + 1){
                            this.txReqFileSeqChecker = sinfo.getTotal();
                        }

                        // In the multi-part path, getTotal() acts as this part's position and
                        // getCount() as the number of parts. The buffer restarts when the position
                        // is 1, and the file is written when the two match.
                        if (sinfo.getSize() > 0) {
                            // A missing buffer, or a part at position 1, starts a new buffer, so
                            // stale data from an unfinished transfer is discarded.
                            if (this.fullFileData == null || sinfo.getTotal() == 1) {
                                this.fullFileData = new byte[sinfo.getSize()];
                                System.arraycopy(sinfo.getPayload(), 0, this.fullFileData, 0, sinfo.getSize());
                            } else {
                                // Appends by copying into a larger array. Parts of 4096, 4096 and
                                // 100 bytes grow the buffer to 4096, 8192 and 8292 bytes.
                                byte[] oldData = new byte[this.fullFileData.length];
                                System.arraycopy(this.fullFileData, 0, oldData, 0, this.fullFileData.length);
                                this.fullFileData = new byte[oldData.length + sinfo.getSize()];
                                System.arraycopy(oldData, 0, this.fullFileData, 0, oldData.length);
                                System.arraycopy(sinfo.getPayload(), 0, this.fullFileData, oldData.length, sinfo.getSize());
                            }

                            // Every part with data is acknowledged with tag3 1.
                            sinfo.setTag1(sinfo.getVersion());
                            sinfo.setTag2(sinfo.getKind());
                            sinfo.setTag3((byte) 1);

                            try {
                                if (this.dos != null){
                                    this.dos.write(sinfo.toTagBytes(), 0, sinfo.toTagBytes().length);
                                }
                            } catch (IOException e) {
                                errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }
                        } else {
                            // A part with no data gets tag3 2 and an error response carrying the
                            // current errorCode.
                            sinfo.setTag1(sinfo.getVersion());
                            sinfo.setTag2(sinfo.getKind());
                            sinfo.setTag3((byte) 2);

                            try {
                                if (this.dos != null)
                                    this.dos.write(sinfo.toTagBytes(), 0, sinfo.toTagBytes().length);
                            } catch (IOException e) {
                                errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }

                            sendErrorResponse(sFile, errorCode);

                        }

                        // Last part: the gathered buffer is written in one go.
                        if (sinfo.getCount() == sinfo.getTotal()) {

                            //SPACE LEFT CHECK
                            if (this.fullFileData != null && DiskSpaceUtil.hasEnoughSpace(this.fullFileData.length, false)) {
                                String filePath = rootPath
                                        + "/" + (this.clientInfo.getTitleLength() > 0 ? this.clientInfo.getTitle() : this.clientInfo.getLabel())
                                        + "/" + this.clientInfo.getBody();

                                // The same root check as in the single-part path.
                                if (!isWithinRoot(new File(filePath))) {
                                    errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                } else if (this.clientInfo.getKind() == 3) {
                                    File originFile = new File(filePath);
                                    originFile.getParentFile().mkdirs();
                                    File tempFile = null;
                                    // TEMP FILE CREATION FROM ORIGINAL FILE
                                    if (originFile.exists()) {
                                        tempFile = new File(filePath + "_");
                                        originFile.renameTo(tempFile);
                                    }

                                    //REPLACE TEMP FILE DATA TO ORIGIN FILE
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(new File(filePath));
                                        fos.write(this.fullFileData);

                                        if (tempFile != null) {
                                            if (tempFile.exists()) {
                                                tempFile.delete();
                                            }
                                        }
                                    } catch (FileNotFoundException e) {
                                        // On a failed open or write the backup is restored and a
                                        // remove error is recorded.
                                        if (tempFile != null && tempFile.exists()) {
                                            tempFile.renameTo(originFile);
                                        }
                                        errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                    } catch (IOException e) {
                                        if (tempFile != null && tempFile.exists()) {
                                            tempFile.renameTo(originFile);
                                        }
                                        errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                    } finally {
                                        try {
                                            if (fos != null)
                                                fos.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                                else if (this.clientInfo.getKind() == 2) {
                                    File targetDir = new File(filePath);
                                    if (!targetDir.exists()) {
                                        targetDir.getParentFile().mkdirs();
                                        try {
                                            targetDir.createNewFile();
                                        } catch (IOException e) {
                                            errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                        }
                                    }
                                    FileOutputStream fos = null;

                                    try {
                                        fos = new FileOutputStream(targetDir);
                                        fos.write(this.fullFileData);
                                    } catch (FileNotFoundException e) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    } catch (IOException e) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    } finally {
                                        try {
                                            if (fos != null)
                                                fos.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }

                                // The buffer is dropped after every write attempt, whatever its
                                // result, so the next transfer starts empty.
                                this.fullFileData = null;

                                sinfo.setTag1(sinfo.getVersion());
                                sinfo.setTag2(sinfo.getKind());
                                // The header reply carries tag3 -64 while errorCode is still -1,
                                // and -63 once any step failed.
                                sinfo.setTag3(errorCode == -1 ? (byte) -64 : (byte) -63);

                                try {
                                    if (this.dos != null){
                                        this.dos.write(sinfo.toHeaderBytes(), 0, sinfo.toHeaderBytes().length);
                                    }
                                } catch (IOException e) {
                                    errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                if (errorCode != -1)
                                    sendErrorResponse(sFile, errorCode);

                                // When width equals height the request is finished: clientInfo and
                                // the tracker are cleared. Dimming ends only on the last request
                                // of the batch, and progress is updated; currentSeq 2 of totalSeq
                                // 4 shows "50%", and a single request shows "100%".
                                if(sinfo.getWidth() == sinfo.getHeight()) {
                                    this.clientInfo = null;
                                    this.txReqFileSeqChecker = 0;
                                    if(this.totalSeq == this.currentSeq)
                                        this.adjustDimming(false);
                                    setLoadingTextView((totalSeq == 1 ? "100%" : currentSeq * 100 / totalSeq + "%" ));

                                }
                            } else {
                                // No gathered data or too little space: a header reply with tag3
                                // -63, error code 202, and the tracker and dimming are reset.
                                sinfo.setTag1(sinfo.getVersion());
                                sinfo.setTag2(sinfo.getKind());
                                sinfo.setTag3((byte) -63);

                                try {
                                    if (this.dos != null){
                                        this.dos.write(sinfo.toHeaderBytes(), 0, sinfo.toHeaderBytes().length);
                                    }
                                } catch (IOException e) {
                                    errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }

                                sendErrorResponse(sFile, 202);

                                this.txReqFileSeqChecker = 0;
                                this.adjustDimming(false);
                            }
                        }
                    } else {
                        // A count below 1 cannot be a valid part number: a header reply with tag3
                        // -63 and error code 104 are sent, and dimming ends.
                        sinfo.setTag1(sinfo.getVersion());
                        sinfo.setTag2(sinfo.getKind());
                        sinfo.setTag3((byte) -63);

                        try {
                            if (this.dos != null){
                                this.dos.write(sinfo.toHeaderBytes(), 0, sinfo.toHeaderBytes().length);
                            }
                        } catch (IOException e) {
                            errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                        }
                        sendErrorResponse(sFile, 104);
                        this.adjustDimming(false);
                    }
                }
            } else {
                // ignore not requested sfile
                R2DeviceEngineStatus.isBusy = false;
            }
        }else{
            // While busy, the sfile bytes are read as a request header and answered with extra3
            // -64 and extra5 16, the same reply reqReflectResponse sends when busy.
            RequestInfo ci = new RequestInfo(sFile);
            ci.setExtra1(ci.getMajor());
            ci.setExtra2(ci.getMinor());
            ci.setExtra3((byte) -64);
            ci.setExtra4(ci.getMode());
            ci.setExtra5((byte) 16);
            try {
                if (this.dos != null){
                    this.dos.write(ci.toExtraBytes(), 0, ci.toExtraBytes().length);
                    this.dos.flush();
                }
                LogUtil.log("R2Client", ">>> reqReflectResponse RESP_OK but busy at " + (this.clientInfo != null ? this.clientInfo.getBody() : null));
            } catch (IOException e) {
                LogUtil.log("R2Client", ">>> reqReflectResponse dos.write error (busy) : " + e.getMessage());
            }
        }

        // Every handled packet refreshes the engine's update time.
        R2DeviceEngineStatus.setUpdateTime(this.mxp);
    }

    /**
     * Synchronized with the thread capture in run(). It flushes and closes the streams and then
     * the sockets. An IOException skips the remaining steps of the try block, so the finally block
     * closes both sockets a second time to be sure they end up closed.
     */
    public synchronized void stop(){
        this.isStopped = true;

        try {
            if(this.dos != null){
                this.dos.flush();
                this.dos.close();
            }
            if(this.input != null)
                this.input.close();
            if(this.output != null){
                this.output.flush();
                this.output.close();
            }
            if(this.clientSocket != null) {
                // Both directions are shut down before close so a read blocked in run() returns.
                this.clientSocket.shutdownInput();
                this.clientSocket.shutdownOutput();
                this.clientSocket.close();
            }
            if(this.serverSocket != null)
                this.serverSocket.close();
        } catch (IOException e) {
        } finally {
            try {
                if(this.clientSocket != null)
                    this.clientSocket.close();
                if(this.serverSocket != null)
                    this.serverSocket.close();
            } catch (IOException e) {
            }
        }


    }

    private void openServerSocket(){
        try {
            if(this.serverSocket != null) {
                this.serverSocket = null;
                this.serverSocket = new ServerSocket(this.SERVER_PORT, 0, InetAddress.getByName("127.0.0.1"));
            }else{
                this.serverSocket = new ServerSocket(this.SERVER_PORT, 0, InetAddress.getByName("127.0.0.1"));
            }
        } catch (IOException e) {
            closeServerSocket();
        }
    }

    /**
     * Retries close() until it goes through. With a socket present and closed, it calls restart(),
     * which starts a new server thread; with no socket it returns at once.
     */
    private void closeServerSocket() {
        boolean socketClosed = false;
        while (!socketClosed) {
            try {
                if(this.serverSocket != null) {
                    this.serverSocket.close();
                    if(this.serverSocket.isClosed()) {
                        socketClosed = true;
                        this.restart();
                    }
                }
                else {
                    socketClosed = true;
                }
            } catch (IOException e) {
                continue;
            }
        }
    }

    /**
     * Drops the old socket and stream references without closing them; run() calls stop() before
     * it. It then starts a new thread on this same engine, whose run() allocates a new buffer and
     * binds again.
     */
    public void restart(){

        this.serverSocket = null;
        this.runningThread = null;

        this.clientSocket = null;
        this.input = null;
        this.output = null;
        this.dos = null;
        this.commBuffer = null;

        new Thread(this).start();
    }

    /**
     * Builds the app info reply in a zeroed 4096-byte scratch array. Byte 0 is 17, byte 1 echoes
     * the request's byte 1, byte 2 is -64, byte 3 echoes the command byte and byte 4 is 0. Then
     * come a 2-byte big-endian package name length and the name, then a 2-byte length and the
     * UTF-8 app label. For package "com.x", bytes 5 and 6 are 0x00 0x05, the name fills 7 to 11
     * and the label length sits at 12 and 13.
     */
    private void appInfoResponse(byte[] receiveData){
        byte[] app_info = new byte[this.buffer];
        app_info[0] = 17;
        app_info[1] = receiveData[1];

        app_info[2] = -64;
        app_info[3] = receiveData[2];
        app_info[4] = 0x00;

        // The length counts characters, while the name is written as bytes; for an ASCII package
        // name the two are equal.
        byte[] pkgLength = ByteBuffer.allocate(2).putShort((short) this.mxp.getPackageName().length()).array();

        app_info[5] = pkgLength[0];
        app_info[6] = pkgLength[1];

        int nIndex = 7;

        byte[] pkgName = this.mxp.getPackageName().getBytes();

        // Zero bytes are skipped, so none can end up inside the reply.
        for(byte pn: pkgName){
            if(pn != (byte)0x00)
                app_info[nIndex++] = pn;
        }

        byte[] appName = this.mxp.getApplicationInfo().loadLabel(this.mxp.getPackageManager()).toString().getBytes(StandardCharsets.UTF_8);
        byte[] appNameLength = ByteBuffer.allocate(2).putShort((short) appName.length).array();

        app_info[nIndex++] = appNameLength[0];
        app_info[nIndex++] = appNameLength[1];

        for(byte an: appName){
            if(an != (byte)0x00)
                app_info[nIndex++] = an;
        }

        // Past the written bytes the scratch array is still zero, so the search stops at nIndex
        // and the reply holds exactly the bytes written.
        for(int idx=nIndex; idx<this.buffer; idx++){
            if(app_info[idx] == 0){
                nIndex = idx;
                break;
            }
        }

        byte[] appInfoTx = new byte[nIndex];
        System.arraycopy(app_info, 0, appInfoTx, 0, nIndex);

        try {
            // Written and flushed at once so the host gets the reply without waiting.
            this.dos.write(appInfoTx, 0, nIndex);
            this.dos.flush();
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> appInfoResponse dos.write error : " + e.getMessage());
        }
    }

    /**
     * Same layout as the app info reply, but the second length-prefixed field is the device model
     * cached in the constructor instead of the app label. No flush follows the write.
     */
    private void appStatusResponse(byte[] receiveData){
        byte[] app_info = new byte[this.buffer];
        app_info[0] = 17;
        app_info[1] = receiveData[1];

        app_info[2] = -64;
        app_info[3] = receiveData[2];
        app_info[4] = 0x00;

        byte[] pkgLength = ByteBuffer.allocate(2).putShort((short) this.mxp.getPackageName().length()).array();

        app_info[5] = pkgLength[0];
        app_info[6] = pkgLength[1];

        int nIndex = 7;

        byte[] pkgName = this.mxp.getPackageName().getBytes();

        for(byte pn: pkgName){
            if(pn != (byte)0x00)
                app_info[nIndex++] = pn;
        }

        // The model length counts characters, written as a 2-byte big-endian value.
        byte[] deModelNameLength = ByteBuffer.allocate(2).putShort((short) this.deviceModel.length()).array();

        app_info[nIndex++] = deModelNameLength[0];
        app_info[nIndex++] = deModelNameLength[1];

        byte[] deModelName = this.deviceModel.getBytes();

        for(byte an: deModelName){
            if(an != (byte)0x00)
                app_info[nIndex++] = an;
        }

        // As in appInfoResponse, this search leaves nIndex at the end of the written bytes.
        for(int idx=nIndex; idx<this.buffer; idx++){
            if(app_info[idx] == 0){
                nIndex = idx;
                break;
            }
        }

        byte[] appInfoTx = new byte[nIndex];
        System.arraycopy(app_info, 0, appInfoTx, 0, nIndex);

        try {
            this.dos.write(appInfoTx, 0, nIndex);
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> appStatusResponse dos.write error : " + e.getMessage());
        }
    }

    /**
     * Handles a reflect request. With no dialog open, it stores the request, starts dimming and
     * progress, and then removes the file, creates an empty one, or only acknowledges, depending
     * on kind and file size. Any bytes after the request are parsed as the next packet.
     */
    private void reqReflectResponse(byte[] receiveData){
        //CLIENT RESPONSE TO DEVICE REQ_REFLECT
        if(!R2DeviceEngineStatus.isBusy) {
            // Stored for txReflectSfileProcess, which needs it to place the payloads that follow.
            this.clientInfo = new RequestInfo(receiveData);

            // adjustDimming(true) posts its UI work first, and setLoadingTextView below posts
            // afterwards, so the text lands on the popup that adjustDimming may rebuild.
            adjustDimming(true);

            if(this.clientInfo != null) {
                this.totalSeq = this.clientInfo.getRowCount();
                this.currentSeq = this.clientInfo.getColCount();
            }
            // A single request shows "0%". Row count 4 with column 1 shows "25%".
            setLoadingTextView((totalSeq == 1 ? "0%" : currentSeq * 100 / totalSeq + "%" ));

            if (this.clientInfo.getMajor() != 0x00 && this.clientInfo.getMode() != 0x00) {
                // Kind 1 deletes the file now. The acknowledgement with extra3 -64 is sent whether
                // or not a file was there.
                if (this.clientInfo.getKind() == 1) {
                    File pathDir = new File(rootPath
                            + "/" + (this.clientInfo.getTitleLength() > 0 ? this.clientInfo.getTitle() : this.clientInfo.getLabel())
                            + "/" + this.clientInfo.getBody());

                    // Only a file inside the root that exists is deleted.
                    if (isWithinRoot(pathDir) && pathDir.exists()) {
                        pathDir.delete();
                    }
                    this.clientInfo.setExtra1(this.clientInfo.getMajor());
                    this.clientInfo.setExtra2(this.clientInfo.getMinor());
                    this.clientInfo.setExtra3((byte) -64);
                    this.clientInfo.setExtra4(this.clientInfo.getMode());
                    this.clientInfo.setExtra5((byte) 0);

                    try {
                        if (this.dos != null) {
                            this.dos.write(this.clientInfo.toExtraBytes(), 0, this.clientInfo.toExtraBytes().length);
                            this.dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse REMOVE dos.write error : " + e.getMessage());
                    }

                    // Dimming ends for a single request or the last one of a batch.
                    if (this.clientInfo.getRowCount() == 1 || this.clientInfo.getColCount() == this.clientInfo.getRowCount())
                        adjustDimming(false);

                } else if (this.clientInfo.getFileSize() == 0) {

                    //CREATE(ADD, EDIT) EMPTY FILE AND RETURN SUCCESS, OR THE ERROR IF IT CANNOT BE MADE
                    int errorCode = -1;
                    File targetDir = new File(rootPath
                            + "/" + (this.clientInfo.getTitleLength() > 0 ? this.clientInfo.getTitle() : this.clientInfo.getLabel())
                            + "/" + this.clientInfo.getBody());

                    // A path outside the root creates nothing and is answered with a write error.
                    if (!isWithinRoot(targetDir)) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 invalid target path");
                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                    } else if (this.clientInfo.getKind() == 2) {
                        try {
                            targetDir.getParentFile().mkdirs();
                            targetDir.createNewFile();
                        } catch (IOException e) {
                            LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file ADD error : " + e.getMessage());
                            errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                        }
                    } else if (this.clientInfo.getKind() == 3) {
                        //TEMP FILE CREATION FOR TARGET DIR
                        if (targetDir.exists()) {
                            // The existing file is moved to path plus "_" and an empty file is
                            // created in its place. The backup is deleted whether or not creating
                            // the new file worked.
                            File tempDir = new File(targetDir + "_");
                            targetDir.renameTo(tempDir);
                            targetDir = new File(rootPath
                                    + "/" + (this.clientInfo.getTitleLength() > 0 ? this.clientInfo.getTitle() : this.clientInfo.getLabel())
                                    + "/" + this.clientInfo.getBody());
                            try {
                                targetDir.getParentFile().mkdirs();
                                targetDir.createNewFile();
                            } catch (IOException e) {
                                LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT error : " + e.getMessage());
                                errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                            }
                            tempDir.delete();
                        } else {
                            targetDir.getParentFile().mkdirs();
                            try {
                                targetDir.createNewFile();
                            } catch (IOException e) {
                                LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : " + e.getMessage());
                                errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                            }
                        }
                    }

                    this.clientInfo.setExtra1(this.clientInfo.getMajor());
                    this.clientInfo.setExtra2(this.clientInfo.getMinor());
                    // extra3 is -64 while errorCode is still -1 and -63 after a failure.
                    this.clientInfo.setExtra3(errorCode == -1 ? (byte) -64 : (byte) -63);
                    this.clientInfo.setExtra4(this.clientInfo.getMode());
                    this.clientInfo.setExtra5((byte) 0);

                    try {
                        if (this.dos != null) {
                            this.dos.write(this.clientInfo.toExtraBytes(), 0, this.clientInfo.toExtraBytes().length);
                            this.dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : " + e.getMessage());
                    }
                    // An error response, and with it an error dialog, follows only a failed
                    // create.
                    if (errorCode != -1)
                        sendErrorResponse(receiveData, errorCode);

                    if (this.clientInfo.getRowCount() == 1 || this.clientInfo.getColCount() == this.clientInfo.getRowCount())
                        adjustDimming(false);
                } else {
                    //RESPONSE with SUCCESS TAG
                    this.clientInfo.setExtra1(this.clientInfo.getMajor());
                    this.clientInfo.setExtra2(this.clientInfo.getMinor());
                    this.clientInfo.setExtra3((byte) -64);
                    this.clientInfo.setExtra4(this.clientInfo.getMode());
                    this.clientInfo.setExtra5((byte) 0);

                    try {
                        if (this.dos != null) {
                            this.dos.write(this.clientInfo.toExtraBytes(), 0, this.clientInfo.toExtraBytes().length);
                            this.dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : " + e.getMessage());
                    }
                }
            } else {
                // Major or mode is 0: reply with extra3 -63 and an error response whose code names
                // the first zero field. Major 0 gives 101, otherwise a zero minor gives 102,
                // otherwise mode 0 gives 103.
                this.clientInfo.setExtra1(this.clientInfo.getMajor());
                this.clientInfo.setExtra2(this.clientInfo.getMinor());
                this.clientInfo.setExtra3((byte) -63);
                this.clientInfo.setExtra4(this.clientInfo.getMode());
                this.clientInfo.setExtra5((byte) 0);

                try {
                    if (this.dos != null) {
                        this.dos.write(this.clientInfo.toExtraBytes(), 0, this.clientInfo.toExtraBytes().length);
                        this.dos.flush();
                    }
                    LogUtil.log("R2Client", ">>> reqReflectResponse RESP_ERROR at " + this.clientInfo.getBody());
                } catch (IOException e) {
                }
                sendErrorResponse(receiveData, this.clientInfo.getMajor() == 0x00 ? 101 : (this.clientInfo.getMinor() == 0x00 ? 102 : (this.clientInfo.getMode() == 0x00 ? 103 : 0)));
                adjustDimming(false);
            }

            // bytes after the request (an end offset of 0 means it did not parse) come after its reply
            if(clientInfo.getEndOffset() > 0 && receiveData.length > clientInfo.getEndOffset()){
                byte[] unDefinedByte = new byte[receiveData.length - clientInfo.getEndOffset()];
                System.arraycopy(receiveData, clientInfo.getEndOffset(), unDefinedByte, 0, receiveData.length - clientInfo.getEndOffset());
                this.parseRequest(unDefinedByte);
            }
        }else{
            // While a dialog is open, no request is stored. The busy reply with extra5 16 is sent
            // and dimming ends.
            RequestInfo ci = new RequestInfo(receiveData);
            ci.setExtra1(ci.getMajor());
            ci.setExtra2(ci.getMinor());
            ci.setExtra3((byte) -64);
            ci.setExtra4(ci.getMode());
            ci.setExtra5((byte) 16);
            try {
                if (this.dos != null){
                    this.dos.write(ci.toExtraBytes(), 0, ci.toExtraBytes().length);
                    this.dos.flush();
                }
            } catch (IOException e) {
                LogUtil.log("R2Client", ">>> reqReflectResponse dos.write error (busy) : " + e.getMessage());
            }
            adjustDimming(false);
        }

        // Refreshes the engine's update time after every reflect request.
        R2DeviceEngineStatus.setUpdateTime(this.mxp);
    }



    /**
     * TextViews may only be changed on the UI thread, so the text is posted there. It goes to
     * whichever progress view the popup holds when the Runnable runs.
     */
    private void setLoadingTextView(final String text){
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                R2DeviceEngine.this.loadingTextView.setText(text);
            }
        });
    }

    /**
     * Echoes the request header with the third field -64, then drops the stored request and any
     * gathered parts, so later sfile packets are ignored. The cancel dialog opens only during a
     * transfer and while no dialog is open.
     */
    private void cancelReflectProcess(byte[] cancelReceiveData){
        PacketHeader reqClientInfo = new PacketHeader(cancelReceiveData);
        reqClientInfo.setFirst(reqClientInfo.getMajor());
        reqClientInfo.setSecond(reqClientInfo.getMinor());
        reqClientInfo.setThird((byte) -64);
        reqClientInfo.setFourth(reqClientInfo.getMode());

        try {
            this.dos.write(reqClientInfo.toBytes(), 0, reqClientInfo.toBytes().length);
            this.dos.flush();
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> cancelReflectProcess dos.write error (resp retry) : " + e.getMessage());
        }

        this.clientInfo = null;
        this.fullFileData = null;

        if(!R2DeviceEngineStatus.isBusy && R2DeviceEngineStatus.dimmingOn) {
            String errorMsg = "Error Code : " + R2ClientErrors.R2_CANCEL_ERROR.getCode();
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_CANCEL_ERROR.getMessage();
            showAlertDialogOnError(errorMsg);
        }
    }

    /**
     * Builds the reply from the request bytes, with the sequence field carrying the code (-1
     * becomes 0). It writes it when a client is connected, and returns true even when no stream
     * exists. Every call then opens an error dialog, which sets isBusy, so new reflect requests
     * get the busy reply until the dialog is confirmed.
     */
    private boolean sendErrorResponse(byte[] oneByteData, int code){
        boolean result = false;
        PacketBuilder respClientInfo = new PacketBuilder(oneByteData);

        respClientInfo.setSequence((code == -1)? 0 : code);

        try {
            if(this.dos != null) {
                this.dos.write(respClientInfo.build(), 0, respClientInfo.build().length);
                this.dos.flush();
            }
            result = true;
        } catch (IOException e) {

        }

        String errorMsg = "Error Code : " + code;
        // Five known codes get their message added to the dialog; any other code shows only its
        // number.
        if(code == R2ClientErrors.R2_COMMAND_ERROR.getCode()) {
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_COMMAND_ERROR.getMessage();
        }else if(code == R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode()) {
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_FILE_REMOVE_ERROR.getMessage();
        }else if(code == R2ClientErrors.R2_FILE_WRITE_ERROR.getCode()) {
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_FILE_WRITE_ERROR.getMessage();
        }else if(code == R2ClientErrors.R2_PROTOCOL_ERROR.getCode()) {
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_PROTOCOL_ERROR.getMessage();
        }else if(code == R2ClientErrors.R2_INTERNAL_ERROR.getCode()) {
            errorMsg += "\n";
            errorMsg += R2ClientErrors.R2_INTERNAL_ERROR.getMessage();
        }
        showAlertDialogOnError(errorMsg);

        return result;
    }

    public void adjustDimming(boolean dimmingOn) {
        // The flag is set at once on the calling thread, while the Runnable reads it only later on
        // the UI thread. After a quick on then off, both posted Runnables see off.
        R2DeviceEngineStatus.setDimmingOn(dimmingOn);
        // the loading popup is built on the UI thread below: its animation start needs a looper,
        // which the engine's thread lacks

        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams layoutParams = mxp.getWindow().getAttributes();
                // The debug overlay is created on first use so its popup can be queried below.
                if (DebugOverlay.getPopup() == null) {
                    DebugOverlay.init(mxp);
                }
                // while the overlay is open the window keeps the alpha the overlay gave it
                boolean overlayShowing = DebugOverlay.getPopup().isShowing();
                if (!overlayShowing) {
                    // The window dims to half opacity during a transfer and returns to full
                    // opacity after.
                    layoutParams.alpha = R2DeviceEngineStatus.dimmingOn ? 0.5f : 1.0f;
                }
                if (R2DeviceEngineStatus.dimmingOn) {
                    if (pwLoading == null) {
                        initiallizeLoadingPopupWindow();
                    }
                    if (!pwLoading.isShowing()) {
                        // The popup is shown on a later pass of the view's queue through
                        // showLoadingPopup, which checks again that it is still unshown.
                        R2DeviceEngineStatus.targetView.post(showLoadingPopup);
                    }
                    // The window ignores touches while the loading popup is up, so the app cannot
                    // be used during a transfer.
                    mxp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    if (pwLoading != null) {
                        // The dismissed popup is dropped, so the next dimming builds a new one
                        // with a fresh animation.
                        pwLoading.dismiss();
                        pwLoading = null;
                    }
                    mxp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Ending a transfer also closes an open debug overlay and restores full
                    // opacity. adjustDimmingOnly acts here because the flag is already off.
                    if (overlayShowing) {
                        DebugOverlay.hidePopup();
                        adjustDimmingOnly(false);
                    }
                }
                if (!overlayShowing) {
                    // Applying the attributes is what makes the new alpha take effect.
                    mxp.getWindow().setAttributes(layoutParams);
                }
            }
        });

        // Each dimming change refreshes the engine's update time.
        R2DeviceEngineStatus.setUpdateTime(this.mxp);
    }

    /**
     * Shows the loading popup over the app view; posted to the view, which can then anchor it.
     */
    private final Runnable showLoadingPopup = new Runnable() {
        @Override
        public void run() {
            // Checked again because adjustDimming(false) may have dismissed the popup and set it
            // to null between the post and this run.
            if (pwLoading != null && !pwLoading.isShowing()) {
                pwLoading.showAtLocation(R2DeviceEngineStatus.targetView, Gravity.CENTER, 0, 0);
            }
        }
    };

    /**
     * Changes only the window alpha, with no popup or touch flags, for the debug overlay. It does
     * nothing while a transfer has dimming on, so a swipe cannot undo that dimming; the flag is
     * read on the calling thread.
     */
    final void adjustDimmingOnly(boolean dimmingOn) {
        if(!R2DeviceEngineStatus.dimmingOn) {
            this.mxp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = R2DeviceEngine.this.mxp.getWindow().getAttributes();
                    if (dimmingOn) {
                        layoutParams.alpha = 0.5f;

                    } else {
                        layoutParams.alpha = 1.0f;
                    }
                    R2DeviceEngine.this.mxp.getWindow().setAttributes(layoutParams);
                }
            });
        }
    }

    private void showAlertDialogOnError(String error){

        // isBusy is set before the dialog is posted, so the engine answers with the busy reply
        // from this moment on.
        R2DeviceEngineStatus.isBusy = true;
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(R2DeviceEngine.this.mxp, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("R2 CLIENT EXCEPTION");
                builder.setMessage(error);
                builder.setPositiveButton("CONFIRM",null);
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The button exists only once the dialog is shown. Replacing its click
                        // listener here means the dismiss and the steps after it happen in this
                        // code.
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                R2DeviceEngineStatus.setIsBusy(false);
                                // Repeats dismiss() until it returns without an exception, logging
                                // each failed try.
                                while(true) {
                                    try {
                                        dialog.dismiss();

                                        break;
                                    }catch (Exception e) {
                                        LogUtil.log(">>>>", "R2 CLIENT DIALOG");

                                        continue;
                                    }
                                }

                                // Dimming ends after confirm only if no other dialog has set
                                // isBusy again and dimming is still on.
                                if(!R2DeviceEngineStatus.isBusy && R2DeviceEngineStatus.dimmingOn) {
                                    adjustDimming(false);
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    public void showAlertDialogOnErrorUSB(String error){

        // Same dialog as showAlertDialogOnError, but confirm always ends dimming, with no check of
        // the busy or dimming flags.
        R2DeviceEngineStatus.setIsBusy(true);
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(R2DeviceEngine.this.mxp, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("R2 CLIENT EXCEPTION");
                builder.setMessage(error);
                builder.setPositiveButton("CONFIRM",null);
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                R2DeviceEngineStatus.setIsBusy(false);
                                dialog.dismiss();
                                R2DeviceEngine.this.adjustDimming(false);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Builds the full-screen loading popup once: a spinning image, a fixed caption and the
     * progress text view that setLoadingTextView writes to. It does nothing while a popup already
     * exists.
     */
    final void initiallizeLoadingPopupWindow() {
        if (this.pwLoading == null) {
            LinearLayout layout = new LinearLayout(this.mxp.getContext());
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(layoutParam);

            LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ImageView loadingImageView = new ImageView(this.mxp.getContext());
            // The "refresh" drawable is looked up by name at run time, so it must exist in the
            // app's own resources.
            loadingImageView.setImageDrawable(this.mxp.getResources().getDrawable(this.mxp.getContext().getResources().getIdentifier("refresh", "drawable", this.mxp.getContext().getPackageName())));

            // Turns the image from 350 to 0 degrees around its centre, a counter-clockwise spin of
            // 800 ms, repeated without end at constant speed.
            final RotateAnimation rotation = new RotateAnimation(350, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(800);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());

            loadingImageView.setDrawingCacheEnabled(true);
            // The animation is restarted on every layout change, so it also runs once the popup
            // actually lays the image out.
            loadingImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    rotation.reset();
                    loadingImageView.startAnimation(rotation);
                }
            });
            loadingImageView.startAnimation(rotation);
            layout.addView(loadingImageView);

            LinearLayout.LayoutParams layoutParam3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView RunningTextView = new TextView(this.mxp.getContext());
            RunningTextView.setGravity(Gravity.CENTER);
            RunningTextView.setLayoutParams(layoutParam3);
            RunningTextView.setText("Reflecting Project Changes");
            layout.addView(RunningTextView);

            this.loadingTextView = new TextView(this.mxp.getContext());
            this.loadingTextView.setGravity(Gravity.CENTER);
            this.loadingTextView.setLayoutParams(layoutParam2);
            layout.addView(this.loadingTextView);

            // The popup fills the screen, and its layout centres the three views.
            this.pwLoading = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Moves the status target and the debug swipe listener to a new app view; a null view is
     * ignored.
     */
    public void setDebugViewTouchListener(MXPWebView appView) {

        if(appView != null) {
            R2DeviceEngineStatus.setTargetView(appView);
            R2DeviceEngineStatus.targetView.setOnTouchListener(newDebugSwipeListener());
        }
    }

    /**
     * A left swipe from the right edge opens the debug overlay, a right swipe closes it, and any
     * touch while it is open closes it.
     */
    private SwipeListener newDebugSwipeListener() {
        return new SwipeListener(mxp) {
            @Override
            public void onSwipeLeft() {
                // The overlay is initialised again before every show, then the window is dimmed
                // without blocking touches.
                DebugOverlay.init(mxp);
                DebugOverlay.showPopup();
                adjustDimmingOnly(true);
            }

            @Override
            public void onSwipeRight() {
                // A right swipe closes the overlay and restores full opacity, unless a transfer
                // has dimming on.
                DebugOverlay.hidePopup();
                adjustDimmingOnly(false);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch while the overlay is open closes it first. The event is then passed to
                // the base listener, which detects the swipe.
                if (DebugOverlay.getPopup() != null && DebugOverlay.getPopup().isShowing()) {
                    DebugOverlay.hidePopup();
                    adjustDimmingOnly(false);
                }
                return super.onTouch(v, event);
            }
        };
    }

}
