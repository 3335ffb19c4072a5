/*
 * Checks that while MxpBaseProperties.storageEnable is false, SignaturePlugin.sign and File.read
 * both answer code 700. Once the flag is restored, File.read gets past the gate to its own
 * "Invalid action" answer.
 */
package com.solvador.permission.module;

import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage gates of SignaturePlugin and File: refused while storage is disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageGatesTest {

	@Test
	public void refusesWhileStorageIsDisabled() throws Exception {
		AppBridge app = AppBridge.start();
		// The static flag is kept and put back in finally, so later tests in the same JVM see its
		// first value even when an assertion fails.
		boolean enabled = MxpBaseProperties.storageEnable;
		MxpBaseProperties.storageEnable = false;
		try {
			assertTrue(app.call("SignaturePlugin", "sign", "[]").contains("F09 SignaturePlugin1 {\"code\":700,\"message\":\"Permission denied.\"}"));
			assertTrue(app.call("File", "read", "[]").contains("F09 File2 {\"code\":700,\"message\":\"Permission denied.\"}"));
		} finally {
			MxpBaseProperties.storageEnable = enabled;
		}
		assertTrue(app.call("File", "read", "[]").contains("F07 File3 sInvalid action"));
	}
}
