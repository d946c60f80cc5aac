/*
 * Checks that a fresh start leaves the game loop running and that the left soft key opens the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTitleThenMainMenu() {
		Phone.start();

		assertTrue(Phone.canvas.running);

		Phone.press(Phone.LEFT_SOFT);

		Phone.waitState(Phone.MENU);
		assertEquals("Start Game", Phone.menu()[0]);
	}
}
