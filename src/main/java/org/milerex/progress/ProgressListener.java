/*
 * Shows a small non-modal frame with an indeterminate progress bar between a message line above
 * and a status line below. setMessage and setStatus replace those two lines later. The public
 * static current field lets other code reach the frame that is open.
 */
package org.milerex.progress;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Прозорец, който показва докъде е стигнала програмата. Не е модален.
 */
public final class ProgressListener extends JFrame {
	private static final long serialVersionUID = 1L;

	/** Отвореният в момента прозорец; скрива се, докато е отворено съобщение. */
	public static ProgressListener current = null;

	private JLabel messageLabel = new JLabel();
	private JLabel statusLabel = new JLabel();

	public ProgressListener(String message, String status) {
		super("Цифров подпис");
		this.messageLabel.setText(message);
		this.statusLabel.setText(status);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(this.messageLabel, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(this.statusLabel, BorderLayout.SOUTH);
		setContentPane(panel);
		// The user cannot close the frame from its title bar; it stays until code hides or
		// disposes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setPreferredSize(new Dimension(480, 130));
		pack();
		setLocationRelativeTo(null);
	}

	public final void setMessage(String message) {
		this.messageLabel.setText(message);
	}

	public final void setStatus(String status) {
		this.statusLabel.setText(status);
	}
}
