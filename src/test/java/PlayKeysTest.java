/*
 * Starts one game for both tests. The game clock animTime must stand still while play is paused
 * with -7, or while the main menu is shown with -6. It must move again once -7 is pressed a second
 * time, or once the menu's back command returns to the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: the soft keys during play. */
public class PlayKeysTest {

  /**
   * Shared by both tests, so each must leave the game in play for the other.
   */
  private static GameCanvas game;

  @BeforeClass
  public static void startAGame() {
    Phone.startToMenu();
    game = Phone.newGame();
  }

  @Test
  public void theRightSoftKeyPausesAndResumes() throws Exception {
    Phone.display().keyPressed(-7);
    Phone.await("the pause", () -> game.gameState == 2);
    long paused = game.animTime;
    // 300 ms is long enough for the clock to move if play had not stopped.
    Thread.sleep(300);
    assertEquals(paused, game.animTime);
    Phone.display().keyPressed(-7);
    Phone.await("play again", () -> game.animTime > paused);
    assertEquals(1, game.gameState);
  }

  @Test
  public void theLeftSoftKeyOpensTheMenuAndItsBackCommandResumes() throws Exception {
    Phone.display().keyPressed(-6);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
    long shown = game.animTime;
    Thread.sleep(300);
    assertEquals(shown, game.animTime);
    Phone.choose(MenuScreen.mainMenu, Strings.getString(6));
    Phone.await("the help", () -> Phone.current() == MenuScreen.helpForm);
    Phone.command(MenuScreen.helpForm, Strings.getString(10));
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
    // The main menu opened from play carries a back command, getString(10), that returns to the
    // same GameCanvas rather than a new one.
    Phone.command(MenuScreen.mainMenu, Strings.getString(10));
    Phone.await("the game", () -> Phone.current() == game);
    Phone.await("play again", () -> game.animTime > shown);
    assertTrue(game.gameState == 1);
  }
}
