/*
 * Every test drives the game through these static helpers. start runs GameMidlet in the headless
 * emulator. The others send key presses, commands and list selections through the running MIDlet's
 * DisplayAccess. The game reacts on its own timing, so each step is followed by an await that
 * polls until the game or the screen shows the expected state. A condition not met in time fails
 * with the label it was given.
 */
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in the headless emulator and drives it as a player would. */
public final class Phone {

  /** Starts the MIDlet with the suite's descriptor and waits for its first screen. */
  public static void start() {
    // Set before the emulator starts so that no AWT window is opened.
    System.setProperty("java.awt.headless", "true");
    // --rms memory keeps record stores in memory instead of on disk. --appclassloader system loads
    // GameMidlet from the test classpath, and the descriptor gives the MIDlet its suite
    // properties.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet",
        "--propertiesjad", "src/main/jad/penguin.jad"});
    // The && order matters: current() needs instance through display(), so the screen is read only
    // once instance is set.
    await("the MIDlet's first screen", () -> GameMidlet.instance != null && current() instanceof MenuScreen);
  }

  /** Starts the MIDlet and waits on the cover until a key brings the main menu. */
  public static void startToMenu() {
    start();
    // Waiting for menuReady first keeps the key from arriving before the cover can take it.
    await("the cover", () -> ((MenuScreen) current()).menuReady);
    // '5' is the code MIDP uses for the 5 key (KEY_NUM5); any key would do here.
    display().keyPressed('5');
    await("the main menu", () -> current() == MenuScreen.mainMenu);
  }

  /** Picks 新游戏 from the main menu and waits for play to begin on level 1. */
  public static GameCanvas newGame() {
    choose(MenuScreen.mainMenu, Strings.getString(1));
    return play();
  }

  /** Gives the screen's own command with this label, as its soft key does. */
  public static void command(Displayable screen, String label) throws Exception {
    // Displayable has no public way to list its commands, so its getCommands is called by
    // reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object c : (Vector<?>) commands.invoke(screen)) {
      if (((Command) c).getLabel().equals(label)) {
        // Going through the display, as a soft key does, delivers the command to the screen's own
        // CommandListener.
        display().commandAction((Command) c, screen);
        return;
      }
    }
    // An unknown label fails at once instead of waiting out a timeout.
    throw new AssertionError("no command " + label);
  }

  /** Picks 选择关卡 and the given level from its list, then waits for play. */
  public static GameCanvas selectLevel(int level) {
    choose(MenuScreen.mainMenu, Strings.getString(2));
    await("the level list", () -> current() instanceof List && current() != MenuScreen.mainMenu);
    // Entries are 关卡 followed by the level number, so level 2 matches 关卡 2.
    choose((List) current(), "关卡 " + level);
    return play();
  }

  /** Waits for the game screen and for the ready image to give way to play. */
  public static GameCanvas play() {
    await("the game screen", () -> current() instanceof GameCanvas);
    GameCanvas game = (GameCanvas) current();
    // A game shows a ready image before play, so this returns only at state 1, the state every
    // test treats as play.
    await("play", () -> game.gameState == 1);
    return game;
  }

  /** Opens the main menu from a game with the left soft key and picks an entry there. */
  public static void fromGame(String label) {
    await("the game screen", () -> current() instanceof GameCanvas);
    // -6 is the left soft key's code as the full-screen canvas receives it.
    display().keyPressed(-6);
    await("the main menu", () -> current() == MenuScreen.mainMenu);
    choose(MenuScreen.mainMenu, label);
  }

  /** Holds a key down until the condition holds, then lets it go. */
  public static void hold(int key, String what, BooleanSupplier until) {
    // The release sits in finally, so a timeout never leaves the key held for a later step or
    // test.
    display().keyPressed(key);
    try {
      await(what, until);
    } finally {
      display().keyReleased(key);
    }
  }

  public static DisplayAccess display() {
    // Looked up on every call, because each start sets a new GameMidlet.instance.
    return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
  }

  public static Displayable current() {
    return display().getCurrent();
  }

  /** Picks the entry with this label, as the list's select key does. */
  public static void choose(List list, String label) {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(label)) {
        // Selecting the entry and sending SELECT_COMMAND is how an implicit List reports a choice
        // to its listener.
        list.setSelectedIndex(i, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    throw new AssertionError("no entry " + label);
  }

  /** Polls until the condition holds, failing after the given seconds. */
  public static void await(String what, int seconds, BooleanSupplier condition) {
    // Multiplying by 1000L keeps the sum in long arithmetic, so large timeouts cannot overflow
    // int.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        // Polls every 20 ms, so a state that lasts less than that can be missed.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static void await(String what, BooleanSupplier condition) {
    // Gives 20 seconds to every wait not given its own timeout.
    await(what, 20, condition);
  }
}
