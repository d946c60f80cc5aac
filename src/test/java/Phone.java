import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone, presses keys on its canvas
 * and reads the canvas's fields.
 */
public class Phone {

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static MIDlet midlet;
	public static GameCanvas canvas;

	public static void start() {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Bobby" });

		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	public static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	public static Object get(String name) {
		try {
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

	/** Waits until the field holds the value, for at most ten seconds. */
	public static boolean waitFor(String name, Object value) {
		long end = System.currentTimeMillis() + 10000;

		while (System.currentTimeMillis() < end) {
			if (value.equals(get(name))) {
				return true;
			}

			pause(10);
		}

		return false;
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Presses and releases a key, holding it for two frames. */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		pause(100);
		canvas.keyReleased(keyCode);
		pause(100);
	}
}
