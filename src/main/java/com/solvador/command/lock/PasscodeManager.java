/*
 * Lets the user create a new passcode by typing it twice. setupViews resolves the layout, prompt
 * strings and views by name and attaches a watcher to the input. When the text reaches exactly the
 * passcode length, the watcher checks it with the inherited isPasscodeValid. The first valid entry
 * is kept and the confirm prompt is shown, and a matching second entry goes to savePasscode. A
 * mismatch or an invalid entry clears the field and starts again from the first step.
 */
package com.solvador.command.lock;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class PasscodeManager extends MPasscodeScreen {
    private EditText passcodeInput;
    private TextView titleView, messageView;
    private String firstPasscode;
    private int titleRes, hintRes, confirmRes, mismatchRes, numericRes, alnumRes;
    /**
     * True while waiting for the first entry, false while waiting for the confirmation.
     */
    private boolean isEnteringFirst = true;
    private final TextWatcher passcodeWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses == rather than LockManager's >=, so text longer than the passcode length is
            // ignored until it is shortened.
            if (s.length() == getPasscodeLength()) {
                if (isPasscodeValid(s.toString())) {
                    if (isEnteringFirst) {
                        firstPasscode = s.toString();
                        isEnteringFirst = false;
                        // Clearing the field runs the watcher again with length 0, which matches
                        // no positive passcode length, so it is not taken as an entry.
                        passcodeInput.setText("");
                        messageView.setText(confirmRes);
                    } else {
                        // Reset before comparing so that either outcome restarts at the first
                        // entry. For example, with length 4, typing 1234 and then 1235 shows the
                        // mismatch prompt and expects a new first entry.
                        isEnteringFirst = true;
                        if (firstPasscode.equals(s.toString())) {
                            savePasscode(s.toString());
                        } else {
                            passcodeInput.setText("");
                            messageView.setText(mismatchRes);
                        }
                    }
                } else {
                    isEnteringFirst = true;
                    passcodeInput.setText("");
                    // Type 0 gets the numeric hint; any other type gets the alphanumeric one.
                    if (getPasscodeType() == 0) {
                        messageView.setText(numericRes);
                    } else {
                        messageView.setText(alnumRes);
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public final void setupViews() {
        setContentView(
                getResources().getIdentifier("mxp_passcode", "layout", getPackageName()));

        titleRes = getResources().getIdentifier("mxp_lock_passcode", "string", getPackageName());
        hintRes = getResources().getIdentifier("mxp_lock_enter_new_passcode", "string", getPackageName());
        confirmRes = getResources().getIdentifier("mxp_lock_confirm_passcode", "string", getPackageName());
        mismatchRes = getResources().getIdentifier("mxp_lock_mismatch", "string", getPackageName());
        numericRes = getResources().getIdentifier("mxp_lock_require_numeric", "string", getPackageName());
        alnumRes = getResources().getIdentifier("mxp_lock_require_alphanumeric", "string", getPackageName());

        titleView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_title", "id", getPackageName()));
        messageView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_message", "id", getPackageName()));
        titleView.setText(titleRes);
        messageView.setText(hintRes);

        passcodeInput = (EditText) findViewById(getResources().getIdentifier("lock_pwd", "id", getPackageName()));
        passcodeInput.addTextChangedListener(passcodeWatcher);
        setupPasscodeInput(passcodeInput);
    }

}
