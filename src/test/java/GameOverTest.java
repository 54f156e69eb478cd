/*
 * Loses all three lives on level 1 twice. The first time a fish is taken on each life for 30
 * points, which beats the tenth score. That brings the name form, and its entry is stored at the
 * top of the high score store. The second time no fish is taken, and the game goes straight back
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: a score that beats the tenth asks for a name and stores it; a lower one goes to the menu. */
public class GameOverTest {

  /** Loses the three lives in holes of the penguin's own digging, taking a fish first if asked. */
  private static void loseAllLives(GameCanvas game, boolean fish) {
    for (int life = 3; life > 0; life--) {
      // With the fish taken on each of the three lives, the score comes to the 30 that the name
      // form reports.
      if (fish) {
        Phone.hold(Canvas.KEY_NUM4, "the fish", () -> game.map[3][7] == 10);
      }
      Phone.display().keyPressed(Canvas.KEY_NUM5);
      Phone.display().keyReleased(Canvas.KEY_NUM5);
      Phone.await("the dig", () -> game.blocks.size() == 1);
      // Walking left into the fresh hole and staying there until it refills kills the penguin, as
      // DigTest shows.
      Phone.hold(Canvas.KEY_NUM4, "the refill", () -> game.gameState == 5);
      // Only after a restart (state 4) does play need resuming; the third loss ends the game
      // instead.
      if (life > 1) {
        Phone.await("the restart", () -> game.gameState == 4);
        Phone.play();
      }
    }
    Phone.await("the game's end", () -> game.gameState == -1);
  }

  @Test
  public void aHighScoreTakesANameAndALowOneReturnsToTheMenu() throws Exception {
    Phone.startToMenu();
    GameCanvas game = Phone.newGame();
    loseAllLives(game, true);

    Phone.await("the name form", () -> Phone.current() instanceof Form);
    Form form = (Form) Phone.current();
    assertEquals(Strings.getString(21), form.getTitle());
    assertEquals("第1名 分数 30", ((TextField) form.get(0)).getLabel());
    // Saving without typing stores the field's starting text, a single space, as the new top name.
    Phone.command(form, Strings.getString(9));
    Phone.await("the table", () -> Phone.current() == GameMidlet.instance.highScores);
    RecordStore store = RecordStore.openRecordStore("Penguin HighScore", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    // Record 1 holds a score and a name for each rank in turn. The first rank is 30 with the blank
    // name, and the untouched second rank still has 0 and the default name getString(20).
    assertEquals(30, in.readInt());
    assertEquals(" ", in.readUTF());
    assertEquals(0, in.readInt());
    assertEquals(Strings.getString(20), in.readUTF());
    Phone.display().keyPressed(-7);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);

    Phone.choose(MenuScreen.mainMenu, Strings.getString(1));
    Phone.await("the new game", () -> game.lives == 3);
    Phone.play();
    // Without fish the score does not beat the tenth entry, so no name form comes and the end of
    // the game leads to the main menu.
    loseAllLives(game, false);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }
}
