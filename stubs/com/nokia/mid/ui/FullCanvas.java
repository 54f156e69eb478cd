// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas shown full
// screen, so that nothing else is drawn and the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This class accepts commands, while the Nokia FullCanvas throws IllegalStateException from
 * addCommand and setCommandListener.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
