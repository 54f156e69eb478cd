/*
 * Runs the main menu's screens in one MIDlet, started once for the class: level select, the high
 * score table, settings, help and about. Each screen is opened with its entry. Each is left with
 * its back command or the -7 key, so the next test finds the main menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9 to 13: the main menu's screens, each opened and left as a player does. */
public class MenuScreensTest {

  /**
   * Starting only once means state such as GameCanvas.maxLevel and the record stores carries from
   * one test to the next.
   */
  @BeforeClass
  public static void startToTheMenu() {
    Phone.startToMenu();
  }

  @Test
  public void levelSelectListsTheLevelsReachedAndStartsTheChosenOne() {
    // A fresh start has only level 1 reached. Setting 3 then makes the list show three entries, 关卡
    // 1 to 关卡 3.
    assertEquals(1, GameCanvas.maxLevel);
    GameCanvas.maxLevel = 3;
    Phone.choose(MenuScreen.mainMenu, Strings.getString(2));
    Phone.await("the level list", () -> Phone.current() instanceof List && Phone.current() != MenuScreen.mainMenu);
    List levels = (List) Phone.current();
    assertEquals(3, levels.size());
    assertEquals("关卡 1", levels.getString(0));
    Phone.choose(levels, "关卡 3");
    GameCanvas game = Phone.play();
    // A 22-column map shows the chosen level, not level 1, was loaded.
    assertEquals(22, game.mapCols);
    // During play, -6 opens the main menu, which is where every test here must end.
    Phone.display().keyPressed(-6);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }

  @Test
  public void theHighScoreTableShowsTheStoreAndGoesBack() throws Exception {
    Phone.choose(MenuScreen.mainMenu, Strings.getString(3));
    HighScoreCanvas table = GameMidlet.instance.highScores;
    Phone.await("the table", () -> Phone.current() == table);
    RecordStore store = RecordStore.openRecordStore("Penguin HighScore", false);
    // The store holds a single record with all ten ranks, a score then a name for each, and the
    // table must show the same values in the same order.
    assertEquals(1, store.getNumRecords());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    for (int i = 0; i < 10; i++) {
      assertEquals(in.readInt(), table.scores[i]);
      assertEquals(in.readUTF(), table.names[i]);
      assertEquals(Strings.getString(20), table.names[i]);
    }
    Phone.display().keyPressed(-7);
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }

  @Test
  public void settingsSaveTheBoxesOnlyWhenChanged() throws Exception {
    Phone.choose(MenuScreen.mainMenu, Strings.getString(4));
    Phone.await("the settings", () -> Phone.current() == MenuScreen.settingsForm);
    // Unchecking the first box and saving with the back command must turn music off.
    MenuScreen.optionsGroup.setSelectedIndex(0, false);
    Phone.command(MenuScreen.settingsForm, Strings.getString(10));
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
    assertFalse(GameCanvas.musicEnabled);
    RecordStore store = RecordStore.openRecordStore("settings", false);
    assertEquals(6, store.getRecord(1)[0]);
    // The store's version goes up on each change to it. An equal version after the second,
    // untouched visit shows that saving without a change wrote nothing.
    int version = store.getVersion();

    Phone.choose(MenuScreen.mainMenu, Strings.getString(4));
    Phone.await("the settings", () -> Phone.current() == MenuScreen.settingsForm);
    Phone.command(MenuScreen.settingsForm, Strings.getString(10));
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
    assertEquals(version, store.getVersion());
    store.closeRecordStore();
  }

  @Test
  public void helpShowsTheTextAndGoesBack() throws Exception {
    Phone.choose(MenuScreen.mainMenu, Strings.getString(6));
    Phone.await("the help", () -> Phone.current() == MenuScreen.helpForm);
    assertEquals(Strings.getString(11), ((StringItem) MenuScreen.helpForm.get(0)).getText());
    Phone.command(MenuScreen.helpForm, Strings.getString(10));
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }

  @Test
  public void aboutShowsTheSuiteVersionAndGoesBack() throws Exception {
    Phone.choose(MenuScreen.mainMenu, Strings.getString(7));
    Phone.await("the about screen", () -> Phone.current() == MenuScreen.aboutForm);
    String text = ((StringItem) MenuScreen.aboutForm.get(0)).getText();
    // The second line is the suite version. A failure reports the whole text.
    assertTrue(text, text.startsWith("帝企鹅冰风谷\n1.0.0\n"));
    Phone.command(MenuScreen.aboutForm, Strings.getString(10));
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
  }
}
