/*
 * Stand-in for the jpcsc PC/SC library (com.linuxnet.jpcsc), which no registry serves.
 * Only the members CardReaderScanner calls; the work is handed on to javax.smartcardio.
 */
package com.linuxnet.jpcsc;

public final class PCSC {
	public static final int SCOPE_SYSTEM = 2;
	public static final int STATE_EMPTY = 0x0010;
	public static final int STATE_PRESENT = 0x0020;
}
