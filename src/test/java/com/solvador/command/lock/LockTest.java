/*
 * Walks the lock plugin through its screens: setPasscode opens the passcode screen, where the same
 * code typed twice saves it; usePasscode turns the lock on; showLockScreen opens the lock screen,
 * whose result becomes the call's answer. Each screen is started for a result, checked for its
 * class and request code, built as a real activity, typed into, and its result handed back to the
 * bridge's activity. The last test sets the lock in the preferences before the activity starts, so
 * the lock screen opens at start and again after a stay away longer than the timeout.
 */
package com.solvador.command.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.solvador.AppBridge;
import com.solvador.EngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The lock screen as the page and the app's life call it: the passcode set on the passcode screen,
 * the lock turned on, the lock screen shown by the page, at the app's start and on its return.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/** Starts the screen the activity asked for, with the request code it used. */
	private static <T extends Activity> T screen(Activity activity, Class<T> type, int requestCode) {
		// Takes the next start-for-result the activity made and builds that screen from the very
		// intent it was started with.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(type.getName(), asked.intent.getComponent().getClassName());
		assertEquals(requestCode, asked.requestCode);
		return Robolectric.buildActivity(type, asked.intent).setup().get();
	}

	/** The user types into the screen's passcode field. */
	private static void type(Activity screen, String text) {
		((EditText) screen.findViewById(screen.getResources().getIdentifier("lock_pwd", "id", screen.getPackageName()))).setText(text);
	}

	/** The screen's result goes back to the activity that asked for it. */
	private static void answer(Activity activity, Activity screen) {
		ShadowActivity shown = shadowOf(screen);
		// The result is tagged with the screen's component so the activity can tell which screen
		// answered, and idling the main looper runs the work it posts in reply.
		shadowOf(activity).receiveResult(new Intent().setComponent(screen.getComponentName()), shown.getResultCode(), shown.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setPasscode(AppBridge app, String options) throws Exception {
		// The call itself answers nothing; its answer comes once the passcode screen returns, as
		// the first test reads from the messages.
		app.call("LockPlugin", "setPasscode", "[" + options + "]");
		PasscodeManager screen = screen(app.activity, PasscodeManager.class, 909192);
		type(screen, "1234");
		// The code is typed twice, as entry and confirmation, and matching entries finish the
		// screen.
		type(screen, "1234");
		assertTrue(screen.isFinishing());
		answer(app.activity, screen);
	}

	@Test
	public void setsThePasscodeAndShowsTheLockScreen() throws Exception {
		AppBridge app = AppBridge.start();
		setPasscode(app, "{\"type\":0,\"timeout\":0,\"retry\":3,\"passcodeLength\":4}");
		assertTrue(app.messages().contains("S01 LockPlugin1 sOK"));
		// getOptions echoes the options that setPasscode stored.
		assertTrue(app.call("LockPlugin", "getOptions", "[]").contains("{\"type\":0,\"timeout\":0,\"retry\":3,\"passcodeLength\":4}"));
		assertTrue(app.call("LockPlugin", "usePasscode", "[true]").contains("S01 LockPlugin3 sOK"));
		// Status 1 is answered once the lock has been turned on.
		assertTrue(app.call("LockPlugin", "getStatus", "[]").contains("S01 LockPlugin4 n1"));

		// Null until the lock screen answers; the right code gives RESULT_OK, which becomes the
		// success answer LockPlugin5.
		assertNull(app.call("LockPlugin", "showLockScreen", "[]"));
		LockManager lock = screen(app.activity, LockManager.class, 909191);
		type(lock, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		answer(app.activity, lock);
		assertTrue(app.messages().contains("S01 LockPlugin5 sOK"));
	}

	@Test
	public void refusesAWrongPasscodeUpToTheRetryCount() throws Exception {
		AppBridge app = AppBridge.start();
		// Before any passcode exists, usePasscode fails with code 300 and showLockScreen with 100;
		// options that are not an object fail with 500.
		assertTrue(app.call("LockPlugin", "usePasscode", "[true]").contains("F09 LockPlugin1 {\"code\":300,"));
		assertTrue(app.call("LockPlugin", "showLockScreen", "[]").contains("F09 LockPlugin2 {\"code\":100,"));
		assertTrue(app.call("LockPlugin", "setPasscode", "[\"x\"]").contains("F09 LockPlugin3 {\"code\":500,"));
		// With retry 2, the first wrong code only shows a message and keeps the screen open, while
		// the second exhausts the attempts.
		setPasscode(app, "{\"retry\":2}");
		app.call("LockPlugin", "usePasscode", "[true]");

		app.call("LockPlugin", "showLockScreen", "[]");
		LockManager lock = screen(app.activity, LockManager.class, 909191);
		type(lock, "1111");
		assertEquals("Incorrect passcode. Try again.", ((TextView) lock.findViewById(lock.getResources().getIdentifier("mxp_lock_message", "id", lock.getPackageName()))).getText().toString());
		assertFalse(lock.isFinishing());
		// Asking for the lock screen while it is still open fails with code 400.
		assertTrue(app.call("LockPlugin", "showLockScreen", "[]").contains("{\"code\":400,"));
		type(lock, "2222");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The number of attempts has been exceeded.", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog cancels the lock screen, and handing that result back finishes the
		// app's activity as well.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
		answer(app.activity, lock);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void locksAtTheStartAndOnTheReturnAfterTheTimeout() throws Exception {
		// The preferences must be written before the activity is built, since it reads them while
		// starting; commit writes them at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("mxp_lock_mode", true).putInt("mxp_lock_timeout", 1).commit();
		ActivityController<EngineActivity> started = Robolectric.buildActivity(EngineActivity.class).setup();
		EngineActivity activity = started.get();
		ShadowActivity.IntentForResult lock = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LockManager.class.getName(), lock.intent.getComponent().getClassName());
		assertEquals(909191, lock.requestCode);
		shadowOf(activity).receiveResult(lock.intent, Activity.RESULT_OK, null);

		// A return right after leaving stays within the timeout, so no lock screen is started.
		started.pause().stop().restart().resume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		started.pause().stop();
		// Sleeping 1100 ms takes the time away past the timeout of 1, so the next return opens the
		// lock screen again.
		Thread.sleep(1100);
		started.restart().resume();
		lock = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LockManager.class.getName(), lock.intent.getComponent().getClassName());
		assertEquals(909191, lock.requestCode);
		started.pause().stop().destroy();
	}
}
