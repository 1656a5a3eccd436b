/*
 * Stand-in for the jpcsc PC/SC library (com.linuxnet.jpcsc): the state of one reader.
 */
package com.linuxnet.jpcsc;

public final class State {
	public String szReader;
	public int dwEventState;

	public State(String reader) {
		this.szReader = reader;
	}
}
