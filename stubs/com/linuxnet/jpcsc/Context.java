/*
 * Stand-in for the jpcsc PC/SC library (com.linuxnet.jpcsc): a PC/SC context handed on to the
 * JDK's javax.smartcardio (real PC/SC through pcscd; the JDK finds libpcsclite through
 * -Dsun.security.smartcardio.library).
 */
package com.linuxnet.jpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public final class Context {
	private List<CardTerminal> terminals;

	public void EstablishContext(int scope, String reserved1, String reserved2) {
	}

	/**
	 * Throws a RuntimeException naming the failure the way the native library did.
	 */
	public String[] ListReaders() {
		TerminalFactory factory = TerminalFactory.getDefault();
		// without a PC/SC service the JDK falls back to a factory of type "None"
		if (!factory.getType().equals("PC/SC")) {
			throw new RuntimeException("Smart card resource manager is not running");
		}
		try {
			this.terminals = factory.terminals().list();
		} catch (CardException e) {
			String cause = String.valueOf(e.getCause());
			if (cause.indexOf("SCARD_E_NO_READERS_AVAILABLE") >= 0) {
				throw new RuntimeException("Cannot find a smart card reader", e);
			}
			throw new RuntimeException("Smart card resource manager is not running", e);
		}
		if (this.terminals.isEmpty()) {
			throw new RuntimeException("Cannot find a smart card reader");
		}
		String[] names = new String[this.terminals.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = this.terminals.get(i).getName();
		}
		return names;
	}

	public void GetStatusChange(int timeout, State[] states) {
		for (State state : states) {
			state.dwEventState = PCSC.STATE_EMPTY;
			for (CardTerminal t : this.terminals) {
				try {
					if (t.getName().equals(state.szReader) && t.isCardPresent()) {
						state.dwEventState = PCSC.STATE_PRESENT;
					}
				} catch (CardException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public void ReleaseContext() {
	}
}
