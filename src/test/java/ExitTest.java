/*
 * Starts a recorded game from the record menu and moves a little. It then leaves through the main
 * menu's exit entry. The MIDlet must end, with its instance and timer gone, and the Penguin Demo
 * store must be left holding two records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 16: 退出 during a recorded game saves the recording and ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitSavesTheRecordingAndEndsTheMidlet() throws Exception {
    Phone.startToMenu();
    GameMidlet midlet = GameMidlet.instance;
    Phone.choose(MenuScreen.mainMenu, Strings.getString(5));
    Phone.await("the record menu", () -> Phone.current() == MenuScreen.modeList);
    Phone.choose(MenuScreen.modeList, Strings.getString(16));
    GameCanvas game = Phone.play();
    Phone.hold(Canvas.KEY_NUM6, "the ladder", () -> game.playerPos[0] == 108);

    Phone.fromGame(Strings.getString(8));
    Phone.await("the end of the MIDlet", () -> GameMidlet.instance == null);
    assertNull(midlet.timer);
    RecordStore store = RecordStore.openRecordStore("Penguin Demo", false);
    assertEquals(2, store.getNumRecords());
    assertEquals(8, store.getRecordSize(1));
    // Record 1 is a fixed 8 bytes, while record 2 grows with play: its size must equal animTime /
    // 50, so an animTime of 1000 means 20 bytes.
    assertEquals(game.animTime / 50, store.getRecordSize(2));
    store.closeRecordStore();
  }
}
