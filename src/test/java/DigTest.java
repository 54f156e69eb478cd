/*
 * Digs with 5 beside the penguin on level 1, then follows the hole, the one TimedState in
 * game.blocks, through its phases. In phase 1 the hole is open and cell (6,8) holds 100. The
 * penguin then walks in and falls to y 96. Phase 2 is the refill, which kills the penguin. After
 * that the cell is 0 again, blocks is empty and a life is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: 5 opens the brick beside the penguin, it refills, and a penguin caught in it dies. */
public class DigTest {

  @Test
  public void theHoleOpensRefillsAndKillsThePenguinInIt() {
    Phone.startToMenu();
    GameCanvas game = Phone.newGame();
    assertEquals(0, game.map[6][8]);

    Phone.display().keyPressed(Canvas.KEY_NUM5);
    Phone.display().keyReleased(Canvas.KEY_NUM5);
    Phone.await("the dig", () -> game.blocks.size() == 1);
    TimedState hole = (TimedState) game.blocks.elementAt(0);
    assertEquals(6, hole.position[0]);
    assertEquals(8, hole.position[1]);
    Phone.await("the open hole", () -> hole.phase == 1 && game.map[6][8] == 100);

    Phone.hold(Canvas.KEY_NUM4, "the fall into the hole", () -> game.playerPos[1] == 96);
    assertEquals(72, game.playerPos[0]);
    Phone.await("the refill", () -> hole.phase == 2);
    long open = hole.phaseStart;
    // The game clock must have reached the moment the refill began, which is read once phase 2 is
    // seen.
    assertTrue(game.animTime >= open);
    Phone.await("the penguin's death", () -> game.gameState == 5);
    assertEquals(0, game.map[6][8]);
    assertTrue(game.blocks.isEmpty());
    Phone.await("a life lost", () -> game.lives == 2);
  }
}
