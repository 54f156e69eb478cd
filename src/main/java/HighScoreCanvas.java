/*
 * Keeps a ten-entry high-score table in descending order, stored as one record of ten (int score,
 * UTF name) pairs. The constructor reads that record, or rebuilds the store with zero scores and a
 * placeholder name when it does not hold exactly one record. addScore inserts a score that beats
 * an entry and shows a form asking for the name. The form's command stores the name, rewrites the
 * whole record and shows the table. The right soft key returns to the screen passed to addScore or
 * showScores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends FullCanvas implements CommandListener {
   
   public Image background;
   
   public String[] names;
   
   public int[] scores;
   
   /**
    * commandAction compares by identity against this same Command object.
    */
   private  Command saveCommand = new Command(Strings.getString(9),Command.BACK,1);

   public GameMidlet midlet;

   public HighScoreCanvas(GameMidlet midlet) {
      super();
      this.midlet = midlet;
      names = new String[10];
      scores = new int[10];
      try {
         background = Image.createImage("/images/highscores.png");

         RecordStore highScoreStore = RecordStore.openRecordStore("Penguin HighScore",true);
         // Zero records (a new store) or more than one both reset the table; recreating the store
         // gives the single record id 1, which the else branch reads.
         if ( highScoreStore.getNumRecords() != 1 ) {
            highScoreStore.closeRecordStore();
            RecordStore.deleteRecordStore("Penguin HighScore");
            highScoreStore = RecordStore.openRecordStore("Penguin HighScore", true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            String emptyName = Strings.getString(20);
            for ( int i = 0; i < 10; i++ ) {
               scores[i] = 0;
               names[i] = emptyName;
               dout.writeInt(0);
               dout.writeUTF(emptyName);
            }
            byte[] data = bout.toByteArray();
            highScoreStore.addRecord(data, 0, data.length);
            highScoreStore.closeRecordStore();
         } else {
            ByteArrayInputStream bin = new ByteArrayInputStream(highScoreStore.getRecord(1));
            DataInputStream din = new DataInputStream(bin);
            for ( int i = 0; i < 10; i++ ) {
               scores[i] = din.readInt();
               names[i] = din.readUTF();
            }
            highScoreStore.closeRecordStore();
         }
         
         repaint();
      } catch ( Exception e ) {
         System.out.println(e.toString());
         e.printStackTrace();
      }
   }
   
   /**
    * Uses the nameField and editIndex set by the last addScore call; an empty entry is stored as a
    * single space.
    */
   public final void commandAction(Command c, Displayable s) {
      if ( c == saveCommand ) {
         try {
            if ( nameField.getString().length() > 0 ) {
               names[editIndex] = nameField.getString();
            } else {
               names[editIndex] = " ";
            }

            // Deleting the store and adding one record keeps the table at record id 1, as the
            // constructor expects. On any error the in-memory table keeps the new entry and the
            // canvas is still shown.
            RecordStore.deleteRecordStore("Penguin HighScore");
            RecordStore highScoreStore = RecordStore.openRecordStore("Penguin HighScore", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for ( byte i = 0; i < 10; i++ ) {
               dout.writeInt(scores[i]);
               dout.writeUTF(names[i]);
            }
            byte[] data = bout.toByteArray();
            highScoreStore.addRecord(data, 0, data.length);
            highScoreStore.closeRecordStore();
         } catch ( Exception e ) {
            System.out.println(e.toString());
            e.printStackTrace();
         }
         Display.getDisplay(midlet).setCurrent(this);
      }
   }

   public Displayable returnScreen = null;
   
   public final void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Rows start 2 px below the banner, 16 px apart, so row 10 sits 146 px below it.
      int y = 2 + background.getHeight();
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0x000000);
      for ( byte i = 0; i < 10; i++ ) {
         g.drawString((i+1)+". "+names[i], 4, y, Graphics.TOP | Graphics.LEFT);
         g.drawString(""+scores[i], getWidth()-2-2, y, Graphics.TOP | Graphics.RIGHT);
         y += 16;
      }
      Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setFont(tinyFont);
      // setColor ignores the high byte, so this is black.
      g.setColor(0xFF000000);
      g.drawString(Strings.getString(10), getWidth() - 35, getHeight() - tinyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
   }
   
   public TextField nameField;
   
   public int editIndex;
   
   /**
    * Scans from the top for the first entry the score strictly beats, so a tie never displaces an
    * existing entry and a zero score never enters a fresh table. For scores [100, 80, 50, 0, ...]
    * a score of 80 lands at index 2, 50 moves to index 3 and the last entry drops off. When no
    * entry is beaten, only returnScreen changes and false is returned.
    */
   public final boolean addScore(int score, Displayable returnScreen) {
      this.returnScreen = returnScreen;
      for ( byte i = 0; i < 10; i++ ) {
         if ( score > scores[i] ) {
            // Copies from the bottom up so each entry moves before it is overwritten.
            for ( byte k = 9; k > i; k-- ) {
               scores[k] = scores[k-1];
               names[k] = names[k-1];
            }
            editIndex = i;
            // names[i] still holds the displaced name until the save command replaces it.
            scores[i] = score;
            Form f = new Form(Strings.getString(21));
            // The name field accepts at most 10 characters.
            nameField = new TextField(Strings.formatString(22, new String[] { ""+(i+1), ""+score } ), "", 10, TextField.ANY );
            f.append(nameField);
            f.addCommand(saveCommand);
            f.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(f);
            return true;
         }
      }
      return false;
   }
   
   public final void showScores(Displayable returnScreen) {
      this.returnScreen = returnScreen;
      Display.getDisplay(midlet).setCurrent(this);
   }

   public final int getTopScore() {
      return scores[0];
   }

   /**
    * Every other key is ignored.
    */
   public final void keyPressed(int keyCode) {
      switch (keyCode) {
      // right soft key
      case -7:
         Display.getDisplay(midlet).setCurrent(returnScreen);
         break;
      }
   }

}
