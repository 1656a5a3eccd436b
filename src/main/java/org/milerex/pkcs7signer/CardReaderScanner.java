/*
 * Asks the PC/SC subsystem for attached smart card readers and returns a FlagValue holding whether
 * any reader has a card and how many readers there are. One context serves both listing and status
 * polling and is released before returning.
 */
package org.milerex.pkcs7signer;

import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import org.milerex.util.FlagValue;
import org.milerex.util.SignerUtil;

public final class CardReaderScanner {
	public static FlagValue scanReaders() {
		int readersAttached = 0;
		boolean cardPresent = false;

		String[] readers = null;
		Context ctx = new Context();
		try {
			ctx.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
			readers = ctx.ListReaders();

		} catch (RuntimeException rtEx) {
			SignerUtil.log(rtEx.toString(), -1);

			// Errors are told apart only by message text: the two known messages go to
			// Settings.fail with codes 23 and 17, and any other is rethrown wrapped.
			if (rtEx.getMessage().indexOf("Smart card resource manager is not running") >= 0) {
				Settings.fail((short) 23);
			} else if (rtEx.getMessage().indexOf("Cannot find a smart card reader") >= 0) {
				Settings.fail((short) 17);
			} else {
				throw new RuntimeException(rtEx);
			}

		}

		if (readers.length == 0) {
			ctx.ReleaseContext();
			throw new RuntimeException("no reader found");
		}

		readersAttached = readers.length;

		for (String reader : readers) {
			State[] states = new State[1];
			states[0] = new State(reader);
			// Each reader is polled with a 1000 ms timeout, and a card in any one of them makes
			// the result true.
			ctx.GetStatusChange(1000, states);
			int state = states[0].dwEventState;
			boolean present = (state & PCSC.STATE_PRESENT) == PCSC.STATE_PRESENT;
			cardPresent = (cardPresent) || (present);
		} // check every reader for an inserted card

		ctx.ReleaseContext();
		return new FlagValue(cardPresent, readersAttached);
	}
}
