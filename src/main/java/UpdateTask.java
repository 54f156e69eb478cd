/*
 * Timer task that calls tick on the given menu each time it runs.
 */
import java.util.TimerTask;

public final class UpdateTask extends TimerTask {

	public MenuScreen menu;

	public UpdateTask(MenuScreen c) {
		menu = c;
	}

	public final void run() {
		menu.tick();
	}
}
