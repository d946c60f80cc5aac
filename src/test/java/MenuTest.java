/*
 * Drives the main menu from the title screen and checks selection, the text screens, the sound
 * setting and the exit dialog. Phone.choose moves the selection down to a label and confirms with
 * the left soft key, while the right soft key backs out. The sound test restarts the MIDlet on the
 * same records to check what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu and the screens it opens, in the running game.
 */
public class MenuTest {

	@Before
	public void start() {
		Phone.start();
		Phone.openMenu();
	}

	@Test
	public void selectionWrapsAndBackReturnsToTitle() {
		// From the first entry, up wraps to the last one, and down from there wraps back to index
		// 0.
		Phone.pressAction(Canvas.UP);
		assertEquals("Exit", Phone.menu()[Phone.getInt("menuSelection")]);
		Phone.pressAction(Canvas.DOWN);
		assertEquals(0, Phone.getInt("menuSelection"));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.TITLE);
	}

	@Test
	public void helpAndAboutWrapTheirTextScrollAndReturn() {
		String[] labels = { "Help", "About" };

		for (int i = 0; i < labels.length; i++) {
			Phone.choose(labels[i]);
			Phone.waitState(Phone.TEXTSCREEN);

			// every line fits the width that layoutText wraps to
			String text = (String) Phone.get("text");
			Vector lines = (Vector) Phone.get("textLines");
			Font font = (Font) Phone.get("font");
			int start = 0;

			assertTrue(lines.size() > 3);

			for (int line = 0; line < lines.size(); line++) {
				int end = ((Integer) lines.elementAt(line)).intValue();

				// the separator that ended the line before is not drawn
				if (start < end && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
					start++;
				}

				assertTrue(font.substringWidth(text, start, end - start) <= Phone.canvas.getWidth() - 24);
				start = end;
			}

			// Scrolling is checked only when the text has more lines than fit on the screen.
			if (lines.size() > Phone.getInt("visibleRows")) {
				Phone.pressAction(Canvas.DOWN);
				assertEquals(1, Phone.getInt("textScroll"));
				Phone.pressAction(Canvas.UP);
			}

			assertEquals(0, Phone.getInt("textScroll"));

			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitState(Phone.MENU);
		}
	}

	@Test
	public void soundChoiceIsKeptAcrossStartsInBothMenus() {
		Phone.choose("Sound: on");
		assertTrue(Phone.waitUntil(() -> "Sound: off".equals(Phone.menu()[Phone.getInt("menuSelection")])));
		// Byte 0 of record 1 becomes 0 once sound is switched off.
		assertEquals(0, Phone.record(1)[0]);

		Phone.restart();
		assertFalse(((Boolean) Phone.get("soundOn")).booleanValue());
		Phone.play(1);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.PAUSEMENU);
		Phone.choose("Sound: off");
		assertTrue(Phone.waitUntil(() -> "Sound: on".equals(Phone.menu()[Phone.getInt("menuSelection")])));

		Phone.restart();
		Phone.openMenu();
		assertTrue(java.util.Arrays.asList(Phone.menu()).contains("Sound: on"));
	}

	@Test
	public void exitAsksAndQuitsOnYes() {
		Phone.choose("Exit");
		Phone.waitState(Phone.QUITDIALOG);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.MENU);

		Phone.choose("Exit");
		Phone.waitState(Phone.QUITDIALOG);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitUntil(() -> !Phone.canvas.running));
		// After Yes the emulator no longer runs this MIDlet as its current one.
		assertTrue(Phone.midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
