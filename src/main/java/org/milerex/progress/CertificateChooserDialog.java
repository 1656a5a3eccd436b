/*
 * Shows a modal Swing list of signing certificates and records which one the user picked. The
 * constructor turns each CertificateInfo into a row of serial number, expiry date and subject with
 * CN= removed, then preselects the first row. OK, or Enter through the default button, stores the
 * list's selection and closes the dialog. Cancel closes it and leaves selectedIndex unchanged.
 * Because the dialog is modal, a caller reads getSelectedIndex or getSelectedCertificate after
 * setVisible(true) returns.
 */
package org.milerex.progress;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.milerex.pkcs7signer.CertificateInfo;

/**
 * Модален прозорец за избор на сертификат за подписване.
 */
public final class CertificateChooserDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** true: отказът прекратява програмата; false: остава кеширания сертификат. */
	public static boolean reselect = false;

	/**
	 * Kept so getSelectedCertificate can map a row index back to its CertificateInfo. Rows are
	 * added in the list's order, so the indexes match.
	 */
	private LinkedList certs;
	private JList list;
	/**
	 * -1 means no choice was made. getSelectedCertificate must not be called then, because
	 * LinkedList.get rejects -1.
	 */
	private int selectedIndex = -1;

	public CertificateChooserDialog(LinkedList certs) {
		setTitle("Избор на сертификат");
		setModal(true);
		this.certs = certs;
		DefaultListModel model = new DefaultListModel();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		for (Object o : certs) {
			CertificateInfo ci = (CertificateInfo) o;
			// Example: serial 1A2B with subject CN=Test Signer becomes "[ 1A2B - <dd/MM/yyyy> ]
			// Test Signer", where replaceAll removes every CN= in the subject.
			model.addElement("[ " + ci.getSerialNumber() + " - " + df.format(ci.getValidTo()) + " ] "
					+ ci.getSubject().replaceAll("CN=", "").trim());
		}
		this.list = new JList(model);
		this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With an empty list nothing is selected, so pressing OK stores -1.
		if (!certs.isEmpty()) this.list.setSelectedIndex(0);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedIndex = list.getSelectedIndex();
				dispose();
			}
		});
		JButton cancel = new JButton("Отказ");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel("Моля, изберете сертификат за електронно подписване:"), BorderLayout.NORTH);
		panel.add(new JScrollPane(this.list), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		getRootPane().setDefaultButton(ok);
		setSize(560, 260);
		setLocationRelativeTo(null);
	}

	/**
	 * Lets a caller preset the result, since Cancel never overwrites it.
	 */
	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final CertificateInfo getSelectedCertificate() {
		return (CertificateInfo) this.certs.get(this.selectedIndex);
	}
}
