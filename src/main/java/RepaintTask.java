import java.util.TimerTask;

/**
 * TimerTask whose run drives one synchronous repaint of the game canvas per timer tick.
 */
public final class RepaintTask extends TimerTask
{
	private GameCanvas canvas;
	public RepaintTask(GameCanvas gameCanvas)
	{
		canvas = gameCanvas;
	}

	// Metodo a executar no timer do repaint.
	public final void run()
	{
		// Skips the frame unless the game is running and the canvas reports ready.
		if(canvas.running && canvas.isReady())
		{
			canvas.repaint();
			canvas.serviceRepaints();
		} 
	}

}
