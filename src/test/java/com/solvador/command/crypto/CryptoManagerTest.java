package com.solvador.command.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text encrypted under a seed and decrypted again, on Android's security providers.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoManagerTest {

	@Test
	public void decryptsWhatItEncrypted() throws Exception {
		String encrypted = CryptoManager.encrypt("seed", "a message");
		assertEquals("a message", CryptoManager.decrypt("seed", encrypted));
		// the text a JDK host encrypted under the same seed
		assertEquals("a message", CryptoManager.decrypt("seed", "3E14FFE340D14BE68245D8C4106A81F2"));
	}
}
