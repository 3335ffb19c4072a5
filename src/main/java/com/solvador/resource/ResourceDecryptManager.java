/*
 * Decrypts script resources into strings. Encrypted bytes are read from the app's files directory
 * or from APK assets and streamed through an AES-based file decryptor into memory. One lazily
 * created instance keeps the context of its first caller. decryptScript acts only on file URLs,
 * and it reports any failure and then returns an empty string.
 */
package com.solvador.resource;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.AesDecryptor;
import com.solvador.util.crypto.FileDecryptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/*
 * Resource 를 디코드 시키는 매니저
 */

public final class ResourceDecryptManager {
    private Context context = null;
    private FileDecryptor decryptor = null;
    private static ResourceDecryptManager instance = null;
    private HashMap<String, String> cache = null;
    private final String logTag = "MXPResourceDecryptManager";

    private ResourceDecryptManager(Context context) {
        this.context = context;
        this.decryptor = new FileDecryptor(new AesDecryptor());
        this.cache = new HashMap<>();
    }

    public static ResourceDecryptManager getInstance(MXPBaseActivity context) {
        // The activity passed on the first call is kept as the context for all later calls.
        if (ResourceDecryptManager.instance == null) {
            ResourceDecryptManager.instance = new ResourceDecryptManager(context);
        }
        return ResourceDecryptManager.instance;
    }

    /* 여기서 스크립트를 디코딩 */
    public final String decryptScript(String fileURL, String restoredPath) {
        LogUtil.log(logTag, "Javascript is decrypting[" + fileURL + "] [" + restoredPath + "]");

        String rs = "";
        if (fileURL.indexOf("file://") == 0) {
            try {
                rs = this.readDecrypted(restoredPath);
                LogUtil.log(logTag, "Success => Javascript is decrypted[" + restoredPath + "]");
            } catch (Exception ex) {
                MXPReportHandler.getInstance().reportException(ex);
                LogUtil.log(this.logTag, ex);
                ex.printStackTrace();
            }
        }

        return rs;
    }

    private String readDecrypted(String restoredPath) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        InputStream inputStream = null;

        try {

            // In debuggable builds, and whenever resource patching is on, the data comes from the
            // files directory instead of assets.
            int iDebuggableFlag = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
            boolean useDeliveredFile = iDebuggableFlag != 0;
            if(MxpBaseProperties.useResourcePatch || useDeliveredFile) {
                // This ensures exactly one separator: "www/a.js" and "/www/a.js" both resolve to
                // the files directory plus "/www/a.js".
                String filePath = restoredPath.startsWith("/") ? restoredPath : "/" + restoredPath;
                inputStream = new FileInputStream(context.getFilesDir().getAbsolutePath() + filePath);
            } else {
                // Asset paths are used as given, relative to the assets root.
                inputStream = context.getAssets().open(restoredPath);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            decryptor.decryptStream(inputStream, out);

            try {
                out.close();
            } catch (Exception ex) {
                MXPReportHandler.getInstance().reportException(ex);
                LogUtil.log(this.logTag, ex);
                ex.printStackTrace();
            }

            // The decrypted bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            return new String(out.toByteArray());
        } finally {
            // The input stream is closed on every path, and a failure to close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogUtil.log(this.logTag, ex);
                }
            }
        }
    }
}
