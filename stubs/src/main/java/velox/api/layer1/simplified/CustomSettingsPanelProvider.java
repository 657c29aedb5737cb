// Stand-in for Bookmap's API: a module that shows settings panels.
package velox.api.layer1.simplified;

import velox.gui.StrategyPanel;

public interface CustomSettingsPanelProvider {
	StrategyPanel[] getCustomSettingsPanels();
}
