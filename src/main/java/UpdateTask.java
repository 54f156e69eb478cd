import java.util.TimerTask;

public final class UpdateTask extends TimerTask {

	public MenuScreen game;

	public UpdateTask(MenuScreen c) {
		game = c;
	}

	/**
	 * Runs on the Timer's thread, not the UI thread.
	 */
	public final void run() {
		game.tick();
	}
}
