/*
 * Finishes levels in the emulated game and checks the records the game writes: record 3 after a
 * new best time, record 4 after a highscore and record 5 as the savegame. Tests go through the
 * level-complete, name-entry and highscore screens with the soft keys, and restart the MIDlet
 * where a value must be read back from the stored records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Best level times, highscores, the savegame and the end screen, in the running game.
 */
public class ScoreTest {

	/**
	 * Right past the exit to the star and back left onto the exit, as level 1 lays them out.
	 */
	private static final int[] LEVEL_ONE = { Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT };

	@Before
	public void start() {
		Phone.start();
	}

	@Test
	public void firstFinishSavesANewBestTimeWithItsNameAndASlowerOneKeepsIt() {
		Phone.play(1);
		Phone.walk(LEVEL_ONE);
		Phone.waitState(Phone.LEVELCOMPLETE);
		Phone.press(Phone.LEFT_SOFT);
		// endStage reads 1 after the first left soft key on a first finish; passNewBestTime makes
		// the same two presses.
		assertEquals(1, Phone.getInt("endStage"));

		// name entry: fire sets a character, the right soft key erases, the left soft key goes on
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.NAMEENTRY);
		Phone.pressAction(Canvas.FIRE);
		Phone.pressAction(Canvas.RIGHT);
		// Right moves the cursor on, so this fire sets a second character, which the right soft
		// key then erases, leaving one.
		Phone.pressAction(Canvas.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.PLAYFIELD);
		assertEquals(2, Phone.getInt("currentLevel"));

		byte[] times = Phone.record(3);
		int time = ((int[]) Phone.get("bestTimes"))[0];

		assertTrue(time != 0);
		assertEquals(2, times[7]);
		// The name is six characters padded with spaces at bytes 8 to 13, so one entered character
		// gives A and five spaces.
		assertArrayEquals("A     ".getBytes(), java.util.Arrays.copyOfRange(times, 8, 14));

		// Top level times shows it, scrolls and returns
		Phone.restart();
		Phone.openMenu();
		Phone.choose("Top level times");
		Phone.waitState(Phone.LEVELTIMES);
		assertEquals(time, ((int[]) Phone.get("bestTimes"))[0]);
		assertEquals('A', ((char[][]) Phone.get("levelNames"))[0][0]);
		// The list scrolls while the key is held, so holdUntil releases it only once scoreScroll
		// has reached the value.
		Phone.holdUntil(Canvas.DOWN, "scoreScroll", 1);
		Phone.holdUntil(Canvas.UP, "scoreScroll", 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.MENU);

		// a slower finish goes straight on to level 2
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.TITLE);
		Phone.play(1);
		// Bits 8 to 15 of the stored time are taken as seconds; for 3 there the test waits 3 *
		// 1000 + 1000 = 4000 ms, so this finish is slower.
		Phone.pause(((time >> 8) & 0xff) * 1000 + 1000);
		Phone.walk(LEVEL_ONE);
		Phone.waitState(Phone.LEVELCOMPLETE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.PLAYFIELD);
		// A slower finish leaves record 3 byte for byte as it was.
		assertArrayEquals(times, Phone.record(3));
	}

	@Test
	public void gameLeftAfterALevelAsksForANameAndListsTheHighscore() {
		Phone.play(1);
		Phone.walk(LEVEL_ONE);
		Phone.waitState(Phone.LEVELCOMPLETE);
		Phone.passNewBestTime();
		Phone.waitLevel();

		Phone.press(Phone.LEFT_SOFT);
		Phone.choose("Exit");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.SCOREENTRY);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.NAMEENTRY);
		Phone.pressAction(Canvas.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.HIGHSCORES);
		// Exiting during level 2 counts level 1 as the last one finished.
		assertEquals(1, ((byte[]) Phone.get("scoreLevels"))[0]);
		assertEquals('A', ((char[][]) Phone.get("scoreNames"))[0][0]);
		assertEquals(1, Phone.record(4)[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.TITLE);

		Phone.openMenu();
		Phone.choose("Top 10 Highscore");
		Phone.waitState(Phone.HIGHSCORES);
		Phone.holdUntil(Canvas.DOWN, "scoreScroll", 1);
		Phone.holdUntil(Canvas.UP, "scoreScroll", 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.MENU);
	}

	@Test
	public void continueStartsTheNextLevelWithTheTimeAndStepsSoFarAfterAStart() {
		Phone.openMenu();
		Phone.choose("Start Game");
		Phone.waitLevel();
		Phone.walk(LEVEL_ONE);
		Phone.waitState(Phone.LEVELCOMPLETE);

		int time = Phone.getInt("totalTimeMs");

		Phone.restart();
		Phone.openMenu();
		assertEquals("Continue", Phone.menu()[0]);
		Phone.choose("Continue");
		Phone.waitState(Phone.PLAYFIELD);
		assertEquals(2, Phone.getInt("currentLevel"));
		// Continue takes the total time and steps from the savegame, so the time equals the one
		// read at the level-complete screen.
		assertEquals(time, Phone.getInt("totalTimeMs"));
		assertEquals(2, Phone.getInt("totalSteps"));
	}

	@Test
	public void finishingLevelThirtyShowsTheEndScreenAndClearsTheSavegame() {
		Phone.play(30);
		Phone.walk(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
		Phone.waitState(Phone.LEVELCOMPLETE);
		// The savegame is reset to twelve zero bytes as soon as the last level is complete.
		assertArrayEquals(new byte[12], Phone.record(5));

		Phone.passNewBestTime();
		Phone.waitState(Phone.CONGRATS);

		// Continue goes on to the highscore check
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(Phone.SCOREENTRY);
	}
}
