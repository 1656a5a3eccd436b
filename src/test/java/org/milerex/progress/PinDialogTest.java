/*
 * Checks what the PIN dialog leaves in the static PinDialog.result and PinDialog.pin for cached
 * and uncached PINs; reset puts the three statics back after each test.
 */
package org.milerex.progress;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.milerex.pkcs7signer.Settings;

/**
 * Signer shows the PIN dialog only while result is 0.
 */
public class PinDialogTest {

	@After
	public void reset() {
		Settings.pinCache = false;
		PinDialog.result = 0;
		PinDialog.pinCache = null;
	}

	@Test
	public void cachedPinWithPincacheSkipsTheDialogAndWithoutItTheDialogIsDue() {
		PinDialog.pinCache = "1234";
		Settings.pinCache = true;
		new PinDialog().dispose();
		// A cached PIN with Settings.pinCache on gives result 2 and copies the PIN; with pinCache
		// off or an empty cached PIN, result stays 0.
		assertEquals(2, PinDialog.result);
		assertEquals("1234", new String(PinDialog.pin));
		PinDialog.result = 0;
		Settings.pinCache = false;
		new PinDialog().dispose();
		assertEquals(0, PinDialog.result);
		Settings.pinCache = true;
		PinDialog.pinCache = "";
		new PinDialog().dispose();
		assertEquals(0, PinDialog.result);
	}
}
