/*
 * A modal login dialog that asks for a user name and a password in a grid panel. Because the
 * dialog is modal, setVisible(true) blocks until OK hides it, so code that showed it can then read
 * id and pw. Cancel, or closing the window, ends the JVM instead. Enter moves focus from the user
 * field to the password field, and Enter in the password field presses OK.
 */
package marathon;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class start_proxylogin extends JDialog {
	public JTextField id = new JTextField(30);
	public JTextField pw = new JPasswordField(30) {
		@Override
		public boolean isFocusCycleRoot() {
			return true;
		}
	};

	public start_proxylogin(String title) {
		super((Frame) null, title, true);

		final JButton ok = new JButton(" OK  ");
		final JButton cancel = new JButton("Cancel");

		// Enter in the user field acts like Tab
		id.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// The original modifiers are passed on, so Shift+Enter becomes a Shift+Tab
					// press. Consuming the Enter keeps it from acting a second time.
					id.dispatchEvent(new KeyEvent(id, KeyEvent.KEY_PRESSED, 0, e.getModifiers(), KeyEvent.VK_TAB));
					e.consume();
				}
			}
		});

		pw.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// From here on, OK is the root pane's default button, so Enter anywhere in the
				// dialog triggers it.
				getRootPane().setDefaultButton(ok);
			}
		});

		pw.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// doClick runs OK's action listener, which hides the dialog and ends the modal
					// wait.
					ok.doClick();
					e.consume();
				}
			}
		});

		// The close box does not dispose the dialog; windowClosing below exits the program
		// instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				// Focus goes to the first field still needed: the user field if it is empty,
				// otherwise the password field, as when the user name was filled in beforehand.
				if ("".equals(id.getText())) {
					id.requestFocus();
				} else {
					pw.requestFocus();
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		start_tabellpanel pl = new start_tabellpanel();

		pl.add(1, 0, id, GridBagConstraints.REMAINDER);
		pl.add(1, 1, pw, GridBagConstraints.REMAINDER);
		// alignment only affects components added after this point, so the two fields keep the
		// NORTHWEST default, while the labels and buttons are anchored EAST.
		pl.alignment = GridBagConstraints.EAST;

		pl.add(0, 0, new JLabel("User:"));
		pl.add(0, 1, new JLabel("Password:"));

		// A blank label in column 2 acts as a spacer that pushes Cancel and OK to the right.
		pl.add(2, 2, new JLabel("                                                        "));
		pl.add(3, 2, cancel);
		pl.add(4, 2, ok);

		getContentPane().add("Center", pl);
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
