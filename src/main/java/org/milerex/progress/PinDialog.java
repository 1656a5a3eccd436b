/*
 * Builds the modal PIN window for a certificate whose details the caller first stores in the
 * static fields, because the labels read them only once, in the constructor. Every button and the
 * window's close box end in close. It records the choice in the static result and, only for
 * signing, copies the typed PIN into the static pin before disposing. The caller reads both once
 * the modal window returns.
 */
package org.milerex.progress;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.milerex.pkcs7signer.Settings;

/**
 * Модален прозорец за ПИН кода към кеширания сертификат.
 * result: 0 - не е показван, 1 - друг сертификат, 2 - подписване, 3 - отказ.
 */
public final class PinDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static String subject;
	public static String issuer;
	public static int serialNumber;
	/**
	 * Milliseconds since the epoch, shown as dd/MM/yyyy in the default time zone.
	 */
	public static long validTo;
	public static String pinCache;
	public static char[] pin;
	/**
	 * The constructor does not reset it: unless a cached PIN sets it to 2 or a button is pressed,
	 * it keeps the value left by the previous dialog.
	 */
	public static int result = 0;

	private JPasswordField pinField = new JPasswordField(16);

	public PinDialog() {
		setTitle("ПИН код");
		setModal(true);
		// When the cache applies, the window is still built and packed in full; only pin and
		// result are preset.
		if (Settings.pinCache && pinCache != null && pinCache.length() > 0) {
			// the cached PIN is used and the dialog is not due
			pin = pinCache.toCharArray();
			result = 2;
		}
		JPanel info = new JPanel(new GridLayout(0, 1, 4, 4));
		info.add(new JLabel("Сертификат: " + subject));
		info.add(new JLabel("Издател: " + issuer));
		info.add(new JLabel("Сериен номер: " + serialNumber));
		info.add(new JLabel("Валиден до: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(validTo))));
		JPanel pinPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pinPanel.add(new JLabel("ПИН код:"));
		pinPanel.add(this.pinField);
		info.add(pinPanel);
		JButton sign = new JButton("Подписване");
		sign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(2);
			}
		});
		JButton other = new JButton("Друг сертификат");
		other.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(1);
			}
		});
		JButton cancel = new JButton("Отказ");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(3);
			}
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				close(3);
			}
		});
		// With this, closing the window does nothing by itself, so the listener above is the only
		// path and it always records 3.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(sign);
		buttons.add(other);
		buttons.add(cancel);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(info, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		// Enter in the PIN field presses the signing button, which calls close(2).
		getRootPane().setDefaultButton(sign);
		pack();
		setLocationRelativeTo(null);
	}

	private void close(int choice) {
		result = choice;
		if (choice == 2) {
			// For choices 1 and 3, pin is left as it was, which may be the cached PIN set in the
			// constructor.
			pin = this.pinField.getPassword();
		}
		dispose();
	}
}
