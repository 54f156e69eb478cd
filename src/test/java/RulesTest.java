/*
 * Checks three rules directly rather than through play. formatString fills %U markers left to
 * right. The high score table puts a new score above lower ones and below equal ones. The recorder
 * keeps at most 5000 ticks and gives -999 once a replay reads past them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: placeholders, the high score table's order, the recorder's bounds. */
public class RulesTest {

  @BeforeClass
  public static void startToTheMenu() {
    Phone.startToMenu();
  }

  @Test
  public void formatStringFillsThePlaceholdersInOrder() {
    assertEquals("第3名 分数 120", Strings.formatString(22, new String[] {"3", "120"}));
    // With no arguments, every %U marker is left in the text.
    assertEquals("第%U名 分数 %U", Strings.formatString(22, new String[0]));
  }

  private static void enter(HighScoreCanvas table, int score, String name) throws Exception {
    // addScore must return true, meaning the score placed and the name form is shown; the name is
    // then typed into nameField and saved.
    assertTrue(table.addScore(score, MenuScreen.mainMenu));
    Phone.await("the name form", () -> Phone.current() instanceof Form);
    table.nameField.setString(name);
    Phone.command(Phone.current(), Strings.getString(9));
    Phone.await("the table", () -> Phone.current() == table);
  }

  @Test
  public void aScoreShiftsTheLowerOnesDownAndATieGoesBelow() throws Exception {
    HighScoreCanvas table = GameMidlet.instance.highScores;
    enter(table, 50, "A");
    enter(table, 30, "B");
    enter(table, 50, "C");
    assertEquals(1, table.editIndex);
    // Traced: A's 50 takes the top, and B's 30 goes below it. C's 50 ties A, so it goes under A at
    // index 1 and pushes B to index 2.
    assertArrayEquals(new int[] {50, 50, 30, 0, 0, 0, 0, 0, 0, 0}, table.scores);
    assertEquals("A", table.names[0]);
    assertEquals("C", table.names[1]);
    assertEquals("B", table.names[2]);
    // A score of 0 only ties the tenth entry's 0, and a tie does not place, so no form is shown.
    assertFalse(table.addScore(0, MenuScreen.mainMenu));
    // A new table read back from the store has the same names, so each entry was written through
    // to the store.
    assertEquals("C", new HighScoreCanvas(GameMidlet.instance).names[1]);
    Phone.display().keyPressed(-7);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }

  @Test
  public void theRecorderKeepsFiveThousandTicksAndEndsTheReplayPastThem() throws Exception {
    GameMidlet midlet = GameMidlet.instance;
    midlet.clearSave();
    for (int i = 0; i < 5001; i++) {
      // After clearSave, ioByte hands back each byte it is given and counts savePos up, even past
      // 5000.
      assertEquals((byte) i, midlet.ioByte((byte) i));
    }
    assertEquals(5001, midlet.savePos);
    midlet.saveGame();
    RecordStore store = RecordStore.openRecordStore("Penguin Demo", false);
    // Only the first 5000 ticks are written; the 5001st is dropped.
    assertEquals(5000, store.getRecordSize(2));
    store.closeRecordStore();

    // After loadGame, ioByte ignores its argument and returns the recorded bytes in order.
    assertTrue(midlet.loadGame());
    for (int i = 0; i < 5000; i++) {
      assertEquals((byte) i, midlet.ioByte((byte) 0));
    }
    // The first read past the 5000 recorded bytes gives -999.
    assertEquals(-999, midlet.ioByte((byte) 0));
    midlet.saveGame();
    // Calling saveGame at the end of a replay leaves saveMode at 0.
    assertEquals(0, midlet.saveMode);
  }
}
