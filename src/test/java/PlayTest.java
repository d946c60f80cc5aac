import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The pause menu, the map view and the level timer, in a running level.
 */
public class PlayTest {

	@Before
	public void start() {
		Phone.start();
		Phone.play(1);
	}

	@Test
	public void pauseMenuPausesRestartsShowsHelpAndExits() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.PAUSEMENU);
		Phone.choose("Pause");
		Phone.waitState(Phone.PAUSED);

		// the level time stands still while paused, and the paused time is not counted
		long paused = ((Long) Phone.get("elapsedMillis")).longValue();

		Phone.pause(1500);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.PAUSEMENU);
		Phone.choose("Continue");
		Phone.waitState(Phone.PLAYFIELD);
		// After 1.5 s paused, the level time has grown by less than 500 ms.
		assertTrue(Phone.levelTime() - paused < 500);

		// restart: Bobby dies and the level loads again
		Phone.move(Canvas.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Pause");
		Phone.waitState(Phone.PAUSED);
		paused = ((Long) Phone.get("elapsedMillis")).longValue();
		Phone.pause(1500);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Restart level");
		Phone.waitState(Phone.PLAYFIELD);
		// Restarting kills Bobby first, then the level loads again.
		assertEquals(5, Phone.getInt("bobbyState"));
		// The time up to the pause goes into the total.
		assertTrue(Phone.getInt("totalTimeMs") - paused < 500);
		assertTrue(Phone.waitUntil(() -> Phone.getInt("bobbyTileX") == 2 && Phone.getInt("bobbyState") == 3));

		// help and exit from a paused game: the time up to the pause is all that exit counts
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Pause");
		Phone.waitState(Phone.PAUSED);
		// The total plus this level's time up to the pause.
		long played = Phone.getInt("totalTimeMs") + ((Long) Phone.get("elapsedMillis")).longValue();

		// help: 11 pages, turned with left and right, Back returns to the menu
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Help");
		Phone.waitState(Phone.HELP);

		// Eleven presses stop on the last page, 10, so turning does not wrap.
		for (int i = 0; i < 11; i++) {
			Phone.pressAction(Canvas.RIGHT);
		}

		assertEquals(10, Phone.getInt("helpPage"));
		// down scrolls only while lines are left below the icons
		boolean more = Phone.getInt("textLineCount") > Phone.getInt("visibleRows") - 1;

		Phone.pressAction(Canvas.DOWN);
		assertEquals(more ? 1 : 0, Phone.getInt("textScroll"));
		Phone.pressAction(Canvas.UP);
		assertEquals(0, Phone.getInt("textScroll"));
		Phone.pressAction(Canvas.LEFT);
		assertEquals(9, Phone.getInt("helpPage"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.PAUSEMENU);

		// exit: No returns to the menu, Yes ends the game through the highscore check
		Phone.choose("Exit");
		Phone.waitState(Phone.EXITDIALOG);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.PAUSEMENU);
		Phone.choose("Exit");
		Phone.press(Phone.LEFT_SOFT);
		// No level was finished, so the highscore check goes straight to the title.
		Phone.waitState(Phone.TITLE);
		assertTrue(Phone.getInt("totalTimeMs") - played < 500);
	}

	@Test
	public void mapViewScrollsWithoutMovingBobbyAndSnapsBack() {
		int scrollX = Phone.getInt("scrollX");

		// Fire switches the map view on and off.
		Phone.pressAction(Canvas.FIRE);
		assertTrue(((Boolean) Phone.get("mapView")).booleanValue());

		// Held 300 ms, several ticks, so the view scrolls while Bobby stays at x 2.
		Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.RIGHT));
		Phone.pause(300);
		Phone.canvas.keyReleased(Phone.canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(Phone.getInt("scrollX") > scrollX);
		assertEquals(2, Phone.getInt("bobbyTileX"));

		Phone.pressAction(Canvas.FIRE);
		assertFalse(((Boolean) Phone.get("mapView")).booleanValue());
		// Leaving the map view returns the scroll to where it was.
		assertEquals(scrollX, Phone.getInt("scrollX"));
	}

	@Test
	public void hiddenCanvasStopsTheLevelTime() {
		Phone.pause(500);

		long before = Phone.levelTime();

		// Called directly, as the emulator does when the canvas is hidden.
		Phone.canvas.hideNotify();
		Phone.pause(1500);
		Phone.canvas.showNotify();

		assertTrue(Phone.levelTime() - before < 500);
	}
}
