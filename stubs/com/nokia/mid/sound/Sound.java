// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone device.
// The tone data in the game is blank, so there is nothing to play.
package com.nokia.mid.sound;

public class Sound {

   public Sound(byte[] data, int type) {
   }

   /**
    * Playing ignores loops and makes no sound, whereas the Nokia Sound plays its data.
    */
   public void play(int loops) {
   }

   public void stop() {
   }
}
