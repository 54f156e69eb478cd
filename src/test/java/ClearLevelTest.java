/*
 * Plays level 1 to its end with held keys. Each hold lasts until a map cell or the penguin's
 * position shows the next step has been reached. The test then follows the level-clear scene
 * (state 6, then 8) into play on level 2. Last, it checks that maxLevel and the first byte of the
 * levels store have both moved to 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: play level 1 through with the keys; the scene, level 2 and the saved level follow. */
public class ClearLevelTest {

  @Test
  public void levelOneIsClearedByTheKeysAndLevelTwoFollows() throws Exception {
    Phone.startToMenu();
    GameCanvas game = Phone.newGame();
    assertEquals(84, game.playerPos[0]);
    assertEquals(84, game.playerPos[1]);

    Phone.hold(Canvas.KEY_NUM4, "the fish on the floor", () -> game.map[3][7] == 10);
    Phone.hold(Canvas.KEY_NUM6, "the ladder", () -> game.playerPos[0] == 108);
    Phone.hold(Canvas.KEY_NUM2, "the ladder's top", () -> game.playerPos[1] == 48);
    Phone.hold(Canvas.KEY_NUM4, "the fish past the rope", () -> game.map[1][4] == 10);
    Phone.hold(Canvas.KEY_NUM6, "the second ladder", () -> game.playerPos[0] == 144);
    Phone.hold(Canvas.KEY_NUM2, "the top floor", () -> game.playerPos[1] == 12);
    Phone.hold(Canvas.KEY_NUM4, "the last fish", () -> game.map[6][1] == 10);
    // By the time the last fish is taken, cell (1,1) must read 6, which the next hold walks into
    // as the exit.
    assertEquals(6, game.map[1][1]);
    Phone.hold(Canvas.KEY_NUM4, "the exit", () -> game.gameState != 1);

    assertEquals(6, game.gameState);
    Phone.await("the level-clear scene's end", () -> game.gameState == 8);
    // The scene and the load of level 2 are given 10 seconds rather than await's default 20.
    Phone.await("level 2", 10, () -> game.gameState == 1);
    assertEquals(2, GameCanvas.maxLevel);
    // Opening with false fails if the game never created the store, so this also proves the level
    // was saved and not only held in memory.
    RecordStore levels = RecordStore.openRecordStore("levels", false);
    assertEquals(2, levels.getRecord(1)[0]);
    levels.closeRecordStore();
  }
}
