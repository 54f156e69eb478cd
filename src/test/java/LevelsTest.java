/*
 * Pauses a new game and calls loadLevel for maps 0 to 8 in turn. Every map must have a bottom row
 * of 2s and a 10 under the penguin's start, and none may hold 9, 6, 11 or 12. Levels 1 to 7 must
 * also hold 5, 0, 3 and 4 cells and at least one enemy. Across those levels, some map must be
 * wider than 14 columns and some taller than 13 rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The nine maps hold what loadLevel and the movement code rely on. */
public class LevelsTest {

  /**
   * Counts the cells equal to code over the whole mapCols by mapRows grid, which is indexed column
   * first.
   */
  private static int count(GameCanvas game, int code) {
    int n = 0;
    for (int col = 0; col < game.mapCols; col++) {
      for (int row = 0; row < game.mapRows; row++) {
        n += game.map[col][row] == code ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void everyMapLoadsWithASolidFloorAndTheLevelsHaveWhatPlayNeeds() throws Exception {
    Phone.startToMenu();
    GameCanvas game = Phone.newGame();
    Phone.display().keyPressed(-7);
    Phone.await("the pause", () -> game.gameState == 2);
    // Loading maps while the game is paused keeps play from moving the penguin or changing cells
    // between loadLevel and the checks.
    Thread.sleep(100);
    boolean wider = false, taller = false;
    for (int level = 0; level <= 8; level++) {
      game.loadLevel(level);
      for (int col = 0; col < game.mapCols; col++) {
        assertEquals("level " + level, 2, game.map[col][game.mapRows - 1]);
      }
      // Pixel positions are divided by 12 to get the cell, so a start at (84, 84) is cell (7, 7).
      assertEquals(10, game.map[game.playerPos[0] / 12][game.playerPos[1] / 12]);
      assertEquals(0, count(game, 9) + count(game, 6) + count(game, 11) + count(game, 12));
      if (level >= 1 && level <= 7) {
        assertTrue("level " + level, count(game, 5) > 0 && count(game, 0) > 0 && game.enemyCount > 0);
        assertTrue("level " + level, count(game, 3) > 0 && count(game, 4) > 0);
        wider |= game.mapCols > 14;
        taller |= game.mapRows > 13;
      }
    }
    assertTrue(wider && taller);
  }
}
