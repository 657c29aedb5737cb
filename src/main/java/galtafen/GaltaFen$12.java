package galtafen;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Locale;

import javax.swing.JTextField;

// Reformats the field to two decimals when it loses focus. Blank or
// unparseable input is left as typed.
class GaltaFen$12 extends FocusAdapter {
	/**
	 * Stores only a reference to the field; the sight argument is not kept.
	 */
	private final JTextField field;

	GaltaFen$12(final GaltaFen sight, final JTextField field) {
		this.field = field;
	}

	@Override
	public void focusLost(final FocusEvent e) {
		final String text = field.getText().trim();

		if (text.isEmpty()) return;

		try {
			final double n = Double.parseDouble(text);
			final String formatted = String.format(Locale.ROOT, "%.2f", n);

			// Writes only when the text differs, so "3" becomes "3.00" while "3.00" is left
			// untouched.
			if (!formatted.equals(text)) field.setText(formatted);
		} catch (final NumberFormatException ex) {
			// leave input unchanged
		}
	}
}
