/*
 * Base activity for a passcode lock prompt. Subclasses build the layout in setupViews, which
 * onCreate calls after preferences and configuration are loaded, and then use the protected
 * helpers. An entered code is encrypted with MSecurity, set up from the security section of the
 * configuration, and compared with the string stored in default shared preferences under
 * mxp_lock_passcode. The retry limit, lock type and passcode length are read from the same
 * preferences. The back key cancels only on a second press within two seconds, tracked by
 * exitPending and a delayed handler message.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.wellevel.mxp.module.security.MSecurity;
import com.solvador.configuration.Configuration;
import com.solvador.configuration.ConfigurationHolder;
import com.solvador.util.ScreenCaptureUtil;
import com.solvador.util.StringResolver;

import java.util.regex.Pattern;

public abstract class MLockScreen extends Activity {
    private boolean exitPending = false;
    private SharedPreferences prefs;
    private Handler handler;
    private int backButtonRes;
    private Configuration config = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ScreenCaptureUtil.setScreenCapturable(this);
        config = ConfigurationHolder.getInstance(this);
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        backButtonRes = getResources().getIdentifier("mxp_lock_backbutton", "string", getPackageName());

        // Message 0 is posted two seconds after the first back press and closes the exit window,
        // so the next press shows the toast again.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    exitPending = false;
                }
            }
        };

        // Runs last so subclass views can call setupPasscodeInput and the other helpers, which
        // read the prefs and config assigned above.
        setupViews();
    }

    /**
     * Lock type 0, the default, gives a numeric keypad and any other value a text keyboard; both
     * get the letter-and-digit filter and masked display.
     */
    protected final EditText setupPasscodeInput(EditText editText) {
        if (prefs.getInt("mxp_lock_type", 0) == 0) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setFilters(new InputFilter[]{alnumFilter});
        editText.setTransformationMethod(new PasswordTransformationMethod());
        return editText;
    }

    private final InputFilter alnumFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence input, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // matches() tests the whole inserted text, so one character outside ASCII letters and
            // digits rejects all of it through an empty replacement, while null keeps the input as
            // typed; typing "a1" passes, pasting "a-1" inserts nothing.
            if (!Pattern.compile("[a-zA-Z0-9]+$").matcher(input).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * Returns true only when the encrypted entry equals the stored string, which
     * MPasscodeScreen.savePasscode writes using the same eight configuration values and
     * initLocalObject argument, so changing either side alone stops stored passcodes from
     * matching.
     */
    protected final boolean checkPasscode(String enteredCode) {
        String algorithm = config.getPluginValue(confKey.security.name(), confKey.algorithm.name());
        String mode = config.getPluginValue(confKey.security.name(), confKey.mode.name());
        String hash = config.getPluginValue(confKey.security.name(), confKey.hash.name());
        String rndSeedAlg = config.getPluginValue(confKey.security.name(), confKey.randomSeedAlgorithm.name());
        String publicKey = config.getPluginValue(confKey.security.name(), confKey.publickey.name());
        String buffer = config.getPluginValue(confKey.security.name(), confKey.buffer.name());
        String publicKeyServer = config.getPluginValue(confKey.security.name(), confKey.publickeyServer.name());
        String symmetricKeyServer = config.getPluginValue(confKey.security.name(), confKey.symmetrickeyServer.name());

        MSecurity mSecurity = new MSecurity(this, algorithm, mode, hash, rndSeedAlg, publicKey, buffer, publicKeyServer, symmetricKeyServer);
        mSecurity.initLocalObject("abcde");

        final String enterdCode = mSecurity.encryptLocalData(enteredCode).getStringData();
        final String passcode = prefs.getString("mxp_lock_passcode", "");
        if (enterdCode.equals(passcode)) {
            return true;
        }
        return false;
    }

    // cancels and shows an alert once the retry limit is reached
    protected final void checkRetryLimit(int attemptCount) {
        // A limit of 0, the default, turns the check off; with a limit of 5, attempts 1 to 4 pass
        // and attempt 5 cancels.
        if (getRetryLimit() > 0 && attemptCount >= getRetryLimit()) {

            setResult(RESULT_CANCELED);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so only the OK button dismisses it, and that button finishes the
            // activity.
            builder.setCancelable(false);
            builder.setPositiveButton(StringResolver.getInstance().resolveStringResource(
                    "mxp_lock_err_alertBtn_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MLockScreen.this.finish();
                }
            });
            builder.setTitle(StringResolver.getInstance().resolveStringResource(
                    "mxp_lock_err_alertTitle"));
            builder.setMessage(StringResolver.getInstance().resolveStringResource(
                    "mxp_lock_err_alertMsg_retry_excceed"));
            builder.show();
        }
    }

    private int getRetryLimit() {
        return prefs.getInt("mxp_lock_retry", 0);
    }

    protected final int getPasscodeLength() {
        return prefs.getInt("mxp_lock_passcode_length", 4);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press shows the toast, opens the two-second window and returns false
            // without reaching super, so the activity stays open.
            if (!exitPending) {
                Toast.makeText(this, getString(backButtonRes), Toast.LENGTH_SHORT).show();
                exitPending = true;
                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            }
            // A second press inside the window cancels and finishes, and super still runs
            // afterward.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public abstract void setupViews();

    // configuration keys
    enum confKey {
        /**
         * Each constant's name() is the literal key string, so renaming one changes what is looked
         * up; security names the section that holds the cipher settings read by checkPasscode and
         * savePasscode.
         */
        registServerUrl,
        loginServerUrl,
        security,
        algorithm,
        mode,
        hash,
        publickey,
        publickeyServer,
        symmetrickeyServer,
        randomSeedAlgorithm,
        buffer
    }
}
