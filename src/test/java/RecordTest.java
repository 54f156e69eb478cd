/*
 * Covers the record menu end to end. A replay with no recording shows an alert and falls back to
 * the main menu. A recording started with getString(16) keeps the keys of a short level 1 run and
 * is closed by starting a new game from the menu. A replay with getString(17) then brings the
 * penguin to the same spot with the fish taken, and saveMode returns to 0 when the record ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 14: 录制游戏 records a game's keys and replays the same game from them. */
public class RecordTest {

  @Test
  public void aRecordedGameReplaysToTheSamePlaceAndEnds() {
    Phone.startToMenu();
    // Entries 6 and 7 of the main menu must be the record and exit entries.
    assertEquals(Strings.getString(5), MenuScreen.mainMenu.getString(6));
    assertEquals(Strings.getString(8), MenuScreen.mainMenu.getString(7));

    Phone.choose(MenuScreen.mainMenu, Strings.getString(5));
    Phone.await("the record menu", () -> Phone.current() == MenuScreen.modeList);
    Phone.choose(MenuScreen.modeList, Strings.getString(17));
    Phone.await("the no-record alert", () -> Phone.current() instanceof Alert);
    assertEquals(Strings.getString(18), ((Alert) Phone.current()).getString());
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);

    Phone.choose(MenuScreen.mainMenu, Strings.getString(5));
    Phone.await("the record menu", () -> Phone.current() == MenuScreen.modeList);
    Phone.choose(MenuScreen.modeList, Strings.getString(16));
    GameCanvas game = Phone.play();
    // As the asserts here show, saveMode is 2 while recording, 1 while replaying and 0 otherwise.
    assertEquals(2, GameMidlet.instance.saveMode);
    Phone.hold(Canvas.KEY_NUM4, "the fish", () -> game.map[3][7] == 10);
    Phone.hold(Canvas.KEY_NUM6, "the ladder", () -> game.playerPos[0] == 108);
    Phone.hold(Canvas.KEY_NUM2, "a step up", () -> game.playerPos[1] <= 66);
    // Kept to compare with where the replay leaves the penguin.
    short[] recorded = {game.playerPos[0], game.playerPos[1]};
    long ticks = game.animTime;
    // Starting a new game ends the recording, which must be saved for the later replay to find it.
    Phone.fromGame(Strings.getString(1));
    Phone.await("the new game", () -> GameMidlet.instance.saveMode == 0 && game.playerPos[1] == 84);

    Phone.fromGame(Strings.getString(5));
    Phone.await("the record menu", () -> Phone.current() == MenuScreen.modeList);
    Phone.choose(MenuScreen.modeList, Strings.getString(17));
    Phone.await("the replay", () -> GameMidlet.instance.saveMode == 1);
    Phone.await("the record's end", () -> game.gameState == -1);
    assertArrayEquals(recorded, game.playerPos);
    assertEquals(10, game.map[3][7]);
    // The clock is checked as at least, not exactly, the recorded value, since the replay runs to
    // the last recorded byte.
    assertTrue(game.animTime >= ticks);
    assertEquals(0, GameMidlet.instance.saveMode);
  }
}
