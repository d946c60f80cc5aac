import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone, presses keys on its canvas
 * and reads the canvas's fields and the records the game writes.
 */
public class Phone {

	/**
	 * Key codes the canvas takes as the soft keys: left goes on or selects, right goes back.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	// game states, as GameCanvas numbers them
	public static final int TITLE = 2;
	public static final int MENU = 3;
	public static final int PLAYFIELD = 4;
	public static final int PAUSED = 5;
	public static final int PAUSEMENU = 6;
	public static final int LEVELCOMPLETE = 7;
	public static final int LEVELTIMES = 8;
	public static final int SCOREENTRY = 9;
	public static final int HIGHSCORES = 10;
	public static final int CONGRATS = 11;
	public static final int TEXTSCREEN = 12;
	public static final int HELP = 13;
	public static final int EXITDIALOG = 14;
	public static final int QUITDIALOG = 15;
	public static final int NAMEENTRY = 16;

	public static MIDlet midlet;
	public static GameCanvas canvas;

	/** Starts the game on new records, and waits for the title screen. */
	public static void start() {
		try {
			// Each test starts on new records; the delete throws when none exist yet.
			RecordStore.deleteRecordStore("Bobby2Data");
		} catch (Exception e) {
			// no records yet
		}

		restart();
	}

	/** Quits the game if it runs, starts it again on the same records, and waits for the title. */
	public static void restart() {
		if (midlet == null) {
			// The records are kept in memory, so restart keeps them and only start deletes them.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Bobby" });
		} else {
			try {
				((Bobby) midlet).destroyApp(true);

				// Common keeps its instance private, so reflection reaches it.
				Field instance = Common.class.getDeclaredField("instance");

				instance.setAccessible(true);
				((Common) instance.get(null)).initMIDlet(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		midlet = MIDletBridge.getCurrentMIDlet();
		// startApp makes the game canvas the current displayable.
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();

		waitState(TITLE);
	}

	public static Object get(String name) {
		try {
			// getDeclaredField reads GameCanvas's own fields, private ones included, but not
			// inherited ones.
			Field field = GameCanvas.class.getDeclaredField(name);

			field.setAccessible(true);

			return field.get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	public static int tile(int x, int y) {
		// The map is indexed by row first.
		return ((byte[][]) get("levelMap"))[y][x];
	}

	public static String[] menu() {
		// menuItems can be longer than the current menu; only the first menuSize entries count.
		String[] items = new String[getInt("menuSize")];

		System.arraycopy((String[]) get("menuItems"), 0, items, 0, items.length);

		return items;
	}

	/** Waits for the condition, for at most ten seconds, and tells whether it came. */
	public static boolean waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;

		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}

			pause(10);
		}

		return true;
	}

	public static void waitState(int state) {
		// The message shows the state the game got stuck in.
		assertTrue("state " + state + ", not " + getInt("state"), waitUntil(() -> getInt("state") == state));
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Presses a key and holds it for about two frames. */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// 100 ms spans at least two 40 ms ticks, so the game sees the key down; 60 ms after
		// release lets it see the key up.
		pause(100);
		canvas.keyReleased(keyCode);
		pause(60);
	}

	/** Holds a direction key until the field holds the value. */
	public static void holdUntil(int gameAction, String name, int value) {
		int keyCode = canvas.getKeyCode(gameAction);

		canvas.keyPressed(keyCode);
		assertTrue(name, waitUntil(() -> getInt(name) == value));
		canvas.keyReleased(keyCode);
	}

	public static void pressAction(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	/** Selects the menu entry with this label. */
	public static void choose(String label) {
		assertTrue(waitUntil(() -> getInt("state") == MENU || getInt("state") == PAUSEMENU));

		int index = java.util.Arrays.asList(menu()).indexOf(label);

		assertTrue(label, index >= 0);

		// Bounded by the menu length, so the loop ends even if the selection never reaches the
		// index.
		for (int i = 0; i < menu().length && getInt("menuSelection") != index; i++) {
			pressAction(Canvas.DOWN);
		}

		press(LEFT_SOFT);
	}

	/** Walks Bobby one tile, or tries to, and waits until he stands on a tile again. */
	public static void move(int gameAction) {
		int keyCode = canvas.getKeyCode(gameAction);

		canvas.keyPressed(keyCode);
		// Holds the key until the step starts or he dies; when he cannot move, this returns only
		// after the ten-second limit.
		waitUntil(() -> getInt("moveTicks") != 0 || getInt("bobbyState") > 4);
		canvas.keyReleased(keyCode);
		waitUntil(() -> getInt("moveTicks") == 0);
	}

	public static void walk(int... gameActions) {
		for (int i = 0; i < gameActions.length; i++) {
			move(gameActions[i]);
		}
	}

	/** The level time as the HUD shows it while playing, in milliseconds. */
	public static long levelTime() {
		// Time since the timer last started plus time banked before it: 3000 ms banked and a start
		// 1200 ms ago gives 4200.
		return System.currentTimeMillis() - ((Long) get("timerStart")).longValue() + ((Long) get("elapsedMillis")).longValue();
	}

	/** On the level-complete screen of a first finish: goes through New Best Time! and name entry. */
	public static void passNewBestTime() {
		// The first press leaves the level-complete screen, the second opens name entry, the third
		// accepts the name as it stands.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		waitState(NAMEENTRY);
		press(LEFT_SOFT);
	}

	/** Opens the main menu from the title. */
	public static void openMenu() {
		press(LEFT_SOFT);
		waitState(MENU);
	}

	/** From the title, continues a saved game at this level, and waits until Bobby can move. */
	public static void play(int level) {
		// Record 5 is the savegame; byte 3 is the level, the rest stay 0.
		setRecord(5, new byte[] { 0, 0, 0, (byte) level, 0, 0, 0, 0, 0, 0, 0, 0 });

		openMenu();
		choose("Continue");
		waitLevel();
	}

	/** Waits until a level runs and Bobby, faded in, can move. */
	public static void waitLevel() {
		waitState(PLAYFIELD);
		// State 3 is the one in which he can move.
		assertTrue(waitUntil(() -> getInt("bobbyState") == 3));
	}

	public static byte[] record(int id) {
		try {
			// false: throws unless the game has already created the store.
			RecordStore records = RecordStore.openRecordStore("Bobby2Data", false);
			byte[] bytes = records.getRecord(id);

			records.closeRecordStore();

			return bytes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setRecord(int id, byte[] bytes) {
		try {
			RecordStore records = RecordStore.openRecordStore("Bobby2Data", false);

			records.setRecord(id, bytes, 0, bytes.length);
			records.closeRecordStore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
