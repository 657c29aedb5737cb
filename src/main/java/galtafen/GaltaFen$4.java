package galtafen;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

// Right-click clears the stored value and resets the button to its empty look.
class GaltaFen$4 extends MouseAdapter {
	private final String[] values;
	private final JButton button;

	GaltaFen$4(final GaltaFen sight, final String[] values, final JButton button) {
		this.values = values;
		this.button = button;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		if (!SwingUtilities.isRightMouseButton(e)) return;

		// Clears the first slot of the shared array, so whoever holds that array sees the value
		// removed.
		values[0] = "";
		button.setText("—");
		button.setBackground(new Color(60, 64, 70));
	}
}
