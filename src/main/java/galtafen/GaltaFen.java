package galtafen;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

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

		field.addFocusListener(new GaltaFen$12(this, field));
		// Starts in the empty look that GaltaFen$4 resets it to.
		button.setBackground(new Color(60, 64, 70));
		// Left click stores the trimmed price and shows it; a blank field stores nothing.
		button.addActionListener(e -> {
			final String text = field.getText().trim();

			if (text.isEmpty()) return;

			values[0] = text;
			button.setText(text);
			button.setBackground(new Color(40, 110, 70));
		});
		button.addMouseListener(new GaltaFen$4(this, values, button));

		panel.add(new JLabel("Price"));
		panel.add(field);
		panel.add(button);

		return new StrategyPanel[] { panel };
	}
}
