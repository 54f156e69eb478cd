import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
  }
}
