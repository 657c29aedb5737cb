/*
 * Drives GaltaFenData the way the host would, with onTimestamp before each onTrade, and then reads
 * its static shared maps, which are keyed by the instrument alias. Each test starts under its own
 * alias, so what one test leaves in those static maps does not reach another. The tests check
 * which trades are captured into the backfill buffer, when the in-step regime latches and diverts
 * trades to its queue, and that stop ends the regime while the captured data stays. The latch
 * tests pace trades with Thread.sleep against event times, so they depend on the wall clock.
 */
package galtafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

class GaltaFenDataTest {
	/** Event time of the first trade: 2025-12-16 16:00 UTC in nanoseconds. */
	private static final long T0 = 1_765_900_800_000_000_000L;

	/**
	 * The Api argument is null, so these tests hold only while GaltaFenData makes no call through
	 * it.
	 */
	private static GaltaFenData started(final String alias) {
		final GaltaFenData data = new GaltaFenData();

		data.initialize(alias, new InstrumentInfo(), null, new InitialState());
		return data;
	}

	/** As the host does: the event time, then the trade. */
	private static void trade(final GaltaFenData data, final long timestamp, final double price, final int size) {
		// The time goes first: the first test shows that a trade with no time before it is not
		// captured.
		data.onTimestamp(timestamp);
		data.onTrade(price, size, new TradeInfo());
	}

	@Test
	void capturesTradesIntoTheBuffer() {
		final GaltaFenData data = started("capture");

		data.onTrade(4510.0, 7, new TradeInfo());   // no timestamp yet: dropped
		trade(data, T0, 4512.25, 3);
		trade(data, T0 + 1, 4512.5, 0);             // size 0: dropped
		trade(data, T0 + 2, 4512.5, 1);

		// Of the four trades, only the second and fourth are expected in the buffer.
		assertEquals(2, GaltaFenData.SHARED_BACKFILL_BUFFER.get("capture").size());
		// Each entry is a long[] of event time, price as raw double bits, and size, so 4512.25 is
		// kept bit for bit inside a long array.
		assertArrayEquals(new long[] { T0, Double.doubleToRawLongBits(4512.25), 3 },
			GaltaFenData.SHARED_BACKFILL_BUFFER.get("capture").get(0));
		// Without onRealtimeStart the ready flag stays false and no latch happens.
		assertFalse(GaltaFenData.SHARED_BACKFILL_READY.get("capture"));
		assertFalse(GaltaFenData.SHARED_INSTEP_ACTIVE.get("capture"));
	}

	@Test
	void realTimeLatchesOnASlowWindow() throws InterruptedException {
		final GaltaFenData data = started("realtime");

		trade(data, T0, 4512.25, 1);
		data.onRealtimeStart();
		assertTrue(GaltaFenData.SHARED_BACKFILL_READY.get("realtime"));

		// From T0 + 1 ms to T0 + 2 ms only one millisecond of event time passes while about 300 ms
		// pass on the clock, which the test counts as a slow window.
		trade(data, T0 + 1_000_000, 4512.5, 2);
		Thread.sleep(300);
		trade(data, T0 + 2_000_000, 4512.75, 3);    // slow window: latches, first queued
		trade(data, T0 + 3_000_000, 4513.0, 4);

		assertTrue(GaltaFenData.SHARED_INSTEP_ACTIVE.get("realtime"));
		assertNotNull(GaltaFenData.SHARED_HEARTBEAT_MS.get("realtime"));
		// The buffer keeps the trades from before the latch (sizes 1 and 2), while the latching
		// trade and the one after it go to the queue instead.
		assertEquals(2, GaltaFenData.SHARED_BACKFILL_BUFFER.get("realtime").size());
		// Index 2 of a queue entry is the size, the same layout as the buffer.
		assertEquals(Arrays.asList(3L, 4L), Arrays.asList(
			GaltaFenData.SHARED_INSTEP_QUEUE.get("realtime").stream().map(e -> e[2]).toArray()));
	}

	@Test
	void replayLatchesOnASlowWindowAfterADump() throws InterruptedException {
		final GaltaFenData data = started("replay");

		trade(data, T0, 4512.25, 1);
		Thread.sleep(300);
		// With no real-time start, an hour of event time passing in 300 ms is expected to mark a
		// dump but not yet latch.
		trade(data, T0 + 3_600_000_000_000L, 4512.5, 1);   // an hour in 300 ms: a dump
		assertFalse(GaltaFenData.SHARED_INSTEP_ACTIVE.get("replay"));
		Thread.sleep(300);
		// Only after that dump does a slow window latch, and the latching trade is the one queued.
		trade(data, T0 + 3_600_001_000_000L, 4512.75, 1);  // slow: latches

		assertTrue(GaltaFenData.SHARED_INSTEP_ACTIVE.get("replay"));
		assertEquals(1, GaltaFenData.SHARED_INSTEP_QUEUE.get("replay").size());
	}

	@Test
	void slowWindowsNeverLatchWithoutADumpOrRealTime() throws InterruptedException {
		final GaltaFenData data = started("slow");

		trade(data, T0, 4512.25, 1);
		Thread.sleep(300);
		trade(data, T0 + 1_000_000, 4512.5, 1);
		Thread.sleep(300);
		// Same pacing as the latch tests, but with neither a dump nor real time, all three trades
		// stay in the buffer.
		trade(data, T0 + 2_000_000, 4512.75, 1);

		assertFalse(GaltaFenData.SHARED_INSTEP_ACTIVE.get("slow"));
		assertTrue(GaltaFenData.SHARED_INSTEP_QUEUE.get("slow").isEmpty());
		assertEquals(3, GaltaFenData.SHARED_BACKFILL_BUFFER.get("slow").size());
	}

	@Test
	void stopClearsTheRegimeAndKeepsTheCapture() throws InterruptedException {
		final GaltaFenData data = started("stop");

		trade(data, T0, 4512.25, 1);
		data.onRealtimeStart();
		trade(data, T0 + 1_000_000, 4512.5, 1);
		Thread.sleep(300);
		trade(data, T0 + 2_000_000, 4512.75, 1);
		assertTrue(GaltaFenData.SHARED_INSTEP_ACTIVE.get("stop"));

		// stop is expected to clear only the latch flag and the heartbeat; the two buffered trades
		// and the queued one remain.
		data.stop();

		assertFalse(GaltaFenData.SHARED_INSTEP_ACTIVE.get("stop"));
		assertNull(GaltaFenData.SHARED_HEARTBEAT_MS.get("stop"));
		assertEquals(2, GaltaFenData.SHARED_BACKFILL_BUFFER.get("stop").size());
		assertEquals(1, GaltaFenData.SHARED_INSTEP_QUEUE.get("stop").size());

		// Starting again under the same alias must not wipe the buffer or the queue either.
		started("stop");
		assertEquals(2, GaltaFenData.SHARED_BACKFILL_BUFFER.get("stop").size());
		assertEquals(1, GaltaFenData.SHARED_INSTEP_QUEUE.get("stop").size());
	}

	@Test
	void infoPanelHoldsTitleAndBody() {
		final StrategyPanel[] panels = new GaltaFenData().getCustomSettingsPanels();

		assertEquals(1, panels.length);
		// The casts rely on the title label being the first component and the text area the
		// second; another order throws ClassCastException.
		final Component[] parts = panels[0].getComponents();

		assertTrue(((JLabel) parts[0]).getText().contains("companion data module"));
		assertTrue(((JTextArea) parts[1]).getText().contains("What you need to do"));
	}
}
