/*
 * Runs the game's lifecycle and a byte recorder for replays. startApp sets up the single instance,
 * loads the high-score table and audio, and shows the menu. startGame builds a GameCanvas driven
 * by a Timer that runs a TickTask every 50 ms. saveMode selects what ioByte does with each byte:
 * pass it through (0), replay bytes loaded by loadGame (1), or record into the buffer from
 * clearSave (2). saveGame then persists a recording as two records, a timestamp and the byte
 * stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {

   /**
    * Set on the first startApp call and cleared by exitGame; the static exitGame reaches the
    * midlet only through it, so it must be non-null when exitGame runs.
    */
   public static GameMidlet instance = null;

   public GameCanvas gameCanvas = null;

   public TickTask gameTask = null;
   
   public HighScoreCanvas highScores;

   public Timer timer = null;

   public final void startApp() {
      // startApp runs again when the MIDlet resumes, so this check keeps setup to the first call.
      if (instance == null) {
         instance = this;

         try {
            highScores = new HighScoreCanvas(this);
            markTime();
            GameCanvas.loadAudio();
            Display.getDisplay(this).setCurrent(new MenuScreen(this, true));

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void destroyApp(boolean arg0) {
   }

   public final void pauseApp() {
   }

   public final static void exitGame() {
      if (GameMidlet.instance.timer != null) {
         GameMidlet.instance.timer.cancel();
         GameMidlet.instance.timer = null;
      }
      GameMidlet.instance.notifyDestroyed();
      GameMidlet.instance = null;
   }

   public final void startGame() {
      try {
         gameCanvas = new GameCanvas(this);

         gameTask = new TickTask(gameCanvas);

         timer = new Timer();
         // First tick after 50 ms, then one every 50 ms.
         timer.schedule(gameTask, 50, 50);
         gameCanvas.stateStartTime = System.currentTimeMillis();

         Display.getDisplay(this).setCurrent(gameCanvas);
      } catch (Exception e) {
			Alert alert = new Alert("\u6e38\u620f\u9519\u8bef\uff01", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			// The alert stays until dismissed, then a new menu is shown.
			Display.getDisplay(this).setCurrent(alert, new MenuScreen(this, false));
      }
   }

   /**
    * 0 passes bytes through, 1 replays saveData, 2 records into saveData.
    */
   public int saveMode = 0;

   public byte[] saveData;

   /**
    * Counts every ioByte call since load or clear, so it can exceed saveData.length.
    */
   public int savePos = 0;

   public long saveTime;

   public final void markTime() {
      saveTime = System.currentTimeMillis();
   }

   public final boolean loadGame() {
      RecordStore store = null;
      try {
         // Passing false makes a missing store throw, which ends in the catch below and returns
         // false.
         store = RecordStore.openRecordStore("Penguin Demo",false);
         if ( store.getNumRecords() == 0 ) {
            store.closeRecordStore();
            return false;
         }
         ByteArrayInputStream bin = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream din = new DataInputStream(bin);
         saveTime = din.readLong();
         saveData = store.getRecord(2);
         store.closeRecordStore();
         saveMode = 1;
         savePos = 0;
         return true;

      } catch (Exception rse) {
         rse.printStackTrace();
         // store is still null if opening failed; the inner catch absorbs that as well.
         try { store.closeRecordStore(); } catch (Exception e) { }
      }
      return false;
   }

   public final void clearSave() {
      saveMode = 2;
      saveTime = System.currentTimeMillis();
      // Recording holds at most 5000 bytes; later bytes are counted but dropped. Deleting the
      // store means the next saveGame creates it fresh, so its two records get ids 1 and 2, the
      // ids loadGame reads.
      saveData = new byte[5000];
      savePos = 0;
      try { RecordStore.deleteRecordStore("Penguin Demo"); } catch (Exception rse) { }
   }

   /**
    * Only mode 2 writes, and only the first savePos bytes that were kept. Every call ends
    * recording or playback by returning to mode 0.
    */
   public final void saveGame() {
      switch (saveMode) {
      case 2:
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("Penguin Demo", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeLong(saveTime);
            store.addRecord(bout.toByteArray(), 0, 8);
            // With 6000 recorded calls savePos is 6000, but only the 5000 stored bytes are
            // written.
            store.addRecord(saveData, 0, Math.min(savePos, saveData.length));
            store.closeRecordStore();
         } catch (Exception rse) {
            rse.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception e) { }
         }
         break;
      }
      saveTime = System.currentTimeMillis();
      saveMode = 0;
   }

   /**
    * In replay, returns the next stored byte and ignores data; past the end it returns -999, which
    * no byte value can equal. With a 3-byte buffer the fourth call leaves savePos at 4 and returns
    * -999.
    */
   public final int ioByte(byte data) {
      switch (saveMode) {
      case 1:
         savePos++;
         if ( savePos <= saveData.length )
            return saveData[savePos-1];
         return -999;
      case 2:
         savePos++;
         if ( savePos <= saveData.length )
            saveData[savePos-1] = data;
         break;
      }
      return data;
   }

}
