/*
 * Plays short levels in the emulated game through Phone and checks the tile map and Bobby's fields
 * after each step. Each test starts on deleted records; all but the first jump to a level by
 * writing its number into the savegame record and choosing Continue. Phone.move waits until a step
 * has ended, so the checks after it see the tile Bobby stands on, while waitUntil polls for
 * changes the game makes by itself over later frames, such as sliding or reloading a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The levels and the tile rules they rest on, played in the running game.
 */
public class LevelTest {

	@Before
	public void start() {
		Phone.start();
	}

	@Test
	public void levelOneEndsOnTheExitOnceNoStarIsLeftAndContinueStartsLevelTwo() {
		Phone.openMenu();
		Phone.choose("Start Game");
		Phone.waitLevel();

		// the exit lies between Bobby and the star
		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		// Phone.tile indexes levelMap row first, so Bobby's x and y go in as column, then row.
		assertEquals(44, Phone.tile(Phone.getInt("bobbyTileX"), Phone.getInt("bobbyTileY")));
		assertEquals(1, Phone.getInt("starsLeft"));
		assertEquals(Phone.PLAYFIELD, Phone.getInt("state"));

		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(0, Phone.getInt("starsLeft"));
		Phone.move(Canvas.LEFT);
		Phone.move(Canvas.LEFT);

		Phone.waitState(Phone.LEVELCOMPLETE);
		// Byte 3 of record 5 is where Phone.play writes the level to continue, so finishing level
		// 1 leaves 2 there.
		assertEquals(2, Phone.record(5)[3]);

		// New Best Time!, name entry, then level 2
		Phone.passNewBestTime();
		Phone.waitState(Phone.PLAYFIELD);
		assertEquals(2, Phone.getInt("currentLevel"));
	}

	@Test
	public void lockNeedsItsKey() {
		Phone.play(2);

		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(3, Phone.getInt("bobbyTileX"));

		Phone.move(Canvas.DOWN);
		assertEquals(1, Phone.getInt("keyCountA"));
		Phone.move(Canvas.UP);
		Phone.move(Canvas.RIGHT);
		assertEquals(4, Phone.getInt("bobbyTileX"));
		// Stepping onto the lock used up the single key, and the tile code there changed to 18.
		assertEquals(0, Phone.getInt("keyCountA"));
		assertEquals(18, Phone.tile(4, 6));
	}

	@Test
	public void trapClosesBehindBobbyAndKillsHimOnTheSecondCrossing() {
		Phone.play(3);

		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(30, Phone.tile(4, 6));
		Phone.move(Canvas.RIGHT);
		assertEquals(31, Phone.tile(4, 6));

		Phone.move(Canvas.LEFT);
		assertEquals(5, Phone.getInt("bobbyState"));

		// the level starts again
		assertTrue(Phone.waitUntil(() -> Phone.tile(4, 6) == 30));
		assertEquals(2, Phone.getInt("bobbyTileX"));
	}

	@Test
	public void iceSlidesBobbyOn() {
		Phone.play(4);

		Phone.move(Canvas.RIGHT);

		// One press is enough: Bobby keeps moving until moveTicks drops to 0 on column 6, taking
		// the star on the way.
		assertTrue(Phone.waitUntil(() -> Phone.getInt("bobbyTileX") == 6 && Phone.getInt("moveTicks") == 0));
		assertEquals(0, Phone.getInt("starsLeft"));
	}

	@Test
	public void rotaryStoneTurnsWhenBobbyLeavesIt() {
		Phone.play(5);

		Phone.move(Canvas.RIGHT);
		assertEquals(25, Phone.tile(3, 6));
		Phone.move(Canvas.DOWN);
		assertEquals(26, Phone.tile(3, 6));

		// its open sides have turned from left and bottom to left and top, so he cannot go back up
		Phone.move(Canvas.UP);
		assertEquals(7, Phone.getInt("bobbyTileY"));
	}

	@Test
	public void redSwitchTurnsTheStones() {
		Phone.play(7);

		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(3, Phone.getInt("bobbyTileX"));

		Phone.move(Canvas.LEFT);
		Phone.move(Canvas.DOWN);
		assertEquals(23, Phone.tile(2, 7));
		assertEquals(28, Phone.tile(4, 6));

		Phone.move(Canvas.UP);
		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(4, Phone.getInt("bobbyTileX"));
	}

	@Test
	public void crystalBeamTurnedByAMirrorMeltsTheIceBlock() {
		Phone.play(8);

		Phone.move(Canvas.DOWN);
		Phone.move(Canvas.DOWN);
		assertTrue(Phone.waitUntil(() -> Phone.tile(4, 6) == 63));

		Phone.move(Canvas.UP);
		Phone.move(Canvas.UP);
		Phone.move(Canvas.RIGHT);
		Phone.move(Canvas.RIGHT);
		assertEquals(4, Phone.getInt("bobbyTileX"));
	}
}
