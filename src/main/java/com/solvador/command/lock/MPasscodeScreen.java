/*
 * Base activity for choosing a new passcode. Subclasses build views in setupViews, check an entry
 * against the configured lock type with isPasscodeValid, then call savePasscode. savePasscode
 * encrypts the code with MSecurity, set up from the security section using MLockScreen's keys,
 * stores it under mxp_lock_passcode and finishes with RESULT_OK. The stored string is what
 * MLockScreen.checkPasscode later compares against.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.wellevel.mxp.module.security.MSecurity;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ScreenCaptureUtil;

import java.util.regex.Pattern;

public abstract class MPasscodeScreen extends Activity {
    private final String logTag = "MPasscodeScreen";

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private Configuration config = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ScreenCaptureUtil.setScreenCapturable(this);
        super.onCreate(savedInstanceState);
        config = ConfigurationHolder.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Called after prefs and config are set, because the helpers below read them.
        setupViews();
    }

    public final EditText setupPasscodeInput(EditText editText) {
        if (getPasscodeType() == 0) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Same filter as the lock screen: inserted text with any character other than an ASCII
        // letter or digit is dropped whole.
        editText.setFilters(new InputFilter[]{alnumFilter});
        editText.setTransformationMethod(new PasswordTransformationMethod());
        return editText;
    }

    private final InputFilter alnumFilter = new InputFilter() {
        public CharSequence filter(CharSequence input, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            if (!Pattern.compile("[a-zA-Z0-9]+$").matcher(input).matches()) {
                return "";
            }
            return null;
        }
    };

    public final void savePasscode(String enteredCode) {
        prefsEditor = prefs.edit();

        String algorithm = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.algorithm.name());
        String mode = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.mode.name());
        String hash = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.hash.name());
        String rndSeedAlg = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.randomSeedAlgorithm.name());
        String publicKey = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.publickey.name());
        String buffer = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.buffer.name());
        String publicKeyServer = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.publickeyServer.name());
        String symmetricKeyServer = config.getPluginValue(MLockScreen.confKey.security.name(), MLockScreen.confKey.symmetrickeyServer.name());

        MSecurity mSecurity = new MSecurity(this, algorithm, mode, hash, rndSeedAlg, publicKey, buffer, publicKeyServer, symmetricKeyServer);
        // Must match the setup in MLockScreen.checkPasscode exactly, or later encrypted entries
        // will never equal the stored value.
        mSecurity.initLocalObject("abcde");

        final String enterdCode = mSecurity.encryptLocalData(enteredCode).getStringData();

        prefsEditor.putString("mxp_lock_passcode", enterdCode);
        // commit writes synchronously before finish runs, so a lock screen opened right after
        // reads the new value.
        prefsEditor.commit();

        setResult(RESULT_OK);
        finish();
    }

    protected final int getPasscodeType() {
        return prefs.getInt("mxp_lock_type", 0);
    }

    protected final int getPasscodeLength() {
        return prefs.getInt("mxp_lock_passcode_length", 4);
    }

    /**
     * Type 0 accepts only strings Integer.parseInt can read, and type 1 only strings it cannot;
     * any other type rejects everything. For example, "1234" passes type 0, "ab12" passes type 1,
     * and "12345678901" fails type 0 because it overflows int. Each failed parse, including every
     * valid text passcode, is reported and logged. Length is not checked here.
     */
    public final boolean isPasscodeValid(String passcode) {
        boolean isNumeric = false;
        try {
            Integer.parseInt(passcode);
            isNumeric = true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(logTag, e);
        }
        if (getPasscodeType() == 0 && isNumeric) {
            return true;
        } else if (getPasscodeType() == 1 && !isNumeric) {
            return true;
        }
        return false;
    }

    public abstract void setupViews();

}
