// Stand-in for Bookmap, the host program: loads modules, shows their panels and replays a trade file to them.
package standin;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

/** Usage: java standin.Bookmap TRADES_FILE CLASS... */
public class Bookmap {
	public static void main(final String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standin.Bookmap TRADES_FILE CLASS...");
			System.exit(2);
		}
		final Path file = Paths.get(args[0]);
		final List<Object> modules = new ArrayList<>();

		for (int i = 1; i < args.length; i++) {
			final Class<?> type = Class.forName(args[i]);

			if (!type.isAnnotationPresent(Layer1SimpleAttachable.class)) {
				System.err.println("[Bookmap] refused " + args[i] + ": not @Layer1SimpleAttachable");
				continue;
			}
			modules.add(type.getDeclaredConstructor().newInstance());
		}

		final boolean headless = GraphicsEnvironment.isHeadless();

		if (!headless) SwingUtilities.invokeAndWait(() -> showWindow(modules));

		final String name = file.getFileName().toString();
		final String alias = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;

		for (final Object module : modules) {
			// Modules get an Api with no members and a bare InstrumentInfo and InitialState,
			// unlike Bookmap, whose Api offers methods and whose instrument details carry fields
			// such as the tick size.
			if (module instanceof CustomModuleAdapter) {
				((CustomModuleAdapter) module).initialize(alias, new InstrumentInfo(), new Api() {}, new InitialState());
			}
		}

		replay(file, modules);
		System.out.println("[Bookmap] end of " + name);

		if (headless) {
			stopAll(modules);
			System.exit(0);
		}
	}

	/** Sends each line of the file to the modules, paced by the last "speed" line. */
	private static void replay(final Path file, final List<Object> modules) throws Exception {
		double speed = 0;
		long startWallNs = 0;
		long startEventNs = -1;

		for (final String line : Files.readAllLines(file)) {
			final String[] parts = line.trim().split("\\s+");

			if (parts[0].isEmpty()) continue;
			if (parts[0].equals("speed")) {
				speed = Double.parseDouble(parts[1]);
				startEventNs = -1;
				continue;
			}
			if (parts[0].equals("realtime")) {
				for (final Object module : modules) {
					if (module instanceof HistoricalModeListener) ((HistoricalModeListener) module).onRealtimeStart();
				}
				continue;
			}

			final long timestamp = Long.parseLong(parts[0]);
			final double price = Double.parseDouble(parts[1]);
			final int size = Integer.parseInt(parts[2]);

			if (speed > 0) {
				if (startEventNs < 0) {
					startEventNs = timestamp;
					startWallNs = System.nanoTime();
				}
				final long dueNs = startWallNs + (long) ((timestamp - startEventNs) / speed);
				final long waitNs = dueNs - System.nanoTime();

				if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
			}
			for (final Object module : modules) {
				if (module instanceof TimeListener) ((TimeListener) module).onTimestamp(timestamp);
			}
			for (final Object module : modules) {
				// Each trade gets a fresh empty TradeInfo, unlike Bookmap, whose TradeInfo carries
				// details such as which side was the aggressor.
				if (module instanceof TradeDataListener) ((TradeDataListener) module).onTrade(price, size, new TradeInfo());
			}
		}
	}

	/** One window with the panels of each module, under its strategy name; closing it stops the modules. */
	private static void showWindow(final List<Object> modules) {
		final JPanel content = new JPanel();

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		for (final Object module : modules) {
			if (!(module instanceof CustomSettingsPanelProvider)) continue;

			final Layer1StrategyName name = module.getClass().getAnnotation(Layer1StrategyName.class);
			final JPanel section = new JPanel();

			section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
			section.setBorder(BorderFactory.createTitledBorder(name.value()));
			for (final StrategyPanel panel : ((CustomSettingsPanelProvider) module).getCustomSettingsPanels()) {
				section.add(panel);
			}
			content.add(section);
		}

		final JFrame frame = new JFrame("Bookmap stand-in");

		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				stopAll(modules);
				System.exit(0);
			}
		});
		frame.add(new JScrollPane(content));
		frame.pack();
		frame.setVisible(true);
	}

	private static void stopAll(final List<Object> modules) {
		for (final Object module : modules) {
			if (module instanceof CustomModuleAdapter) ((CustomModuleAdapter) module).stop();
		}
	}
}
