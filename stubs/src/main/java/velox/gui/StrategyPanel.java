// Stand-in for Bookmap's API: a settings panel with a titled border.
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class StrategyPanel extends JPanel {
	public StrategyPanel(final String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}
}
