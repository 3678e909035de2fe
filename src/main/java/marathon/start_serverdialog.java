/*
 * A modal dialog that collects a server address and optional HTTPS and SSH proxy hosts and ports,
 * spread over two tabs. OK only hides the dialog, so the public text fields stay readable once the
 * blocking setVisible(true) returns. Cancel, or closing the window, exits the JVM.
 */
package marathon;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

class start_serverdialog extends JDialog {
	public JTextField server = new JTextField(20);
	public JTextField proxyhost = new JTextField(20);
	public JTextField proxyport = new JTextField(20);
	public JTextField sshhost = new JTextField(20);
	public JTextField sshport = new JTextField(20);

	public start_serverdialog(String title) {
		super((Frame) null, title, true);
		final JButton ok = new JButton(" OK  ");
		final JButton cancel = new JButton("Cancel");

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				// Focus always starts in the server field, even if it already holds text.
				server.requestFocus();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		start_tabellpanel pl1 = new start_tabellpanel();
		start_tabellpanel pl2 = new start_tabellpanel();

		pl1.add(1, 0, server, GridBagConstraints.REMAINDER);
		// Rows on the Proxy tab start at 1. GridBagLayout gives the unused row 0 no height, so no
		// gap appears.
		pl2.add(1, 1, proxyhost, GridBagConstraints.REMAINDER);
		pl2.add(1, 2, proxyport, GridBagConstraints.REMAINDER);
		pl2.add(1, 3, sshhost, GridBagConstraints.REMAINDER);
		pl2.add(1, 4, sshport, GridBagConstraints.REMAINDER);
		// The Proxy fields above keep the NORTHWEST anchor, while the labels added next are
		// anchored EAST. pl1 never changes its alignment, so everything on it stays NORTHWEST.
		pl2.alignment = GridBagConstraints.EAST;

		pl1.add(0, 0, new JLabel("Marathon server:"));
		pl2.add(0, 1, new JLabel("Https-proxy host:"));
		pl2.add(0, 2, new JLabel("Https-proxy port:"));
		pl2.add(0, 3, new JLabel("SSH-proxy host:"));
		pl2.add(0, 4, new JLabel("SSH-proxy port:"));

		// Row 5 holds a spacer label and the buttons. They sit only on the Server tab, so the
		// Proxy tab has no OK or Cancel.
		pl1.add(2, 5, new JLabel("                                "));
		pl1.add(3, 5, cancel);
		pl1.add(4, 5, ok);

		JTabbedPane jtp = new JTabbedPane();
		jtp.add("Server", pl1);
		jtp.add("Proxy", pl2);
		getContentPane().add("Center", jtp);
		pack();

		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
	}
}
