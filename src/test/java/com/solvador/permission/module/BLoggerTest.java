package com.solvador.permission.module;

import static org.junit.Assert.assertTrue;

import com.solvador.AppBridge;
import com.solvador.command.MxpBaseProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLoggerTest {

	@Test
	public void refusesTheLogsWhenStorageIsOff() throws Exception {
		AppBridge app = AppBridge.start();
		// storageEnable is static and shared, so the finally puts it back even when the assertion
		// fails.
		MxpBaseProperties.storageEnable = false;
		try {
			assertTrue(app.call("Logger", "readEntries", "[]").contains("F09 Logger1 {\"code\":700,\"message\":\"Permission denied.\"}"));
		} finally {
			MxpBaseProperties.storageEnable = true;
		}
	}
}
