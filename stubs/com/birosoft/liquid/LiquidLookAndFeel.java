/*
 * Stand-in for the Liquid look and feel (com.birosoft.liquid), which no registry serves:
 * the JDK's Metal look and feel under that name.
 */
package com.birosoft.liquid;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class LiquidLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;

	public static void setLiquidDecorations(boolean decorated) {
		JFrame.setDefaultLookAndFeelDecorated(decorated);
		JDialog.setDefaultLookAndFeelDecorated(decorated);
	}

	@Override
	public String getName() {
		return "Liquid";
	}

	@Override
	public String getID() {
		return "Liquid";
	}
}
