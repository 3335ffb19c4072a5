/*
 * Drives the shared app data service through the bridge: values set, read, listed, removed and
 * checked for under one app id, then the error answers for a missing key, an empty key, an unknown
 * action and a missing account type. Each call's answer is matched after its length prefix is cut
 * off. The call ids count up per service within one bridge, so the order of calls fixes each
 * expected id.
 */
package com.solvador.command.appcomm.bridge;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.solvador.AppBridge;
import com.solvador.command.appcomm.MAppComm;
import com.solvador.command.appcomm.MXPAuthenticationService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BAppCommTest {

	/** The one message of an answer, without its length. */
	private static String one(String answer) {
		// Cuts only at the first space, so whatever follows, even a second message, stays in the
		// result.
		return answer.substring(answer.indexOf(' ') + 1);
	}

	@Test
	public void keepsValuesOnTheAccountOfTheAppId() throws Exception {
		AppBridge app = AppBridge.start();
		assertEquals("S01 BAppComm1 sk1", one(app.call("BAppComm", "set", "[\"shared\",\"k1\",\"v1\"]")));
		assertEquals("S01 BAppComm2 {\"key\":\"k1\",\"result\":\"v1\"}", one(app.call("BAppComm", "get", "[\"shared\",\"k1\"]")));
		assertEquals("S01 BAppComm3 sOK", one(app.call("BAppComm", "setList", "[\"shared\",{\"keys\":[\"a\",\"b\"],\"values\":[\"1\",\"2\"]}]")));
		// setList stored a and b, so removing a and k1 leaves only b, which the two exist checks
		// below confirm.
		assertEquals("S01 BAppComm4 sOK", one(app.call("BAppComm", "removeList", "[\"shared\",{\"keys\":[\"a\",\"k1\"]}]")));
		assertEquals("S01 BAppComm5 {\"key\":\"k1\",\"result\":\"false\"}", one(app.call("BAppComm", "exist", "[\"shared\",\"k1\"]")));
		assertEquals("S01 BAppComm6 {\"key\":\"b\",\"result\":\"true\"}", one(app.call("BAppComm", "exist", "[\"shared\",\"b\"]")));
	}

	@Test
	public void answersTheErrorCodes() throws Exception {
		AppBridge app = AppBridge.start();
		// The answers show the error codes: 2 for a key with no value, 3 for an empty key, 4 for
		// an action the service lacks.
		assertEquals("F09 BAppComm1 {\"code\":2,\"message\":\"The value does not exist: nokey\"}", one(app.call("BAppComm", "get", "[\"shared\",\"nokey\"]")));
		assertEquals("F09 BAppComm2 {\"code\":3,\"message\":\"Invalid parameter.\"}", one(app.call("BAppComm", "set", "[\"shared\",\"\",\"v\"]")));
		assertEquals("F09 BAppComm3 {\"code\":4,\"message\":\"push is not found.\"}", one(app.call("BAppComm", "push", "[\"shared\"]")));

		// without its authenticator service the account type is not found
		PackageManager pm = app.activity.getPackageManager();
		ComponentName service = new ComponentName(app.activity, MXPAuthenticationService.class);
		// The account type needs the authenticator service, so disabling its component makes the
		// lookup fail.
		pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		Field checked = MAppComm.class.getDeclaredField("authenticatorChecked");
		Field found = MAppComm.class.getDeclaredField("accountTypeFound");
		checked.setAccessible(true);
		found.setAccessible(true);
		// Clearing both flags forces the singleton to look again on the next call, where it finds
		// the service disabled.
		checked.set(MAppComm.getInstance(), false); // the singleton looks once a process
		found.set(MAppComm.getInstance(), false);
		try {
			assertEquals("F09 BAppComm4 {\"code\":1,\"message\":\"Shared app data is not available.\"}", one(app.call("BAppComm", "get", "[\"shared\",\"k1\"]")));
		} finally {
			// Only the checked flag is cleared again, so the next lookup in this process runs
			// afresh instead of reusing the forced result.
			checked.set(MAppComm.getInstance(), false);
		}
	}
}
