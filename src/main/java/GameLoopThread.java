import java.util.Timer;

/**
 * Game loop: ticks the canvas once a frame, and repaints it through RepaintTask at the same rate.
 */
public final class GameLoopThread extends Thread {

	/** Frame time in milliseconds. */
	private final static int FRAME_TIME = 40;

	private GameCanvas canvas;

	public GameLoopThread(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	public final void run() {
		Timer timer = new Timer();

		canvas.running = true;
		timer.schedule(new RepaintTask(canvas), FRAME_TIME, FRAME_TIME);

		while (canvas.running) {
			long frameStart = System.currentTimeMillis();

			canvas.ready = canvas.tick();

			// Sleeps only the rest of the 40 ms frame: a 15 ms tick waits 25 ms, and a tick over
			// 40 ms does not wait.
			long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);

			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
			}
		}

		timer.cancel();
	}
}
