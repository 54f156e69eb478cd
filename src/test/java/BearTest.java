/*
 * Plays level 2 by holding 4 until the penguin touches the bear (gameState 5), three times. Each
 * touch must cost one life. While lives remain, a restart (state 4) puts the penguin back at x 84.
 * The third touch ends the game and replaces its screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: a bear costs a life and the level restarts; at no lives the game is over. */
public class BearTest {

  @Test
  public void eachBearCostsALifeUntilTheGameIsOver() {
    Phone.startToMenu();
    // Raising maxLevel first is what lets the level list offer level 2 without clearing level 1.
    GameCanvas.maxLevel = 2;
    GameCanvas game = Phone.selectLevel(2);

    for (int lives = 2; lives >= 0; lives--) {
      int left = lives;
      Phone.hold(Canvas.KEY_NUM4, "the bear", () -> game.gameState == 5);
      Phone.await("the life lost", () -> game.lives == left);
      if (lives > 0) {
        Phone.await("the restart", () -> game.gameState == 4);
        assertEquals(84, game.playerPos[0]);
        Phone.play();
      }
    }
    Phone.await("the end of the game", () -> game.gameState == -1 && Phone.current() != game);
  }
}
