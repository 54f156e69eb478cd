/*
 * Timer task that stamps the canvas's state start time on creation, then calls its update each
 * run.
 */
import java.util.TimerTask;

public final class TickTask extends TimerTask {
  public GameCanvas owner;
  public TickTask( final GameCanvas owner) {
    this.owner = owner;
    this.owner.stateStartTime = System.currentTimeMillis();
  }
  public final void run() {
    owner.update();
  }
}
