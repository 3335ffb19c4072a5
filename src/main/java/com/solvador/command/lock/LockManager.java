/*
 * Shows the unlock screen that checks a typed passcode against the stored one. setupViews looks up
 * the layout, strings and views by name at runtime, sets the title and hint, and attaches a text
 * watcher to the input. Each time the text reaches the passcode length, the watcher counts an
 * attempt and calls the inherited checkPasscode. A match ends the activity with RESULT_OK; a miss
 * shows the error, clears the field and passes the running count to checkRetryLimit.
 */
package com.solvador.command.lock;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

public class LockManager extends MLockScreen {
	private final String logTag = "LockManager";
	private EditText passcodeInput;
	private TextView titleView, messageView;
	private int titleRes, hintRes, errorRes;
	/**
	 * Counts completed entries, not keystrokes, and is only ever incremented while this screen
	 * lives.
	 */
	private int attemptCount = 0;
	private final TextWatcher passcodeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Uses >= rather than == so a pasted string longer than the passcode is still
				// checked.
				if (s.length() >= getPasscodeLength()) {
					attemptCount++;
					if (checkPasscode(s.toString())) {
						LockManager.this.setResult(RESULT_OK);
						LockManager.this.finish();
					} else {
						messageView.setText(errorRes);
						// Clearing the field runs this watcher again with length 0, which stays
						// below a positive passcode length, so it is not counted as an attempt.
						passcodeInput.setText("");
						checkRetryLimit(attemptCount);
					}
				}
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(logTag, e);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public final void setupViews() {
		setContentView(
				getResources().getIdentifier("mxp_passcode", "layout", getPackageName()));
		titleRes = getResources().getIdentifier("mxp_lock_passcode", "string", getPackageName());
		hintRes = getResources()
				.getIdentifier("mxp_lock_enter_passcode", "string", getPackageName());
		errorRes = getResources().getIdentifier("mxp_lock_incorrect", "string", getPackageName());
		titleView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_title", "id", getPackageName()));
		messageView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_message", "id", getPackageName()));
		titleView.setText(titleRes);
		messageView.setText(hintRes);

		passcodeInput = (EditText) findViewById(getResources().getIdentifier("lock_pwd", "id", getPackageName()));
		passcodeInput.addTextChangedListener(passcodeWatcher);
		setupPasscodeInput(passcodeInput);
	}
}
