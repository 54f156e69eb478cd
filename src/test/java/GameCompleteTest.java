/*
 * Starts level 7 and pauses it, then calls finishLevel straight from the test. The test checks the
 * ending scene (state 9 on a 4-row map), the walk to x 144, that maxLevel stays 7, and that the
 * name form follows before the game goes idle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 15: clearing level 7 plays the ending scene, then asks for a name. */
public class GameCompleteTest {

  @Test
  public void clearingTheLastLevelPlaysTheEndingAndAsksForAName() throws Exception {
    Phone.startToMenu();
    GameCanvas.maxLevel = 7;
    GameCanvas game = Phone.selectLevel(7);
    assertEquals(22, game.mapCols);

    Phone.display().keyPressed(-7);
    Phone.await("the pause", () -> game.gameState == 2);
    Thread.sleep(100);
    // finishLevel runs on the test thread, so the game is first paused and given a moment to
    // settle.
    game.finishLevel();
    Phone.await("the ending scene", () -> game.gameState == 9 && game.mapRows == 4);
    Phone.await("the walk home", () -> game.playerPos[0] == 144);
    assertEquals(7, GameCanvas.maxLevel);
    Phone.await("the name form", () -> {
      // 5 is pressed again on every poll until the form is shown.
      Phone.display().keyPressed(Canvas.KEY_NUM5);
      return Phone.current() instanceof Form;
    });
    assertTrue(((Form) Phone.current()).getTitle().equals(Strings.getString(21)));
    Phone.await("the idle game", () -> game.gameState == -1);
  }
}
