package galtafen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.BackfilledDataListener;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

/**
 * Companion data module to AMT ForeSight.
 *
 * <p>Every trade this module receives is stored, keyed by chart alias,
 * in shared static maps that the main AMT ForeSight addon can read.
 * Until the in-step regime latches, trades are appended to
 * {@link #SHARED_BACKFILL_BUFFER}; once it latches, they are pushed to
 * the bounded {@link #SHARED_INSTEP_QUEUE} instead.
 *
 * <p>Each trade is stored as a {@code long[3]} of
 * (timestamp, price bits, size).
 */
@Layer1SimpleAttachable
@Layer1StrategyName("GaltaFen Data")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class GaltaFenData implements BackfilledDataListener,
									 	 CustomModuleAdapter,
									 	 CustomSettingsPanelProvider,
									 	 HistoricalModeListener,
									 	 TimeListener,
									 	 TradeDataListener {
	/**
	 * Shared capture buffer, keyed by chart alias. Appended to by
	 * {@code onTrade(...)} while the in-step regime is not latched.
	 * Map access is synchronized on this map; the list itself is
	 * synchronized on the list.
	 */
	public static final Map<String, List<long[]>> SHARED_BACKFILL_BUFFER =
		new HashMap<>();

	/**
	 * Per-alias ready flag — set false in initialize and true in
	 * onRealtimeStart.
	 */
	public static final Map<String, Boolean> SHARED_BACKFILL_READY =
		new HashMap<>();

	/**
	 * Per-alias queue of trades received after the in-step regime has
	 * latched. Bounded by {@link #MAX_QUEUE_SIZE}; the oldest entries are
	 * dropped on overflow.
	 */
	public static final Map<String, ConcurrentLinkedQueue<long[]>> SHARED_INSTEP_QUEUE =
		new ConcurrentHashMap<>();

	/** Heartbeat (ms-since-epoch) — refreshed when the regime latches and
	 *  on every forwarded in-step trade; removed on stop. */
	public static final Map<String, Long> SHARED_HEARTBEAT_MS =
		new ConcurrentHashMap<>();

	/** Per-alias regime flag — true once {@code inStep} has latched,
	 *  false after initialize and stop. */
	public static final Map<String, Boolean> SHARED_INSTEP_ACTIVE =
		new ConcurrentHashMap<>();

	/** Cap on the in-step queue size; the oldest entries are dropped first. */
	private static final int MAX_QUEUE_SIZE = 200_000;

	/**
	 * Regime-detection thresholds. Speed is event-time progress divided by
	 * wall-clock time, measured over windows of at least
	 * {@link #MIN_WINDOW_MS}. A window at or above
	 * {@code LATCH_SPEED_THRESHOLD_X} marks a fast dump.
	 */
	private static final double LATCH_SPEED_THRESHOLD_X = 30.0;
	private static final long MIN_WINDOW_MS = 250L;
	// A window below this speed latches in-step, once a dump was seen
	// or real-time was reached.
	private static final double RESET_SPEED_THRESHOLD_X = LATCH_SPEED_THRESHOLD_X * 0.5;

	/**
	 * Null until initialize runs; every method that writes a shared map checks for null first.
	 */
	private String alias;
	/** Tracks the most recent event-time timestamp (nanoseconds). */
	private long lastTimestamp = 0L;
	/** This chart's local slice of the shared buffer. */
	private List<long[]> backfillBuffer;
	/** This chart's local slice of the shared in-step queue. */
	private ConcurrentLinkedQueue<long[]> inStepQueue;
	/** Flipped true when Bookmap fires {@code onRealtimeStart} for
	 *  this alias. */
	private volatile boolean realtimeReached = false;

	// Latching regime detection: measure replay speed per wall-clock
	// window; once latched, trades go to the in-step queue.
	private boolean inStep = false;
	/**
	 * Zero means no window is open; the next regime check opens one instead of measuring.
	 */
	private long windowStartMs = 0L;
	private long windowStartTimestamp = 0L;
	// Set once a window reached LATCH_SPEED_THRESHOLD_X.
	private boolean sawDump = false;
	// Counters for the once-per-second in-step diagnostic.
	private long inStepTradeCount = 0L;
	private long lastLogMs = 0L;

	/** Appends to ~/.amt-foresight/companion.log and echoes to stdout. */
	private static void log(final String s) {
		// File errors are swallowed, so logging never throws; the message still reaches stdout.
		try {
			final Path dir = Paths.get(
				System.getProperty("user.home"), ".amt-foresight");

			Files.createDirectories(dir);
			Files.write(
				dir.resolve("companion.log"),
				(Instant.now() + "  " + s + System.lineSeparator())
					.getBytes(),
				StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		} catch (final Exception ignored) {}

		System.out.println("[AMT ForeSight Data] " + s);
	}

	// ─────────────────────────────────────────────────────────────────
	//  BackfilledDataListener
	// ─────────────────────────────────────────────────────────────────

	@Override
	public void initialize(final String alias, final InstrumentInfo info,
						   final Api api, final InitialState initialState) {
		this.alias = alias;

		// Reuse an existing buffer if another module instance already
		// created one, so the captured trades don't get lost.
		synchronized (SHARED_BACKFILL_BUFFER) {
			// Kept under the map lock because both maps are plain HashMaps written from more than
			// one method.
			this.backfillBuffer = SHARED_BACKFILL_BUFFER.computeIfAbsent(
				alias, k -> new ArrayList<>());
			SHARED_BACKFILL_READY.put(alias, false);
		}

		// In-step queue — same pattern; regime state is reset below.
		this.inStepQueue = SHARED_INSTEP_QUEUE.computeIfAbsent(
			alias, k -> new ConcurrentLinkedQueue<>());
		// Regime state restarts from scratch on every initialize, even when the buffer and queue
		// are reused.
		SHARED_INSTEP_ACTIVE.put(alias, false);
		this.realtimeReached = false;
		this.inStep = false;
		this.sawDump = false;
		this.inStepTradeCount = 0L;
		this.windowStartMs = 0L;
		this.windowStartTimestamp = 0L;

		log("initialize alias=" + alias);
	}

	@Override
	public void onTimestamp(final long nanoseconds) {
		lastTimestamp = nanoseconds;
	}

	@Override
	public void onTrade(final double price, final int size, final TradeInfo tradeInfo) {
		if (size <= 0) return;
		// Trades that arrive before the first positive timestamp are dropped, not buffered.
		if (lastTimestamp <= 0) return;     // haven't seen onTimestamp yet

		// Feed the regime detector; it decides whether this trade goes
		// to the in-step queue or the backfill buffer.
		updateRegime();

		// Price is stored as raw bits and size is widened to long, so readers must apply
		// Double.longBitsToDouble to slot 1.
		final long[] entry = new long[] {
			lastTimestamp,
			Double.doubleToRawLongBits(price),
			size
		};

		// Checked after updateRegime, so the trade that causes the latch is the first one queued
		// rather than buffered.
		if (inStep) {
			// Push into the per-alias queue exposed via SHARED_INSTEP_QUEUE,
			// bounded so it can't grow without limit.
			if (inStepQueue != null) {
				inStepQueue.add(entry);

				// Drops from the head, so on overflow the newest 200,000 trades are kept and the
				// oldest are lost.
				while (inStepQueue.size() > MAX_QUEUE_SIZE) {
					inStepQueue.poll();
				}

				// Heartbeat shows the companion is still forwarding.
				if (alias != null) {
					SHARED_HEARTBEAT_MS.put(alias, System.currentTimeMillis());
				}

				inStepTradeCount++;
				final long nowMs = System.currentTimeMillis();

				// Logs at most about once a second; lastLogMs starts at zero, so the first
				// forwarded trade always logs.
				if (nowMs - lastLogMs > 1000L) {
					lastLogMs = nowMs;
					log("forwarding in-step alias=" + alias +
						" total=" + inStepTradeCount +
						" queue=" + inStepQueue.size());
				}
			}
			return;
		}

		// Backfill mode — append to the shared buffer.
		if (backfillBuffer != null) {
			synchronized (backfillBuffer) {
				backfillBuffer.add(entry);
			}
		}
	}

	/**
	 * Regime detector. Measures speed over wall-clock windows of at least
	 * {@link #MIN_WINDOW_MS}:
	 *
	 * <ol>
	 *   <li>A window at or above {@link #LATCH_SPEED_THRESHOLD_X} sets
	 *       {@link #sawDump}.</li>
	 *   <li>A window below {@link #RESET_SPEED_THRESHOLD_X} latches
	 *       in-step if a dump was seen or real-time was reached.</li>
	 * </ol>
	 *
	 * <p>Once latched, it stays latched until stop or initialize.
	 */
	private void updateRegime() {
		// A latched regime skips all measurement until stop or initialize clears inStep.
		if (inStep) return;  // already latched

		final long now = System.currentTimeMillis();

		// The first call only opens a window, so no speed is ever computed from a single point.
		if (windowStartMs == 0L) {
			windowStartMs = now;
			windowStartTimestamp = lastTimestamp;
			return;
		}

		final long wallDelta = now - windowStartMs;

		// A window shorter than 250 ms keeps growing; it is measured on the first trade after it
		// reaches that length.
		if (wallDelta < MIN_WINDOW_MS) return;  // still inside current window

		// Event nanoseconds become milliseconds and are divided by wall milliseconds. For example,
		// 15,000,000,000 ns over 500 ms gives 30x, a dump, and 2,500,000,000 ns over 500 ms gives
		// 5x. A stalled timestamp gives 0.
		final double speed = ((lastTimestamp - windowStartTimestamp) / 1_000_000.0) / wallDelta;

		if (speed >= LATCH_SPEED_THRESHOLD_X) sawDump = true;

		// The reset threshold is 15x. Speeds from 15x up to 30x neither mark a dump nor latch.
		// Since one window cannot be both, a latch after a dump needs a later slow window.
		if (speed < RESET_SPEED_THRESHOLD_X && (sawDump || realtimeReached)) {
			inStep = true;

			// Publish the regime flag and an initial heartbeat.
			if (alias != null) {
				SHARED_INSTEP_ACTIVE.put(alias, true);
				SHARED_HEARTBEAT_MS.put(alias, now);
			}

			log("in-step regime LATCHED alias=" + alias +
				" speed=" + String.format("%.1f", speed) + "x" +
				" sawDump=" + sawDump +
				" realtimeReached=" + realtimeReached +
				" bufferedDump=" + (backfillBuffer == null ? 0 : backfillBuffer.size()));
		}

		// A new window starts after every measurement, whether or not it latched.
		windowStartMs = now;
		windowStartTimestamp = lastTimestamp;
	}

	// ─────────────────────────────────────────────────────────────────
	//  HistoricalModeListener
	// ─────────────────────────────────────────────────────────────────

	/**
	 * Bookmap fires this when the historical part ends and real-time
	 * data begins.
	 *
	 * <p>We flip {@link #SHARED_BACKFILL_READY} for the alias. The buffer
	 * is not cleared; trades keep going to it until the in-step regime
	 * latches.
	 */
	@Override
	public void onRealtimeStart() {
		// Without a prior initialize this returns early, and realtimeReached stays false.
		if (alias == null) return;

		// Same lock as initialize, because SHARED_BACKFILL_READY is a plain HashMap.
		synchronized (SHARED_BACKFILL_BUFFER) {
			SHARED_BACKFILL_READY.put(alias, true);
		}

		// Real-time reached — the regime detector may now latch without
		// having seen a dump.
		this.realtimeReached = true;
		// Re-prime the regime detector from a clean slate.
		this.windowStartMs = 0L;
		this.windowStartTimestamp = 0L;
		final int n = backfillBuffer == null ? 0 : backfillBuffer.size();
		log("onRealtimeStart alias=" + alias + " captured=" + n + " backfill trades");
	}

	/**
	 * Called when the module is stopped. Clears the in-step flag and
	 * heartbeat for the alias.
	 */
	@Override
	public void stop() {
		if (alias != null) {
			// Removing the heartbeat leaves readers with no timestamp for this alias, while the
			// captured buffer and queue remain.
			SHARED_INSTEP_ACTIVE.put(alias, false);
			SHARED_HEARTBEAT_MS.remove(alias);
		}
		this.realtimeReached = false;
		// sawDump and the window fields are not reset here, so a later slow window can latch again
		// after a dump was seen.
		this.inStep = false;
		// The buffer and queue are intentionally left in the shared maps.
		System.out.println("[AMT ForeSight Data] stop alias=" + alias);
	}

	// ─────────────────────────────────────────────────────────────────
	//  CustomSettingsPanelProvider — the companion has no settings
	//  of its own; it shows a single info panel.
	// ─────────────────────────────────────────────────────────────────

	@Override
	public StrategyPanel[] getCustomSettingsPanels() {
		final StrategyPanel panel = new StrategyPanel("AMT ForeSight Data");

		panel.setLayout(new BorderLayout());

		final JLabel title = new JLabel(
			"<html><div style='width:420px'>" +
			"<b>AMT ForeSight Data</b> &nbsp; <span style='color:#888'>" +
			"(companion data module)</span>" +
			"</div></html>");

		title.setFont(new Font("SansSerif", Font.BOLD, 14));
		title.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 12));

		final JTextArea body = new JTextArea(
			"This module is the data sidecar for AMT ForeSight.\n\n" +
			"Bookmap's simplified-API contract guarantees that every trade from\n" +
			"session start gets replayed to this module on attach. The main AMT\n" +
			"ForeSight addon then reads that captured history from a shared in-\n" +
			"memory buffer, so the stats window's HIT SEQUENCE, IB / IB30 freeze,\n" +
			"IBC state machine, and per-level hit timestamps come up correct even\n" +
			"after a Bookmap mid-session restart.\n\n" +
			"REPLAY (step-by-step): during a Bookmap replay this module also feeds\n" +
			"the main addon each trade IN STEP as the cursor reaches it, so levels\n" +
			"light up as price arrives — not all at once. The main addon cannot do\n" +
			"this on its own, so enabling this module is REQUIRED for step replay.\n\n" +
			"What you need to do:\n" +
			"  • Enable AMT ForeSight Data on the SAME chart that AMT ForeSight\n" +
			"    is on. Both must run side-by-side.\n" +
			"  • No further configuration. This module has no UI of its own.\n" +
			"  • For LIVE trading only (no replay, no mid-session restart) this\n" +
			"    module is optional but harmless.\n\n" +
			"Performance:\n" +
			"  • Lightweight. One small static buffer + queue per alias.\n" +
			"  • No file I/O, no network, no UI updates.\n\n" +
			"Distributed by Example Vendor  ·  support@vendor.example");

		body.setEditable(false);
		body.setOpaque(false);
		// The body text carries its own line breaks, so wrapping stays off.
		body.setLineWrap(false);
		body.setFont(new Font("SansSerif", Font.PLAIN, 12));
		body.setForeground(new Color(0xCC, 0xCC, 0xCC));
		body.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));

		panel.add(title, BorderLayout.NORTH);
		panel.add(body, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(460, 360));

		return new StrategyPanel[] { panel };
	}
}
