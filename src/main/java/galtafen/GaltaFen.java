package galtafen;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.gui.StrategyPanel;

/**
 * Main add-on. {@link GaltaFenData} runs beside it on the same chart.
 *
 * <p>Its panel holds a price field and a value button: a left click
 * stores the field's price, a right click clears it.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("GaltaFen")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class GaltaFen implements CustomModuleAdapter, CustomSettingsPanelProvider {
	/** The stored value in its one slot; empty until a left click stores one. */
	private final String[] values = { "" };

	@Override
	public StrategyPanel[] getCustomSettingsPanels() {
		final StrategyPanel panel = new StrategyPanel("GaltaFen");
		final JTextField field = new JTextField(10);
		final JButton button = new JButton("—");

		field.addFocusListener(new PriceFieldFormatter(field));
		// Starts in the empty look that ValueButtonClearer resets it to.
		button.setBackground(new Color(60, 64, 70));
		// Left click stores the trimmed price and shows it; a blank field stores nothing.
		button.addActionListener(e -> {
			final String text = field.getText().trim();

			if (text.isEmpty()) return;

			values[0] = text;
			button.setText(text);
			button.setBackground(new Color(40, 110, 70));
		});
		button.addMouseListener(new ValueButtonClearer(values, button));

		panel.add(new JLabel("Price"));
		panel.add(field);
		panel.add(button);

		return new StrategyPanel[] { panel };
	}

	// Right-click clears the stored value and resets the button to its empty look.
	private static class ValueButtonClearer extends MouseAdapter {
		private final String[] values;
		private final JButton button;

		ValueButtonClearer(final String[] values, final JButton button) {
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

	// Reformats the field to two decimals when it loses focus. Blank or
	// unparseable input is left as typed.
	private static class PriceFieldFormatter extends FocusAdapter {
		private final JTextField field;

		PriceFieldFormatter(final JTextField field) {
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
}
