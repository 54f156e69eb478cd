/*
 * Follows the first MenuScreen's state from 0 to the logo (1) and then to the cover (2), where a
 * key opens the main menu. It then hides the intro image and builds a second MenuScreen. That
 * screen must begin at state 1 and paint onto an off-screen image without error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: intro, logo, the cover, and any key brings the main menu. */
public class StartTest {

  @Test
  public void introLogoCoverThenAnyKeyOpensTheMainMenu() {
    Phone.start();
    MenuScreen menu = (MenuScreen) Phone.current();
    assertEquals(0, menu.state);
    Phone.await("the logo", () -> menu.state == 1);
    Phone.await("the cover", () -> menu.state == 2 && menu.menuReady);
    Phone.display().keyPressed('5');
    Phone.await("the main menu", () -> Phone.current() == MenuScreen.mainMenu);
    assertTrue(MenuScreen.mainMenu.size() > 0);

    // Without the intro image the start goes straight to the logo, which must still draw.
    File intro = new File("target/classes/images/zm.png"), aside = new File("target/zm.png");
    // Moving the file out of target/classes keeps the image from loading. It is moved back in
    // finally so later tests still find it.
    assertTrue(intro.renameTo(aside));
    MenuScreen logoFirst;
    try {
      logoFirst = new MenuScreen(GameMidlet.instance, true);
    } finally {
      assertTrue(aside.renameTo(intro));
    }
    assertEquals(1, logoFirst.state);
    logoFirst.paint(Image.createImage(logoFirst.getWidth(), logoFirst.getHeight()).getGraphics());
  }
}
