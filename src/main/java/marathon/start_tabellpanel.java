/*
 * A JPanel on a GridBagLayout whose add methods place a component at a given column and row.
 */
package marathon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

class start_tabellpanel extends JPanel {
	public int alignment = GridBagConstraints.NORTHWEST;
	public int fill = GridBagConstraints.NONE;
	public Insets insets = new Insets(3, 3, 3, 3);
	public GridBagLayout l = new GridBagLayout();

	public start_tabellpanel() {
		setLayout(l);
	}

	public void add(int x, int y, Component c) {
		add(x, y, c, 1);
	}

	/**
	 * The anchor, fill and insets are read from the public fields at the moment of the call.
	 * Changing those fields afterwards affects only later additions. breite sets how many columns
	 * the component spans, and REMAINDER lets it run to the end of its row.
	 */
	public void add(int x, int y, Component c, int breite) {
		super.add(c);
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = x;
		g.gridy = y;
		g.anchor = alignment;
		g.fill = fill;
		g.gridwidth = breite;
		g.insets = insets;
		l.setConstraints(c, g);
	}
}
