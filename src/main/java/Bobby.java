import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas, then runs the logo tick and the loading.
 */
public final class Bobby extends MIDlet {

	/** The display the canvas and error alerts are shown on. */
	public Display display;

	/**
	 * Null until the first startApp; destroyApp checks it because it may be called before any
	 * start.
	 */
	private GameCanvas canvas;

	protected final void startApp() {
		// startApp runs again after pauseApp, but the game is set up only once.
		if (canvas != null) {
			return;
		}

		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);

		canvas.lightsOn();

		// The first tick shows the logo for 2 s and starts the game loop, which animates the
		// loading screen while init() loads. init() ends on the title screen.
		canvas.tick();
		canvas.init();
	}

	protected final void pauseApp() {
		// hideNotify already stops the level time.
	}

	public final void destroyApp(boolean unconditional) {
		// Ends the game loop, which cancels the repaint timer.
		if (canvas != null) {
			canvas.running = false;
		}

		// Tells the application manager the MIDlet has ended, which it needs when destroyApp is
		// called directly rather than by the manager.
		notifyDestroyed();
	}
}
