import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTitleThenMainMenu() {
		Phone.start();

		assertTrue(Phone.waitFor("state", Integer.valueOf(2)));
		assertTrue(Phone.canvas.running);

		Phone.press(Phone.LEFT_SOFT);

		assertTrue(Phone.waitFor("state", Integer.valueOf(3)));
		assertEquals("Start Game", ((String[]) Phone.get("menuItems"))[0]);
	}
}
