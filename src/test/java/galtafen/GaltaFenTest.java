/*
 * Builds a GaltaFen panel and checks its price field and value button: reformatting on focus loss,
 * storing on left click and clearing on right click. Under JUnit's default lifecycle each test
 * method gets a new instance, so each test starts with a fresh panel.
 */
package galtafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import velox.gui.StrategyPanel;

class GaltaFenTest {
	/**
	 * Has to match the empty-look color set in GaltaFen.
	 */
	private static final Color EMPTY = new Color(60, 64, 70);

	private final StrategyPanel panel = new GaltaFen().getCustomSettingsPanels()[0];
	private final JTextField field = find(JTextField.class);
	private final JButton button = find(JButton.class);

	private <T> T find(final Class<T> type) {
		for (final Component c : panel.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the panel");
	}

	private String afterFocusLost(final String typed) {
		field.setText(typed);
		// Calls each focus listener directly with a FOCUS_LOST event instead of moving real focus.
		for (final FocusListener l : field.getFocusListeners()) {
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		}
		return field.getText();
	}

	@Test
	void fieldIsReformattedWhenItLosesFocus() {
		assertEquals("3.00", afterFocusLost("3"));
		assertEquals("abc", afterFocusLost("abc"));
		// Blank input returns before any write, so the spaces are not trimmed.
		assertEquals("  ", afterFocusLost("  "));

		final Locale locale = Locale.getDefault();
		// A German default locale would print 3,50; the formatter's Locale.ROOT keeps the dot.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("3.50", afterFocusLost("3.5"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void leftClickStoresTheValueAndRightClickClearsIt() {
		// The padding checks trimming; doClick fires the left-click action listener.
		field.setText(" 4512.25 ");
		button.doClick();
		assertEquals("4512.25", button.getText());

		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON3));
		assertEquals("—", button.getText());
		assertEquals(EMPTY, button.getBackground());
	}

	@Test
	void leftClickWithABlankFieldStoresNothing() {
		field.setText(" ");
		button.doClick();
		assertEquals("—", button.getText());
		assertEquals(EMPTY, button.getBackground());
	}
}
