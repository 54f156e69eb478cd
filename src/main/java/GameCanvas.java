/*
 * Runs a tile-based platform game on a full-screen canvas. The player takes every coin, digs
 * bricks that later refill, climbs ladders and hangs from bars while avoiding monsters, then walks
 * onto the exit that appears. Key events only record the held action or queue a menu command. The
 * update method, meant to be called once per tick, handles a queued command or pause request first
 * and then advances the state in gameState; while running, gameTick does input, movement, timed
 * bricks, monsters and drawing. All drawing goes into screenBuffer over the fixed background in
 * viewBuffer, and paint copies it and sets needsRedraw, which gates the next frame and the clock;
 * loadLevel builds the column-first map that movePlayer and the brick updates read and rewrite in
 * place.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game canvas - handles both rendering and game logic.
 * Extends FullCanvas for full-screen rendering on supported devices.
 */
public final class GameCanvas extends FullCanvas implements CommandListener {

  // Audio flags and data
  public static boolean loaded = false;
  /**
   * Only read here, by playSound, which skips effect sounds (every index but 5) while it is false.
   */
  public static boolean soundEnabled;
  /**
   * Read by playSound for index 5; while it is false the music player is never started.
   */
  public static boolean musicEnabled;
  /**
   * Effect sounds indexed as in playSound and filled by loadAudio; if a Sound constructor throws,
   * the rest stay null and playSound's catch absorbs the failure.
   */
  public static Sound[] sounds;
  /**
   * MIDI theme player made by loadAudio; if creation failed, calls on it in playSound and
   * stopSound throw and are caught there.
   */
  public static Player music;

  // Level data strings (first 2 chars are column/row counts, rest is tile data)
  private String[] levelData = {
    // 0: the level-clear scene: the penguin walks from its door to the exit
    "\016\003"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\014\011\011\011\011\011\011\011\011\011\011\006\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 1: level 1, its bear walled off at the bottom right
    "\016\012"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\006\012\012\012\012\005\012\012\012\012\012\003\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\003\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\012\003\002"
    + "\002\005\004\004\004\004\012\012\012\003\012\012\003\002"
    + "\002\000\012\012\012\012\000\000\000\003\000\000\000\002"
    + "\002\012\012\012\012\012\012\012\012\003\002\012\012\002"
    + "\002\012\012\005\012\012\012\014\011\003\002\013\011\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 2: level 2
    "\016\012"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\012\003\012\012\012\012\006\012\012\005\002"
    + "\002\000\000\000\003\000\000\000\000\000\000\000\000\002"
    + "\002\012\012\012\003\012\012\012\012\012\012\012\012\002"
    + "\002\012\005\012\003\004\004\004\004\004\003\012\005\002"
    + "\002\000\000\000\000\000\012\012\012\000\003\000\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\003\012\012\002"
    + "\002\013\012\005\012\012\012\014\011\011\003\011\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 3: level 3, wider and taller than the view
    "\026\017"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\012\012\012\012\003\012\012\012\012\012\006\012\012\012\003\012\012\005\002"
    + "\002\000\000\000\000\000\000\003\000\000\000\000\000\000\000\000\000\003\000\000\000\002"
    + "\002\012\012\012\012\012\012\003\012\012\012\012\012\012\012\012\012\003\012\012\012\002"
    + "\002\012\005\012\012\013\012\003\012\012\004\004\004\004\004\012\012\003\012\003\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\012\012\012\012\012\000\000\000\000\003\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\003\012\002"
    + "\002\012\003\012\012\012\005\012\012\012\012\014\011\011\011\011\013\011\011\003\011\002"
    + "\002\000\003\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\011\003\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\002"
    + "\002\005\003\011\011\011\011\004\004\004\004\004\004\004\004\011\011\011\005\003\011\002"
    + "\002\000\000\000\000\000\000\011\011\011\011\011\011\011\011\000\000\000\000\003\000\002"
    + "\002\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\003\011\002"
    + "\002\011\011\011\005\011\011\011\011\011\005\011\011\011\011\011\011\005\011\003\011\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 4: level 4, taller than the view
    "\016\022"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\012\012\012\006\012\012\012\012\003\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\003\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\003\012\002"
    + "\002\012\003\004\004\004\005\012\012\013\012\003\012\002"
    + "\002\000\003\000\012\012\000\000\000\000\000\000\000\002"
    + "\002\012\003\012\012\012\012\012\012\012\012\012\012\002"
    + "\002\005\003\012\012\012\012\012\003\012\012\012\005\002"
    + "\002\000\000\000\000\000\000\000\003\000\000\000\000\002"
    + "\002\012\012\012\012\012\012\012\003\012\012\012\012\002"
    + "\002\012\005\013\012\003\012\012\003\012\004\004\005\002"
    + "\002\000\000\000\000\003\000\000\000\000\000\012\012\002"
    + "\002\012\012\012\012\003\012\012\012\012\012\012\012\002"
    + "\002\005\012\012\012\003\012\014\011\011\011\003\011\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\003\000\002"
    + "\002\011\011\011\011\011\011\011\011\011\011\003\011\002"
    + "\002\011\011\005\011\011\011\005\011\011\011\003\011\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 5: level 5
    "\024\015"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\012\012\003\012\012\012\012\012\012\006\012\012\012\003\012\005\002"
    + "\002\000\000\000\000\003\000\000\000\000\000\000\000\000\000\000\003\000\000\002"
    + "\002\012\012\012\012\003\012\012\012\012\012\012\012\012\012\012\003\012\012\002"
    + "\002\012\005\012\012\003\012\013\012\004\004\004\004\004\004\012\003\003\005\002"
    + "\002\000\000\000\000\000\000\000\000\012\012\012\012\012\012\000\000\003\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\003\012\002"
    + "\002\005\012\003\012\012\012\012\005\012\012\012\014\011\011\003\011\003\005\002"
    + "\002\000\000\003\000\000\000\000\000\000\000\000\000\000\000\003\000\000\000\002"
    + "\002\011\011\003\011\011\011\011\011\011\011\011\011\011\011\003\011\011\011\002"
    + "\002\011\005\003\011\011\013\011\004\004\005\004\004\011\011\003\011\013\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 6: level 6, the widest
    "\032\015"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\003\012\012\012\012\012\005\012\012\012\012\006\012\012\012\012\005\012\012\003\012\005\002"
    + "\002\000\000\003\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\003\000\000\002"
    + "\002\012\012\003\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\003\012\012\002"
    + "\002\012\005\003\012\012\013\012\012\012\012\003\012\004\004\004\012\013\012\012\012\012\003\012\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\003\000\012\012\012\000\000\000\000\000\000\000\000\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\003\012\012\012\012\012\012\012\012\012\012\012\012\012\002"
    + "\002\012\005\004\004\004\012\005\012\012\012\003\012\012\012\012\012\014\011\011\011\003\011\005\011\002"
    + "\002\000\000\011\011\011\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\003\000\000\000\002"
    + "\002\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\011\003\011\011\011\002"
    + "\002\011\005\011\011\011\011\011\005\011\011\011\011\013\011\011\011\011\011\011\011\003\011\005\011\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 7: level 7, the last
    "\026\020"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\005\012\012\003\012\012\012\012\012\012\006\012\012\012\012\012\003\012\012\005\002"
    + "\002\000\000\000\003\000\000\000\000\000\000\000\000\000\000\000\000\003\000\000\000\002"
    + "\002\012\012\012\003\012\012\012\012\012\012\012\012\012\012\012\012\003\012\012\012\002"
    + "\002\012\005\012\003\012\013\012\012\004\004\004\004\004\012\013\012\003\012\005\012\002"
    + "\002\000\000\000\000\000\000\000\000\012\012\012\012\012\000\000\000\003\000\000\000\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\003\012\012\012\002"
    + "\002\005\012\003\012\012\012\012\012\005\012\012\005\012\012\012\012\003\003\012\005\002"
    + "\002\000\000\003\000\000\000\000\000\000\003\000\000\000\000\000\000\000\003\000\000\002"
    + "\002\012\012\003\012\012\012\012\012\012\003\012\012\012\012\012\012\012\003\012\012\002"
    + "\002\012\012\003\012\013\012\012\005\012\003\012\012\012\004\004\004\012\003\012\012\002"
    + "\002\000\000\003\000\000\000\000\000\000\000\000\000\000\012\012\012\000\000\000\000\002"
    + "\002\012\012\003\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\012\002"
    + "\002\005\012\003\012\012\012\012\012\012\012\012\012\014\011\011\011\005\011\013\005\002"
    + "\002\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
    // 8: the ending scene: the penguin walks home
    "\016\004"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
    + "\002\012\012\012\012\012\012\012\012\012\012\012\012\002"
    + "\002\014\011\011\011\011\011\011\011\011\011\011\006\002"
    + "\002\002\002\002\002\002\002\002\002\002\002\002\002\002"
  };

  // Player state
  public static byte maxLevel = 0;
  /**
   * Level the constructor passes to startLevel; 1 is the first playable entry of levelData,
   * because entry 0 is the level-clear scene.
   */
  public static byte startingLevel = 1;

  /**
   * Owning midlet, used for saving, the high-score table, saveMode and ioByte, which supplies each
   * tick's input action.
   */
  private GameMidlet midlet;

  // Viewport and rendering buffers
  public Graphics screenGraphics;
  /**
   * Draws into viewBuffer; in this class only the constructor uses it, to paint the background
   * once.
   */
  public Graphics bufferGraphics;
  /**
   * Off-screen image holding the whole composed frame; every drawing call here targets its
   * Graphics, and paint only copies it to the display.
   */
  private Image screenBuffer;  // Full screen buffer
  /**
   * Background painted once by the constructor and copied under the tiles at the start of each
   * frame, so cells that drawTiles skips show it.
   */
  private Image viewBuffer;    // Game viewport buffer
  /**
   * Top panel; its height becomes panelHeight, the screen y where the play view begins.
   */
  private Image panelTopImage;
  /**
   * Bottom status panel drawn at statusY; its height and the top panel's are taken from the screen
   * height to get viewHeight.
   */
  private Image panelBottomImage;

  // Screen dimensions
  public short screenWidth;
  public short screenHeight;
  /**
   * Play view size: the full screen width, and the height left between the two panels.
   */
  public short viewWidth;
  public short viewHeight;
  /**
   * Set to 0 by loadLevel and added to every horizontal view coordinate used for drawing and
   * clipping.
   */
  public short viewX;           // X offset of the viewport
  /**
   * Scrolling keeps the player near these half sizes; loadLevel recomputes them from viewWidth and
   * viewHeight.
   */
  public short halfViewWidth;
  public short halfViewHeight;
  /**
   * Pixel width of the digit 0 in the bold medium font, measured once in the constructor.
   */
  public short digitWidth;
  /**
   * Height of the top panel; a map drawn with mapY 0 starts at this screen y.
   */
  public short panelHeight;

  // Map state
  public byte[][] map;
  /**
   * Tile codes indexed [column][row], rebuilt by every loadLevel and changed in place while
   * playing: coins cleared, bricks dug and refilled, exit revealed.
   */
  public byte mapCols;
  public byte mapRows;
  public short mapWidth;
  public short mapHeight;
  /**
   * Screen offset of the map's left edge inside the view: positive when a narrow map is centred,
   * otherwise between 0 and viewWidth - mapWidth while it scrolls.
   */
  public short mapX;            // Map scroll offset X
  /**
   * Vertical counterpart of mapX: positive when a short map is centred, 0 or below while it
   * scrolls.
   */
  public short mapY;            // Map scroll offset Y
  /**
   * Kept equal to mapX + mapWidth by loadLevel, moveLeft and moveRight; moveRight compares it with
   * viewWidth to see whether more map lies to the right.
   */
  public short mapRight;        // mapX + mapWidth
  /**
   * Kept equal to mapY + mapHeight by loadLevel, moveUp and moveDown; moveDown scrolls only while
   * it lies below the bottom of the view.
   */
  public short mapBottom;       // mapY + mapHeight
  /**
   * Copied from viewX by loadLevel and added to the player's x when drawing.
   */
  public short originX;         // View origin X
  /**
   * Screen y of the bottom panel, panelHeight + viewHeight.
   */
  public short statusY;         // Y position of status bar

  // Tile sizes
  public short tileWidth = 12;
  /**
   * Tile size in pixels. Player steps of moveStep (3) divide it, and positions start on cell
   * corners, so the player's offset inside a cell is 0, 3, 6 or 9.
   */
  public short tileHeight = 12;
  public short halfTileWidth;
  public short halfTileHeight;
  public short playerWidth;
  public short playerHeight;
  public short clipRight;
  /**
   * Two tile heights; redraw extends the view clip by this much below the view after drawing a
   * message box.
   */
  public short clipExtra;

  // Images
  public Image tilesImage;
  private Image readyImage;
  private Image gameOverImage;
  private Image endImage;
  /**
   * Slot i draws map code i, so codes 0 to 9 have images; slot 7 shares slot 0's image.
   */
  public ImageTile[] tileSprites;      // Map tiles
  /**
   * Indexed by animFrame as movePlayer and update set it: 0-1 walk left, 2-3 walk right, 4-5
   * climb, 6-7 hang, 8 fall (the image of 6), 9-11 death.
   */
  public ImageTile[] playerFrames;     // Player animation frames
  public ImageTile[] monsterFrames;    // Monster animation frames
  public ImageTile[] extraSprites;     // Additional sprites

  // Game state
  public byte gameState;
  // -1=idle, 1=running, 2=paused, 3=player died, 4=level intro,
  // 5=dying, 6=level complete, 7=game over, 8=level clear, 9=game complete ending
  private int bestScore;
  /**
   * Reset only by startLevel, so it carries across nextLevel and retryLevel; it grows by 10 per
   * coin plus 2 per second left when a level ends.
   */
  private int score;
  /**
   * Seconds left; set to 200 at each level start, reduced by gameTick for each whole elapsed
   * second, then turned into score by updateLevelEnd.
   */
  public int timeLeft;
  /**
   * Set to 3 by startLevel and reduced by loseLife.
   */
  public byte lives;
  /**
   * Counted by loadLevel. collectCoin reveals the exit when it reaches 0, and gameTick finishes
   * the level only at 0.
   */
  private short coinsLeft;
  /**
   * Index into levelData of the level being played, 1 to 7; loading the clear and ending scenes
   * leaves it unchanged.
   */
  private short level;

  // Player position (pixel coordinates)
  public short[] playerPos;
  /**
   * Pixel position of the exit cell found by loadLevel; the cell stays background (10) until
   * collectCoin takes the last coin.
   */
  private short[] exitPos;

  // Movement state
  public int moveDelay;
  /**
   * Passed to Monster.setWorld in the constructor and reset to 50 by loadLevel.
   */
  public byte moveStep;
  /**
   * Pixels moved per call on either axis; with 12-pixel tiles a full cell takes four calls.
   */
  public byte moveState;  // 0=on ground, 1=on ladder, 2=falling, 3=hanging (tile 4), 4=digging
  public byte animFrame;
  /**
   * These values equal the MIDP game actions UP, LEFT, RIGHT and DOWN, the same codes that
   * heldAction carries.
   */
  public byte facing;     // 1=up, 2=left, 5=right, 6=down

  // Enemies and blocks
  public Monster[] enemies;
  /**
   * Number of monsters loadLevel parsed; every loop over enemies uses it as the bound.
   */
  public byte enemyCount;
  /**
   * Active TimedState bricks, each tied to one map cell; gameTick advances them and drops each one
   * once its brick is restored.
   */
  public Vector blocks;
  /**
   * The brick being dug; while it is set and not yet in phase 1, moveState stays 4 and input is
   * ignored.
   */
  public TimedState pendingBlock;  // Block being dug

  // Animation state
  private int heldAction;  // Currently held direction key
  /**
   * Start of the current timed state (intro, death, clear, ending) and the reference point of the
   * running countdown.
   */
  public long stateStartTime;
  /**
   * Advanced by 50 on each update call in the running state.
   */
  public long animTime;
  /**
   * Time of the last flip of blinkOn, which gameTick toggles at most once every 300 ms.
   */
  public long blinkTime;
  public boolean blinkOn;
  /**
   * When set, the next frame also draws both panels and repaints the full height; showNotify sets
   * it when the canvas is shown again.
   */
  public boolean scoreDirty;

  // Rendering flags
  public boolean needsRedraw;
  /**
   * Set by the left soft key and consumed by update, which then shows the main menu from the game
   * thread.
   */
  public boolean pauseRequested;
  /**
   * Tells hideNotify that the game itself is hiding the canvas, so the hide must not pause;
   * hideNotify clears it after each hide.
   */
  public boolean skipResume;

  // Random
  public Random random;

  // Commands
  private Command resumeCommand;
  /**
   * While false the left soft key does not open the menu; the constructor sets it true.
   */
  private boolean menuEnabled;

  // Display
  public Display display;
  /**
   * Single-slot queue filled by commandAction and emptied by update; a second command arriving
   * before the next update replaces the first.
   */
  public Command pendingCommand;
  public Displayable pendingDisplayable;

  // Font
  private Font font;

  // Level selection list
  private List levelList;

  // Ending sequence flags and pause message flag
  private boolean showingEnd;
  /**
   * Set once the end image is on screen; the next held action then leaves the ending sequence.
   */
  private boolean waitingForKey;
  /**
   * Set by pauseGame; gameTick draws the pause text on its next frame and only then enters state
   * 2.
   */
  public boolean showPauseMsg;

  /**
   * Constructor - initializes canvas and all resources
   */
  public GameCanvas(GameMidlet midlet) throws Exception {
    // Resume command that startLevel adds to the main menu and retryLevel removes when the game is
    // over.
    resumeCommand = new Command(Strings.getString(10), Command.BACK, 1);
    menuEnabled = true;
    tileWidth = 12;
    tileHeight = 12;
    needsRedraw = true;
    score = 0;
    timeLeft = 200;
    exitPos = new short[2];
    stateStartTime = 0;
    animTime = 0;
    blinkTime = 0;
    blinkOn = true;
    scoreDirty = false;
    playerPos = new short[2];
    moveDelay = 50;
    moveStep = 3;
    blocks = new Vector();
    enemyCount = 2;
    pauseRequested = false;
    skipResume = false;
    showingEnd = false;
    waitingForKey = false;
    showPauseMsg = false;

    System.gc();

    // Setup display and commands
    this.midlet = midlet;
    this.display = Display.getDisplay(this.midlet);
    // The static back-reference is set before any ImageTile is made, and this canvas becomes the
    // listener for every menu screen.
    ImageTile.game = this;
    MenuScreen.mainMenu.setCommandListener(this);
    MenuScreen.modeList.setCommandListener(this);
    MenuScreen.settingsForm.setCommandListener(this);
    MenuScreen.helpForm.setCommandListener(this);
    MenuScreen.aboutForm.setCommandListener(this);

    // Load fonts and calculate dimensions
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    digitWidth = (short) font.stringWidth("0");

    // Load all images
    panelTopImage = Image.createImage("/images/panel1.png");
    panelBottomImage = Image.createImage("/images/panel2.png");
    readyImage = Image.createImage("/images/ready.png");
    gameOverImage = Image.createImage("/images/gameover.png");
    tilesImage = Image.createImage("/images/tiles.png");

    // Create tile sprites
    tileSprites = new ImageTile[10];
    // Image files tile7 and tile8 go to slots 8 and 9, the codes the dig and fill animation writes
    // into the map.
    tileSprites[0] = new ImageTile(Image.createImage("/images/tile0.png"));
    tileSprites[1] = new ImageTile(Image.createImage("/images/tile1.png"));
    tileSprites[2] = new ImageTile(Image.createImage("/images/tile2.png"));
    tileSprites[3] = new ImageTile(Image.createImage("/images/tile3.png"));
    tileSprites[4] = new ImageTile(Image.createImage("/images/tile4.png"));
    tileSprites[5] = new ImageTile(Image.createImage("/images/tile5.png"));
    tileSprites[6] = new ImageTile(Image.createImage("/images/tile6.png"));
    // Code 7 reuses the code 0 image.
    tileSprites[7] = tileSprites[0];
    tileSprites[8] = new ImageTile(Image.createImage("/images/tile7.png"));
    tileSprites[9] = new ImageTile(Image.createImage("/images/tile8.png"));

    // Create player animation frames from tilesImage
    playerFrames = new ImageTile[12];
    // Cells are cut from tilesImage by column and row. The order puts the climb pair at indices
    // 4-5 (sheet columns 6-7) and the hang pair at 6-7 (sheet columns 4-5), the indices movePlayer
    // uses.
    playerFrames[0] = new ImageTile(tilesImage, 0, 0);
    playerFrames[1] = new ImageTile(tilesImage, 1, 0);
    playerFrames[2] = new ImageTile(tilesImage, 2, 0);
    playerFrames[3] = new ImageTile(tilesImage, 3, 0);
    playerFrames[4] = new ImageTile(tilesImage, 6, 0);
    playerFrames[5] = new ImageTile(tilesImage, 7, 0);
    playerFrames[6] = new ImageTile(tilesImage, 4, 0);
    playerFrames[7] = new ImageTile(tilesImage, 5, 0);
    // The fall frame reuses the first hang image.
    playerFrames[8] = playerFrames[6];
    // Death frames shown while update runs state 5.
    playerFrames[9] = new ImageTile(tilesImage, 8, 0);
    playerFrames[10] = new ImageTile(tilesImage, 9, 0);
    playerFrames[11] = new ImageTile(tilesImage, 8, 1);

    // Monster frames (row 1)
    monsterFrames = new ImageTile[9];
    // Same layout as the player frames, one row lower in the sheet.
    monsterFrames[0] = new ImageTile(tilesImage, 0, 1);
    monsterFrames[1] = new ImageTile(tilesImage, 1, 1);
    monsterFrames[2] = new ImageTile(tilesImage, 2, 1);
    monsterFrames[3] = new ImageTile(tilesImage, 3, 1);
    monsterFrames[4] = new ImageTile(tilesImage, 6, 1);
    monsterFrames[5] = new ImageTile(tilesImage, 7, 1);
    monsterFrames[6] = new ImageTile(tilesImage, 4, 1);
    monsterFrames[7] = new ImageTile(tilesImage, 5, 1);
    monsterFrames[8] = monsterFrames[6];

    extraSprites = new ImageTile[2];
    extraSprites[0] = playerFrames[0];
    extraSprites[1] = tileSprites[5];

    System.gc();

    // Create viewport buffer
    viewWidth = screenWidth;
    // The view fills the space between the top and bottom panels.
    viewHeight = (short) (screenHeight - panelTopImage.getHeight() - panelBottomImage.getHeight());
    viewBuffer = Image.createImage(viewWidth, viewHeight);
    bufferGraphics = viewBuffer.getGraphics();

    // Draw background pattern
    bufferGraphics.setColor(0xF7FFFF);
    bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);

    // Tile background blocks in pattern
    int startY = viewHeight - 120;
    // Copies 40-pixel squares from tilesImage in three bands: the top of the view, and 40 and 80
    // pixels below startY. Each clip limits the square, and the draw offset picks the sheet
    // region: x 0-40, 40-80 and 80-120 for the three bands, all from sheet y 24-64.
    for (int x = 0; x < screenWidth; x += 40) {
      bufferGraphics.setClip(x, 0, 40, 40);
      bufferGraphics.drawImage(tilesImage, x, -24, Graphics.TOP | Graphics.LEFT);
      bufferGraphics.setClip(x, startY + 40, 40, 40);
      bufferGraphics.drawImage(tilesImage, x - 40, 16 + startY, Graphics.TOP | Graphics.LEFT);
      bufferGraphics.setClip(x, startY + 80, 40, 40);
      bufferGraphics.drawImage(tilesImage, x - 80, 56 + startY, Graphics.TOP | Graphics.LEFT);
    }

    // Create screen buffer
    screenBuffer = Image.createImage(screenWidth, screenHeight);
    screenGraphics = screenBuffer.getGraphics();
    screenGraphics.setFont(font);

    // Calculate gameplay constants
    halfTileWidth = (short) (tileWidth / 2);
    halfTileHeight = (short) (tileHeight / 2);
    playerWidth = tileWidth;
    playerHeight = tileHeight;

    // Initialize helper classes
    Monster.setWorld(this, moveDelay);
    // The helper classes get their static reference to this canvas before startLevel, whose
    // loadLevel creates Monster objects; loadLevel also needs the panels, view size and
    // screenGraphics set up above.
    TimedState.setGame(this);

    // Start initial level
    startLevel(startingLevel);
  }

  /**
   * Called when the canvas leaves the display. It pauses a running or intro game unless the game
   * switched screens itself, and clears skipResume either way, so only one hide is excused.
   */
  public final void hideNotify() {
    if (!skipResume) {
      pauseGame();
    }
    skipResume = false;
  }

  /**
   * Marks the status panels for redraw on the next frame after the canvas becomes visible.
   */
  public final void showNotify() {
    scoreDirty = true;
  }

  /**
   * Writes one map cell, column first like every other map access here; indices outside the
   * current map throw ArrayIndexOutOfBoundsException.
   */
  public final void setCell(byte tile, int col, int row) {
    map[col][row] = tile;
  }

  /**
   * Start a specific level
   */
  public final void startLevel(int levelIndex) {
    // Begins a fresh game at the given level. The main menu gains Resume, lives and score reset,
    // and the level opens in the intro state for one second. Random is seeded from the midlet's
    // saveTime, so equal saveTime values give the same random sequence.
    MenuScreen.mainMenu.addCommand(resumeCommand);
    random = new Random(midlet.saveTime);
    // The status bar's best score starts from the stored top score; updateLevelEnd raises it when
    // the score passes it.
    bestScore = midlet.highScores.getTopScore();
    lives = 3;
    score = 0;
    level = (short) levelIndex;
    loadLevel(level);
    timeLeft = 200;
    gameState = 4;  // Level intro
    redraw();
    // Taken after the redraw, so the one-second intro counts from the first drawn frame.
    stateStartTime = System.currentTimeMillis();
  }

  /**
   * Handle menu commands
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Only records the command. Handling waits for update, so menu actions run on the game thread
    // between ticks.
    pendingCommand = command;
    pendingDisplayable = displayable;
  }

  /**
   * Dispatches a queued command by identity, and main-menu choices by comparing the selected
   * string with MenuScreen.menuItems. Each choice that starts play calls startLevel and then shows
   * this canvas.
   */
  public final void handleCommand(Command command, Displayable displayable) {
    if (command == MenuScreen.backCommand) {
      display.setCurrent(MenuScreen.mainMenu);
    } else if (command == MenuScreen.saveCommand) {
      MenuScreen.saveSettings();
      display.setCurrent(MenuScreen.mainMenu);
    } else if (command == resumeCommand) {
      // Resume only unpauses state 2. The fresh timer keeps the paused time out of the countdown
      // and restarts an intro's one second.
      if (gameState == 2) {
        gameState = 1;  // Resume from pause
      }
      stateStartTime = System.currentTimeMillis();
      display.setCurrent(this);
    } else if (command == List.SELECT_COMMAND) {
      if (displayable == levelList) {
        // Level selected from list
        midlet.saveGame();
        // With maxLevel 0 the list is empty and the selected index is -1, so no level starts and
        // the canvas is just shown again.
        if (levelList.getSelectedIndex() >= 0) {
          // List index 0 is level 1.
          startLevel(levelList.getSelectedIndex() + 1);
        }
        display.setCurrent(this);
      } else if (displayable == MenuScreen.modeList) {
        // Game mode selection
        if (MenuScreen.modeList.getSelectedIndex() == 0) {
          // New game
          midlet.saveGame();
          // Choice 0 saves the current game, clears the saved data and starts level 1.
          midlet.clearSave();
          startLevel(1);
          display.setCurrent(this);
        } else if (MenuScreen.modeList.getSelectedIndex() == 1) {
          // Continue saved game
          midlet.saveGame();
          // loadGame reports success; on failure an error alert shows for 1000 ms and then the
          // main menu returns.
          if (midlet.loadGame()) {
            startLevel(1);
            display.setCurrent(this);
          } else {
            Alert alert = new Alert(Strings.getString(17), Strings.getString(18), null, AlertType.ERROR);
            alert.setTimeout(1000);
            display.setCurrent(alert, MenuScreen.mainMenu);
          }
        }
      } else {
        // Main menu selection
        String selection = MenuScreen.mainMenu.getString(MenuScreen.mainMenu.getSelectedIndex());
        // The selected label is compared with each menu item in turn; the first equal one decides
        // the action.
        if (selection.equals(MenuScreen.menuItems[0])) {
          // New Game
          midlet.saveGame();
          startLevel(1);
          display.setCurrent(this);
        } else if (selection.equals(MenuScreen.menuItems[1])) {
          // Level Select - build list
          String[] levelNames = new String[maxLevel];
          Image[] icons = new Image[maxLevel];
          // One entry per unlocked level, so maxLevel, raised by updateLevelEnd, decides how many
          // levels can be chosen; each label is string 28 formatted with the 1-based number.
          for (int i = 0; i < maxLevel; i++) {
            icons[i] = MenuScreen.selectedIcon;
            levelNames[i] = Strings.formatString(28, new String[]{"" + (i + 1)});
          }
          this.levelList = new List(Strings.getString(2), List.IMPLICIT, levelNames, icons);
          this.levelList.addCommand(MenuScreen.backCommand);
          this.levelList.setCommandListener(this);
          display.setCurrent(this.levelList);
        } else if (selection.equals(MenuScreen.menuItems[2])) {
          // High Scores
          midlet.highScores.showScores(MenuScreen.mainMenu);
        } else if (selection.equals(MenuScreen.menuItems[3])) {
          // Settings
          display.setCurrent(MenuScreen.settingsForm);
        } else if (selection.equals(MenuScreen.menuItems[4])) {
          // Help
          display.setCurrent(MenuScreen.helpForm);
        } else if (selection.equals(MenuScreen.menuItems[5])) {
          // About
          display.setCurrent(MenuScreen.aboutForm);
        } else if (selection.equals(MenuScreen.menuItems[6])) {
          // Record and replay
          display.setCurrent(MenuScreen.modeList);
        } else if (selection.equals(MenuScreen.menuItems[7])) {
          // Exit
          midlet.saveGame();
          GameMidlet.exitGame();
        }
      }
    }
  }

  /**
   * Load the ending scene level
   */
  public final void loadLevelEnd() {
    // Loads the ending scene (entry 8) and writes exit tiles (code 6) onto the parsed start and
    // exit cells, because loadLevel clears both to background; updateEnding then walks the player
    // between them.
    loadLevel(8);
    map[playerPos[0] / tileWidth][playerPos[1] / tileHeight] = 6;
    map[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 6;
  }

  /**
   * Load the level-complete scene level
   */
  public final void loadLevelClear() {
    // Same as loadLevelEnd with entry 0; playerPos and exitPos now point into the scene, and
    // updateLevelEnd works with these values.
    loadLevel(0);
    map[playerPos[0] / tileWidth][playerPos[1] / tileHeight] = 6;
    map[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 6;
  }

  /**
   * Load a level by index
   */
  public final void loadLevel(int levelIndex) {
    // Parses levelData entry levelIndex. Char 0 is the column count and char 1 the row count, and
    // the cells follow row by row, so cell (col, row) is char 2 + col + row * cols; with 14
    // columns, cell (3, 1) is char 19. The player start (12), exit (6) and monsters (11) become
    // positions and are cleared to 10, coins (5) are counted, and the scroll is set around the
    // player.
    System.gc();

    // Parse level data string
    mapCols = (byte) levelData[levelIndex].charAt(0);
    mapRows = (byte) levelData[levelIndex].charAt(1);

    // Create map array
    map = new byte[mapCols][mapRows];
    for (byte col = 0; col < mapCols; col++) {
      for (byte row = 0; row < mapRows; row++) {
        map[col][row] = (byte) levelData[levelIndex].charAt(2 + col + row * mapCols);
      }
    }

    // Initialize state
    enemyCount = 0;
    // The counters start at zero because the scans below fill them.
    coinsLeft = 0;
    mapWidth = (short) (mapCols * tileWidth);
    mapHeight = (short) (mapRows * tileHeight);
    clipExtra = (short) (tileHeight * 2);
    clipRight = screenWidth;
    viewX = 0;
    panelHeight = (short) panelTopImage.getHeight();
    halfViewWidth = (short) (viewWidth / 2);
    halfViewHeight = (short) (viewHeight / 2);
    originX = viewX;
    statusY = (short) (panelHeight + viewHeight);

    // Parse map tiles
    for (byte row = 0; row < mapRows; row++) {
      // Scans in reading order, so if a map held two start or exit markers the last one would win.
      for (byte col = 0; col < mapCols; col++) {
        if (map[col][row] == 12) {
          // Player start position
          playerPos[0] = (short) (col * tileWidth);
          playerPos[1] = (short) (row * tileHeight);
          map[col][row] = 10;
        } else if (map[col][row] == 6) {
          // Exit position
          exitPos[0] = (short) (col * tileWidth);
          exitPos[1] = (short) (row * tileHeight);
          map[col][row] = 10;  // Clear to background
        } else if (map[col][row] == 5) {
          // Coin
          coinsLeft++;
        } else if (map[col][row] == 11) {
          // Enemy
          enemyCount++;
        } else if (map[col][row] == 9) {
          // Code 9 in level data is blanked to background; the map only gets code 9 again from the
          // dig and fill animation.
          map[col][row] = 10;  // Clear to background
        }
      }
    }

    // Create enemies
    enemies = new Monster[enemyCount];
    // A second pass in column order builds one Monster per counted marker and clears its cell;
    // this order fixes each monster's index in enemies.
    int enemyIndex = 0;
    for (byte col = 0; col < mapCols; col++) {
      for (byte row = 0; row < mapRows; row++) {
        if (map[col][row] == 11) {
          enemies[enemyIndex] = new Monster((short) (col * tileWidth), (short) (row * tileHeight), 2);
          map[col][row] = 10;  // Clear enemy position
          enemyIndex++;
        }
      }
    }

    // Reset movement state
    moveState = 0;
    // Player movement resets on every load, including the clear and ending scenes: standing,
    // facing left, no bricks. Clearing heldAction drops a key still held from before.
    moveDelay = 50;
    animFrame = 0;
    facing = 2;
    blocks = new Vector();
    pendingBlock = null;
    heldAction = -1;
    moveStep = 3;

    // Calculate viewport scroll position
    if (mapWidth <= viewWidth) {
      // Map smaller than viewport - center it
      mapX = (short) ((viewWidth - mapWidth) / 2);
    } else if (playerPos[0] + playerWidth / 2 <= halfViewWidth) {
      // Near left edge
      mapX = 0;
    } else if (playerPos[0] + playerWidth / 2 >= mapWidth - halfViewWidth) {
      // Near right edge
      mapX = (short) (viewWidth - mapWidth);
    } else {
      // Center on player
      mapX = (short) (halfViewWidth - playerPos[0]);
    }

    // Uses the same rule as the horizontal scroll above. A map that fits is centred; within half a
    // view of the top or bottom edge the map is pinned to that edge; otherwise the player's top is
    // placed at mid-view. With a 120-pixel view, a 180-pixel map and the player at y 96, the
    // centre 102 is neither at most 60 nor at least 120, so mapY = 60 - 96 = -36.
    if (mapHeight <= viewHeight) {
      // Map smaller than viewport - center it
      mapY = (short) ((viewHeight - mapHeight) / 2);
    } else if (playerPos[1] + playerHeight / 2 <= halfViewHeight) {
      // Near top edge
      mapY = 0;
    } else if (playerPos[1] + playerHeight / 2 >= mapHeight - halfViewHeight) {
      // Near bottom edge
      mapY = (short) (viewHeight - mapHeight);
    } else {
      // Center on player
      mapY = (short) (halfViewHeight - playerPos[1]);
    }

    // Kept in step with mapX and mapY; the move methods update them whenever they scroll.
    mapRight = (short) (mapX + mapWidth);
    mapBottom = (short) (mapY + mapHeight);

    // Clear screen
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Blacks out the whole screen buffer before the next full redraw.
    screenGraphics.setFont(font);
    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
  }


  /**
   * Main game update - called by thread
   */
  public final void update() {
    // Handle pending menu commands
    if (pendingCommand != null) {
      // A queued menu command uses the whole tick: it is handled and the tick ends, so game logic
      // resumes on the next call.
      handleCommand(pendingCommand, pendingDisplayable);
      pendingCommand = null;
      pendingDisplayable = null;
      return;
    }

    // Handle pause request
    if (pauseRequested) {
      // The game itself is about to hide the canvas, so skipResume keeps hideNotify from pausing;
      // while the canvas is not shown, update returns without advancing the game.
      skipResume = true;
      display.setCurrent(MenuScreen.mainMenu);
      pauseRequested = false;
      return;
    }

    // Don't update if not visible
    if (!isShown()) {
      return;
    }

    // Handle each game state
    switch (gameState) {
      case 1:  // Running
        // Running is the only state that reads input and moves the player.
        animTime += 50;
        gameTick();
        break;

      case 3:  // Player died
        // Player died: after one second retryLevel either restarts the level or, with no lives
        // left, ends the game.
        if (System.currentTimeMillis() - stateStartTime >= 1000L) {
          retryLevel();
        }
        break;

      case 4:  // Level intro
        // Intro: after one second the level starts running with a fresh countdown reference.
        if (System.currentTimeMillis() - stateStartTime >= 1000L) {
          gameState = 1;
          stateStartTime = System.currentTimeMillis();
        }
        break;

      case 5:  // Death animation
        // The death animation steps every 250 ms. animFrame goes from 9 to 10 and then to 11,
        // which ends it through loseLife. Each step swaps every monster between frames 6 and 7: (6
        // + 1) % 2 + 6 = 7 and (7 + 1) % 2 + 6 = 6.
        if (System.currentTimeMillis() - stateStartTime < 250L) {
          return;
        }
        stateStartTime = System.currentTimeMillis();
        animFrame++;
        // Animate enemies during death
        for (byte i = 0; i < enemyCount; i++) {
          enemies[i].frame = (byte) ((enemies[i].frame + 1) % 2 + 6);
        }
        if (animFrame < 11) {
          redraw();
        } else {
          loseLife();
        }
        break;

      case 6:  // Level complete
        // Level complete: updateLevelEnd walks the player to the door and turns the remaining time
        // into score, once per tick.
        updateLevelEnd();
        break;

      case 8:  // Next level
        // Level clear: after three seconds the next level is loaded.
        if (System.currentTimeMillis() - stateStartTime >= 3000L) {
          nextLevel();
        }
        break;

      case 9:  // Game complete ending
        updateEnding();
        break;
    }
  }

  /**
   * Draw score/lives/time status bar
   */
  private void drawStatusBar() {
    // Draws the bottom panel with coins left, lives, seconds left, score and best score at fixed
    // pixel offsets from statusY, then draws the top panel.
    screenGraphics.drawImage(panelBottomImage, 0, statusY, Graphics.TOP | Graphics.LEFT);

    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    screenGraphics.setFont(boldFont);
    screenGraphics.setColor(0);

    // Draw status values
    screenGraphics.drawString("" + coinsLeft, 29, statusY + 2, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString("" + lives, 83, statusY + 2, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString("" + timeLeft, 140, statusY + 2, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString("" + score, 75, statusY + 21, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString("" + bestScore, 75, statusY + 34, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(panelTopImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Main game tick - handle player movement and physics
   */
  public final void gameTick() {
    // Input goes through the midlet's ioByte, which receives the held action and returns the
    // action for this tick; -999 from it ends the game at once.
    int keyAction = midlet.ioByte((byte) heldAction);
    if (keyAction == -999) {
      // End of game signalled
      gameOver();
      return;
    }

    // Move player
    movePlayer(keyAction);

    // Check if a refilled brick has trapped the player
    int col = playerPos[0] / tileWidth;
    int row = playerPos[1] / tileHeight;
    // Only the cell holding the player's top-left pixel is checked. Code 0 there means a refilled
    // brick closed over the player, which starts the same death sequence as touching a monster.
    if (map[col][row] == 0) {
      stateStartTime = System.currentTimeMillis();
      gameState = 5;  // Death animation
      animFrame = 9;
      for (byte i = 0; i < enemyCount; i++) {
        enemies[i].frame = 6;
      }
      redraw();
      playSound(2, 1);
      return;
    }

    // Update blocks (timed state machines)
    for (byte i = 0; i < blocks.size(); i++) {
      // TimedState.update sets each brick's phase, and until transitioned is set each tick
      // advances the cell one step. Digging goes 0, 1, 8, 9 and holds at 9; the open hole is
      // written once as 100; refilling goes 100, 9, 8, 1 and holds at 1; phase 3 restores code 0
      // and drops the entry.
      TimedState block = (TimedState) blocks.elementAt(i);
      block.update();

      if (!block.transitioned) {
        switch (block.phase) {
          case 0:  // Digging animation
            if (map[block.position[0]][block.position[1]] == 1) {
              map[block.position[0]][block.position[1]] = 8;
            } else if (map[block.position[0]][block.position[1]] == 8) {
              map[block.position[0]][block.position[1]] = 9;
            } else if (map[block.position[0]][block.position[1]] != 9) {
              map[block.position[0]][block.position[1]] = 1;
            }
            break;
          case 1:  // Hole open
            map[block.position[0]][block.position[1]] = 100;
            block.transitioned = true;
            break;
          case 2:  // Fill animation
            if (map[block.position[0]][block.position[1]] == 9) {
              map[block.position[0]][block.position[1]] = 8;
            } else if (map[block.position[0]][block.position[1]] == 8) {
              map[block.position[0]][block.position[1]] = 1;
            } else if (map[block.position[0]][block.position[1]] != 1) {
              map[block.position[0]][block.position[1]] = 9;
            }
            break;
          case 3:  // Brick restored
            map[block.position[0]][block.position[1]] = 0;
            blocks.removeElement(block);
            // Stepping i back stops the element that slid into the removed slot from being
            // skipped.
            i--;
            break;
        }
      }
    }

    // Update enemies
    for (byte i = 0; i < enemyCount; i++) {
      // Each monster steers toward the player's pixel position. The first one touching the player
      // starts the death animation and ends the tick, so the later monsters do not move this tick.
      enemies[i].steerTowards(playerPos[0], playerPos[1]);
      if (enemies[i].collidesWithPlayer()) {
        stateStartTime = System.currentTimeMillis();
        gameState = 5;  // Death animation
        animFrame = 9;
        for (byte j = 0; j < enemyCount; j++) {
          enemies[j].frame = 6;
        }
        redraw();
        playSound(2, 1);
        return;
      }
    }

    // Time countdown every second
    if (needsRedraw) {
      needsRedraw = false;
      // The clock only advances on frames drawn after paint has run. Whole seconds come off
      // timeLeft and the leftover milliseconds are kept: 2350 ms elapsed removes 2 seconds and
      // moves stateStartTime to 350 ms ago.
      int elapsed = (int) (System.currentTimeMillis() - stateStartTime);
      int seconds = elapsed / 1000;
      if (seconds > 0 && timeLeft > 0) {
        stateStartTime = System.currentTimeMillis() - elapsed % 1000;
        timeLeft -= seconds;
        scoreDirty = true;
      }

      // Render frame
      screenGraphics.setClip(viewX, panelHeight, viewWidth, viewHeight);
      // Frame order: background, tiles, monsters, player, then the optional pause text and the
      // status panels; later draws cover earlier ones.
      screenGraphics.drawImage(viewBuffer, viewX, panelHeight, Graphics.TOP | Graphics.LEFT);
      drawTiles();
      if (midlet.saveMode == 2 && blinkOn) {
        screenGraphics.setColor(0xFF0000);
        screenGraphics.drawString("", 1, panelHeight + 1, Graphics.TOP | Graphics.LEFT);
      }
      // blinkOn flips at most once per 300 ms, timed by the clock rather than by ticks.
      if (System.currentTimeMillis() - blinkTime > 300L) {
        blinkOn = !blinkOn;
        blinkTime = System.currentTimeMillis();
      }
      for (byte i = 0; i < enemyCount; i++) {
        enemies[i].draw(screenGraphics);
      }
      drawPlayer();

      // Show pause message
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // The pause text is drawn twice, black and then white one pixel up and left, as a shadow.
      // State 2 starts only after the text is in the frame, so the last frame before the pause
      // shows it.
      if (showPauseMsg) {
        screenGraphics.setColor(0);
        screenGraphics.drawString(Strings.getString(24), screenWidth / 2, 98, Graphics.TOP | Graphics.HCENTER);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawString(Strings.getString(24), screenWidth / 2 - 1, 97, Graphics.TOP | Graphics.HCENTER);
        showPauseMsg = false;
        gameState = 2;  // Paused
      }

      // Update status bar
      if (scoreDirty) {
        // Both panels are redrawn and the full height is repainted only when the status changed;
        // otherwise only the view is repainted.
        drawStatusBar();
        scoreDirty = false;
        repaint(viewX, 0, viewWidth, screenHeight);
      } else {
        repaint(viewX, panelHeight, viewWidth, viewHeight);
      }
      // serviceRepaints blocks until paint has run, so the buffer is not changed during the copy;
      // paint then sets needsRedraw again for the next tick.
      serviceRepaints();
    }

    // Check if player reached exit
    if (coinsLeft == 0 && playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
      // The player must match the exit position to the pixel, and only after every coin is gone.
      finishLevel();
    }
  }

  /**
   * Update animation after completing a level
   */
  public final void updateLevelEnd() {
    // Runs each tick in state 6 on the level-clear scene. The player walks right to the door, and
    // each call turns up to 4 seconds of timeLeft into score at 2 points a second. With 150
    // seconds left, 37 calls give 296 points and the 38th gives the last 4, 300 in all. Once the
    // player is at the door and the time is used up, the game goes to the ending after the last
    // level, or to state 8 otherwise.
    if (playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
      // Player reached exit - show completion
      if (timeLeft <= 0) {
        // levelData has nine entries and the last one is the ending scene, so level 7 or higher
        // counts as the final level.
        if (level >= levelData.length - 2) {
          // Game complete
          showingEnd = false;
          waitingForKey = false;
          gameState = 9;  // Ending sequence
          loadLevelEnd();
          stateStartTime = System.currentTimeMillis();
          return;
        }
        // Level complete
        if (level >= maxLevel) {
          maxLevel = (byte) (level + 1);
          MenuScreen.saveLevel();
        }
        gameState = 8;  // Level clear
        stateStartTime = System.currentTimeMillis();
        return;
      }
    } else {
      // Move player right toward exit
      movePlayer(5);
    }

    // Count down remaining time for bonus points
    if (timeLeft < 4) {
      score += timeLeft * 2;
      timeLeft = 0;
    } else {
      timeLeft -= 4;
      score += 8;
    }

    if (score > bestScore) {
      bestScore = score;
    }

    // Draw animation
    screenGraphics.setClip(viewX, panelHeight, viewWidth, viewHeight);
    screenGraphics.drawImage(viewBuffer, viewX, panelHeight, Graphics.TOP | Graphics.LEFT);
    drawTiles();
    screenGraphics.setColor(0xFF6300);

    int centerX = screenWidth / 2;
    screenGraphics.drawString(Strings.formatString(25, new String[]{"" + level}), centerX, panelHeight + 40, Graphics.TOP | Graphics.HCENTER);

    // Once the player stands on the door, the player is no longer drawn.
    if (playerPos[0] != exitPos[0] || playerPos[1] != exitPos[1]) {
      drawPlayer();
    }

    // The clip runs from the top of the view past the screen bottom, so the bottom panel can be
    // drawn.
    screenGraphics.setClip(viewX, panelHeight, viewWidth, screenHeight);
    drawStatusBar();
    repaint(viewX, panelHeight, viewWidth, screenHeight);
  }

  /**
   * Update the ending sequence after the last level
   */
  public final void updateEnding() {
    // Runs three steps on the ending scene, chosen by the flags that updateLevelEnd resets. First
    // the player walks right to the door, then end.png appears after two more seconds, then any
    // held action saves, offers the score to the high-score table and leaves the game idle.
    if (waitingForKey) {
      // Wait for key press to continue
      if (heldAction != -1) {
        midlet.saveGame();
        skipResume = true;
        // skipResume stays set only when addScore returns true; when it returns false the flag is
        // cleared, so a later hide can pause normally.
        if (!midlet.highScores.addScore(score, MenuScreen.mainMenu)) {
          skipResume = false;
        }
        gameState = -1;  // Idle
        stateStartTime = System.currentTimeMillis();
      }
    } else if (showingEnd) {
      // Show end screen
      if (System.currentTimeMillis() - stateStartTime >= 2000L) {
        waitingForKey = true;
        // Clearing the held action means only a key pressed after the end image is shown
        // continues.
        heldAction = -1;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        repaint();
        return;
      }
    } else {
      // Walk the player to the exit
      screenGraphics.setClip(viewX, panelHeight, viewWidth, viewHeight);
      screenGraphics.drawImage(viewBuffer, viewX, panelHeight, Graphics.TOP | Graphics.LEFT);
      drawTiles();
      if (playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
        // Player at exit - show end screen
        showingEnd = true;
        try {
          // If loading fails, endImage keeps its previous value.
          endImage = Image.createImage("/images/end.png");
        } catch (Exception ex) {
        }
        stateStartTime = System.currentTimeMillis();
      } else {
        // Walk toward exit
        movePlayer(5);
        drawPlayer();
      }
      screenGraphics.setClip(viewX, panelHeight, viewWidth, screenHeight);
      repaint(viewX, panelHeight, viewWidth, viewHeight);
    }
  }

  /**
   * Draw all visible map tiles
   */
  private void drawTiles() {
    // Limit drawing to visible tiles
    byte startCol = (byte) (-mapX / tileWidth);
    // Draws only the cells that can be visible. The first column is -mapX / tileWidth and it is
    // drawn at mapX % tileWidth: mapX -32 starts at column 2, drawn at x -8, since column 2 begins
    // at map pixel 24. A positive mapX (a centred map) clamps the start to 0 and draws from mapX.
    byte startRow = (byte) (-mapY / tileHeight);
    if (startCol < 0) startCol = 0;
    if (startRow < 0) startRow = 0;

    // One extra cell covers the partly visible one at the far edge; the end is clamped to the last
    // map index.
    byte endCol = (byte) (startCol + viewWidth / tileWidth + 1);
    byte endRow = (byte) (startRow + viewHeight / tileHeight + 1);
    if (endCol >= mapCols) endCol = (byte) (mapCols - 1);
    if (endRow >= mapRows) endRow = (byte) (mapRows - 1);

    // Calculate starting pixel positions
    int originXPos = mapX < 0 ? mapX % tileWidth + viewX : mapX + viewX;
    int originYPos = mapY < 0 ? mapY % tileHeight + panelHeight : mapY + panelHeight;
    int screenY = originYPos;

    // Draw tiles row by row
    for (byte row = startRow; row <= endRow; row++) {
      int screenX = originXPos;
      for (byte col = startCol; col <= endCol; col++) {
        // Codes above 9, such as background 10 and the open hole 100, are skipped, so the
        // background from viewBuffer shows through.
        if (map[col][row] <= 9) {
          tileSprites[map[col][row]].draw(screenGraphics, screenX, screenY);
        }
        screenX += tileWidth;
      }
      screenY += tileHeight;
    }
  }

  /**
   * Find a timed state block at given position
   */
  public final TimedState findBlock(int col, int row) {
    // Searches the active bricks in order for the one on cell (col, row); returns null when there
    // is none.
    for (byte i = 0; i < blocks.size(); i++) {
      TimedState block = (TimedState) blocks.elementAt(i);
      if (block.position[0] == col && block.position[1] == row) {
        return block;
      }
    }
    return null;
  }

  /**
   * Full screen redraw
   */
  public final void redraw() {
    // Builds a complete frame outside the running loop: view, tiles, player (hidden in states 6
    // and 8), monsters, status panels, then an overlay chosen by the state, and requests a full
    // repaint. Callers set gameState first because the overlay depends on it; gameOver draws in
    // state 7 and only then switches to -1.
    screenGraphics.setClip(viewX, panelHeight, viewWidth, viewHeight);
    screenGraphics.drawImage(viewBuffer, viewX, panelHeight, Graphics.TOP | Graphics.LEFT);
    drawTiles();

    // Draw player (unless a level has just been completed)
    if (gameState != 8 && gameState != 6) {
      drawPlayer();
    }
    for (byte i = 0; i < enemyCount; i++) {
      enemies[i].draw(screenGraphics);
    }

    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

    if (midlet.saveMode == 2) {
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawString("", 1, 1, Graphics.TOP | Graphics.LEFT);
    }

    drawStatusBar();

    // Determine popup message based on game state
    int messageLines = 0;
    String[] messages = null;

    switch (gameState) {
      case 2:  // Paused
        messageLines = 1;
        messages = new String[1];
        messages[0] = Strings.getString(24);
        break;
      case 3:  // Player died
        // The game-over image appears only when the death used the last life.
        if (lives <= 0) {
          screenGraphics.drawImage(gameOverImage, screenWidth / 2, panelHeight + halfViewHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
      case 4:  // Level intro
        screenGraphics.drawImage(readyImage, screenWidth / 2, panelHeight + halfViewHeight, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 7:  // Game over
        messageLines = 1;
        messages = new String[1];
        messages[0] = Strings.getString(19);
        break;
    }

    // Draw message box if there are messages
    if (messageLines > 0) {
      // The box fits the widest line plus 4 pixels, and each line's font height plus 2. Both are
      // capped one pixel short of the screen and the box is centred: a 60-pixel text on a
      // 176-pixel screen gives a 64-pixel box at x 56.
      int boxWidth = 0;
      short boxHeight = 0;

      for (byte i = 0; i < messageLines; i++) {
        short textWidth = (short) font.stringWidth(messages[i]);
        if (textWidth > boxWidth) {
          boxWidth = textWidth;
        }
        boxHeight += font.getHeight() + 2;
      }

      boxWidth += 4;  // Padding
      if (boxWidth >= screenWidth) {
        boxWidth = screenWidth - 1;
      }
      if (boxHeight >= screenHeight) {
        boxHeight = (short) (screenHeight - 1);
      }

      short boxX = (short) (boxWidth < screenWidth ? (screenWidth - boxWidth) / 2 : 0);
      short boxY = (short) (boxHeight < screenHeight ? (screenHeight - boxHeight) / 2 : 0);

      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      screenGraphics.setColor(0, 0, 0);

      for (byte i = 0; i < messageLines; i++) {
        screenGraphics.drawString(messages[i], screenWidth / 2, boxY + 2 + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
      }

      screenGraphics.drawRect(boxX, boxY, boxWidth, boxHeight);
      // Leaves the clip on the view, extended by clipExtra below it.
      screenGraphics.setClip(viewX, panelHeight, viewWidth, viewHeight + clipExtra);
    }

    repaint();
  }

  /**
   * Process player movement based on input action and current state
   */
  public final void movePlayer(int action) {
    // Moves the player one step of moveStep pixels according to moveState. Falling and digging
    // ignore the action; hanging, ladder and ground states read 1 up, 2 left, 5 right and 6 down,
    // and on the ground 8 starts a dig. Codes 3 and above can be entered sideways, codes above 3
    // let the player fall through, 3 is a ladder and 4 a bar to hang from. Coins are taken and
    // landings decided as the player reaches cell boundaries.
    int col, row, nextCol, nextRow;
    byte tileBelow;

    if (moveState == 2) {
      // Falling state
      if (playerPos[1] % tileHeight == 0) {
        // At a row boundary the cell below decides: a code above 3 keeps the fall going, otherwise
        // the player lands facing the same way. On the bottom row nothing changes.
        nextRow = playerPos[1] / tileHeight + 1;
        if (nextRow < mapRows) {
          col = playerPos[0] / tileWidth;
          if (map[col][nextRow] > 3) {
            // Continue falling
            moveDown();
            return;
          }
          // Stop falling
          switch (facing) {
            case 2:  // Left
              animFrame = 0;
              break;
            case 5:  // Right
              animFrame = 2;
              break;
          }
          moveState = 0;
        }
      } else {
        // Between boundaries the player keeps dropping. On reaching one, a coin there is taken, a
        // bar catches the player, and ground (3 or less) below, or below the next column when
        // straddling two, stops the fall. An open hole (100) never stops it here, so the boundary
        // branch decides on the next call.
        moveDown();
        if (playerPos[1] % tileHeight == 0) {
          col = playerPos[0] / tileWidth;
          row = playerPos[1] / tileHeight;
          collectCoin(col, row);
          if (map[col][row] == 4) {
            animFrame = 6;
            moveState = 3;  // Hanging
            return;
          }
          if (map[col][row] != 100 && (map[col][row + 1] <= 3 || playerPos[0] % tileWidth != 0 && map[col + 1][row + 1] <= 3)) {
            switch (facing) {
              case 2:
                animFrame = 0;
                break;
              case 5:
                animFrame = 2;
                break;
            }
            moveState = 0;
          }
        }
      }
      return;
    }

    if (moveState == 3) {
      // Hanging state
      switch (action) {
        case 1:  // Up - onto a ladder
          // Climbing from a bar onto a ladder uses the same one-step snapping as climbing from the
          // ground, but only the cell in the row above has to be a ladder.
          if (playerPos[0] % tileWidth == 0) {
            if ((nextRow = playerPos[1] - moveStep) >= 0) {
              row = nextRow / tileHeight;
              col = playerPos[0] / tileWidth;
              if (map[col][row] == 3) {
                facing = 1;
                moveState = 1;
                animFrame = (byte) ((animFrame + 1) % 2 + 4);
                moveUp();
              }
            }
          } else if (playerPos[0] % tileWidth == moveStep) {
            if ((nextRow = playerPos[1] - moveStep) >= 0) {
              row = nextRow / tileHeight;
              col = (playerPos[0] - moveStep) / tileWidth;
              if (map[col][row] == 3) {
                facing = 1;
                moveState = 1;
                animFrame = (byte) ((animFrame + 1) % 2 + 4);
                moveLeft();
              }
            }
          } else if (playerPos[0] % tileWidth == tileWidth - moveStep && (nextRow = playerPos[1] - moveStep) >= 0) {
            row = nextRow / tileHeight;
            col = (playerPos[0] + moveStep) / tileWidth;
            if (map[col][row] == 3) {
              facing = 1;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveRight();
            }
          }
          break;
        case 2:  // Left
          facing = 2;
          // On a cell boundary the next cell must be 3 or more. Between boundaries the step always
          // completes, and at the next boundary the player keeps hanging on another bar, lands on
          // ground (below 3), stands on a ladder top (3) or starts falling.
          if (playerPos[0] % tileWidth == 0) {
            if ((nextCol = playerPos[0] / tileWidth - 1) >= 0) {
              row = playerPos[1] / tileHeight;
              if (map[nextCol][row] >= 3) {
                animFrame = (byte) ((animFrame + 1) % 2 + 6);
                moveLeft();
              }
            }
          } else {
            animFrame = (byte) ((animFrame + 1) % 2 + 6);
            moveLeft();
            if (playerPos[0] % tileWidth == 0) {
              col = playerPos[0] / tileWidth;
              row = playerPos[1] / tileHeight;
              collectCoin(col, row);
              if (map[col][row] != 4) {
                if ((tileBelow = map[col][row + 1]) < 3) {
                  switch (facing) {
                    case 2:
                      animFrame = 0;
                      break;
                    case 5:
                      animFrame = 2;
                      break;
                  }
                  moveState = 0;
                } else if (tileBelow == 3) {
                  animFrame = 4;
                  moveState = 0;
                } else {
                  animFrame = 8;
                  moveState = 2;
                }
              }
            }
          }
          break;
        case 5:  // Right
          facing = 5;
          if (playerPos[0] % tileWidth == 0) {
            if ((nextCol = playerPos[0] / tileWidth + 1) < mapCols) {
              row = playerPos[1] / tileHeight;
              if (map[nextCol][row] >= 3) {
                animFrame = (byte) ((animFrame + 1) % 2 + 6);
                moveRight();
              }
            }
          } else {
            animFrame = (byte) ((animFrame + 1) % 2 + 6);
            moveRight();
            if (playerPos[0] % tileWidth == 0) {
              col = playerPos[0] / tileWidth;
              row = playerPos[1] / tileHeight;
              collectCoin(col, row);
              if (map[col][row] != 4) {
                if ((tileBelow = map[col][row + 1]) < 3) {
                  switch (facing) {
                    case 2:
                      animFrame = 0;
                      break;
                    case 5:
                      animFrame = 2;
                      break;
                  }
                  moveState = 0;
                } else if (tileBelow == 3) {
                  animFrame = 4;
                  moveState = 0;
                } else {
                  animFrame = 8;
                  moveState = 2;
                }
              }
            }
          }
          break;
        case 6:  // Down - let go
          // Letting go over open space moves one step down directly, without scrolling, so the
          // falling branch starts off the boundary; over ground the player just stands.
          col = playerPos[0] / tileWidth;
          nextRow = playerPos[1] / tileHeight + 1;
          if (map[col][nextRow] > 3) {
            playerPos[1] += moveStep;
            animFrame = 8;
            moveState = 2;
          } else {
            switch (facing) {
              case 2:
                animFrame = 0;
                break;
              case 5:
                animFrame = 2;
                break;
            }
            moveState = 0;
          }
          break;
      }
      return;
    }

    // A dig takes several calls. The first call after action 8 tries to start it, and later calls
    // wait until the brick reaches phase 1.
    if (moveState == 4) {
      // Dig state
      if (pendingBlock == null) {
        // Start digging
        switch (facing) {
          case 2:  // Left
            // The left dig targets the brick below and to the left; it must be code 0 with
            // background (10) above it. When the player is in the left half of a cell (offset 0 or
            // 3), that is the column to the left and x snaps back to the cell. Otherwise it is the
            // column the player overlaps on the left and x snaps forward: x 30 (offset 6) digs
            // below column 2 and moves the player to 36. The x >= 6 bound keeps the target column
            // at 0 or more.
            if (playerPos[0] >= halfTileWidth && playerPos[1] % tileHeight == 0) {
              int accum = playerPos[0] % tileWidth;
              if (accum < halfTileWidth) {
                col = playerPos[0] / tileWidth - 1;
                row = playerPos[1] / tileHeight + 1;
                if (map[col][row] == 0 && map[col][row - 1] == 10) {
                  // A monster standing on the brick turns the dig into an immediate refill (phase
                  // 2) that is not tracked as pendingBlock, and the player goes back to standing.
                  if (isEnemyAt(col, row)) {
                    // Enemy standing on the brick: refill straight away
                    pendingBlock = new TimedState(col, row);
                    pendingBlock.phase = 2;
                    blocks.addElement(pendingBlock);
                    pendingBlock = null;
                  } else {
                    playerPos[0] -= accum;
                    // The coin check uses the player's cell after the snap.
                    collectCoin(col + 1, row - 1);
                    pendingBlock = new TimedState(col, row);
                    blocks.addElement(pendingBlock);
                    playSound(1, 1);
                    return;
                  }
                }
              } else {
                col = playerPos[0] / tileWidth;
                row = playerPos[1] / tileHeight + 1;
                if (map[col][row] == 0 && map[col][row - 1] == 10) {
                  if (isEnemyAt(col, row)) {
                    pendingBlock = new TimedState(col, row);
                    pendingBlock.phase = 2;
                    blocks.addElement(pendingBlock);
                    pendingBlock = null;
                  } else {
                    playerPos[0] = (short) (playerPos[0] - accum + tileWidth);
                    collectCoin(col + 1, row - 1);
                    pendingBlock = new TimedState(col, row);
                    blocks.addElement(pendingBlock);
                    playSound(1, 1);
                    return;
                  }
                }
              }
            }
            break;
          case 5:  // Right
            // The right dig mirrors the left one. Offsets 0 or 3 dig below the next column and
            // snap back; offsets 6 or 9 dig two columns on and snap forward, so x 30 digs below
            // column 4 from x 36. The bound keeps the target column inside the map.
            if (playerPos[0] < mapWidth - tileWidth - halfTileWidth && playerPos[1] % tileHeight == 0) {
              int accum = playerPos[0] % tileWidth;
              if (accum < halfTileWidth) {
                col = playerPos[0] / tileWidth + 1;
                row = playerPos[1] / tileHeight + 1;
                if (map[col][row] == 0 && map[col][row - 1] == 10) {
                  if (isEnemyAt(col, row)) {
                    pendingBlock = new TimedState(col, row);
                    pendingBlock.phase = 2;
                    blocks.addElement(pendingBlock);
                    pendingBlock = null;
                  } else {
                    playerPos[0] -= accum;
                    collectCoin(col - 1, row - 1);
                    pendingBlock = new TimedState(col, row);
                    blocks.addElement(pendingBlock);
                    playSound(1, 1);
                    return;
                  }
                }
              } else {
                col = playerPos[0] / tileWidth + 2;
                row = playerPos[1] / tileHeight + 1;
                if (map[col][row] == 0 && map[col][row - 1] == 10) {
                  if (isEnemyAt(col, row)) {
                    pendingBlock = new TimedState(col, row);
                    pendingBlock.phase = 2;
                    blocks.addElement(pendingBlock);
                    pendingBlock = null;
                  } else {
                    playerPos[0] = (short) (playerPos[0] - accum + tileWidth);
                    collectCoin(col - 1, row - 1);
                    pendingBlock = new TimedState(col, row);
                    blocks.addElement(pendingBlock);
                    playSound(1, 1);
                    return;
                  }
                }
              }
            }
            break;
        }
        // No dig could start, so the player simply stands again.
        moveState = 0;
      } else if (pendingBlock.phase == 1) {
        // Hole is open, digging done
        moveState = 0;
        pendingBlock = null;
      }
      return;
    }

    if (moveState == 1) {
      // On a ladder
      switch (action) {
        // Between rows the climb continues; at a row boundary it needs a ladder in the row above.
        case 1:  // Up
          facing = 1;
          if (playerPos[1] % tileHeight == 0) {
            if ((nextRow = playerPos[1] / tileHeight - 1) >= 0) {
              col = playerPos[0] / tileWidth;
              if (map[col][nextRow] == 3) {
                animFrame = (byte) ((animFrame + 1) % 2 + 4);
                moveUp();
              }
            }
          } else {
            moveUp();
          }
          break;
        case 2:  // Left
          // Stepping off sideways tests the cell the left edge would enter after the step (x - 3).
          // When the player is not on a row boundary it also tests the cell below that one.
          // Success puts the player back in the ground state.
          if ((nextCol = playerPos[0] - moveStep) >= 0) {
            col = nextCol / tileWidth;
            row = playerPos[1] / tileHeight;
            if (map[col][row] >= 3 && (playerPos[1] % tileHeight == 0 || map[col][row + 1] >= 3)) {
              facing = 2;
              moveState = 0;
              animFrame = (byte) ((animFrame + 1) % 2);
              moveLeft();
            }
          }
          break;
        case 5:  // Right
          // The right-hand test uses the right edge after the step, x + tileWidth - 1 + moveStep.
          if ((nextCol = playerPos[0] + tileWidth - 1 + moveStep) < mapWidth) {
            col = nextCol / tileWidth;
            row = playerPos[1] / tileHeight;
            if (map[col][row] >= 3 && (playerPos[1] % tileHeight == 0 || map[col][row + 1] >= 3)) {
              facing = 5;
              moveState = 0;
              animFrame = (byte) ((animFrame + 1) % 2 + 2);
              moveRight();
            }
          }
          break;
        case 6:  // Down
          facing = 6;
          // On reaching a row boundary on the way down, a bar catches the player, a passable cell
          // that is not a ladder starts a fall, and a ladder keeps the climb going.
          if (playerPos[1] % tileHeight == 0) {
            if ((nextRow = playerPos[1] / tileHeight + 1) < mapRows) {
              col = playerPos[0] / tileWidth;
              if (map[col][nextRow] >= 3) {
                animFrame = (byte) ((animFrame + 1) % 2 + 4);
                moveDown();
              }
            }
          } else {
            moveDown();
            if (playerPos[1] % tileHeight == 0) {
              col = playerPos[0] / tileWidth;
              row = playerPos[1] / tileHeight;
              if (map[col][row] == 4) {
                animFrame = 6;
                moveState = 3;  // Start hanging
              } else if (map[col][row] > 3) {
                animFrame = 8;
                moveState = 2;  // Start falling
              }
            }
          }
          break;
      }
    } else if (moveState == 0) {
      // On the ground - check for input
      switch (action) {
        case 1:  // Up - check for ladder
          // Climbing needs a ladder both in the player's cell and in the row above, tested from
          // the pixel one step up. The player may be one step off the column, and the first
          // climbing step snaps onto it: x 27 (offset 3) checks column (27 - 3) / 12 = 2, and
          // moveLeft brings x to 24.
          if (playerPos[0] % tileWidth == 0) {
            if ((nextRow = playerPos[1] - moveStep) < 0) return;
            row = nextRow / tileHeight;
            col = playerPos[0] / tileWidth;
            if (map[col][row] == 3 && map[col][row + 1] == 3) {
              facing = 1;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveUp();
            }
          } else if (playerPos[0] % tileWidth == moveStep) {
            if ((nextRow = playerPos[1] - moveStep) < 0) return;
            row = nextRow / tileHeight;
            col = (playerPos[0] - moveStep) / tileWidth;
            if (map[col][row] == 3 && map[col][row + 1] == 3) {
              facing = 1;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveLeft();
            }
          } else if (playerPos[0] % tileWidth == tileWidth - moveStep) {
            if ((nextRow = playerPos[1] - moveStep) < 0) return;
            row = nextRow / tileHeight;
            col = (playerPos[0] + moveStep) / tileWidth;
            if (map[col][row] == 3 && map[col][row + 1] == 3) {
              facing = 1;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveRight();
            }
          }
          break;
        case 2:  // Left
          // Turning round only changes the frame pair; the move below still runs in the same call.
          if (action != facing) {
            facing = 2;
            animFrame = (byte) ((animFrame + 1) % 2);
          }
          // At a boundary the next column must exist and be 3 or more. Between boundaries the step
          // always completes; at the next boundary a coin is taken, and the player catches a bar
          // (only when on a row boundary) or falls when not on a ladder and the cell below is
          // above 3.
          if (playerPos[0] % tileWidth == 0) {
            if ((nextCol = playerPos[0] / tileWidth - 1) < 0) return;
            row = playerPos[1] / tileHeight;
            if (map[nextCol][row] >= 3) {
              animFrame = (byte) ((animFrame + 1) % 2);
              moveLeft();
            }
          } else {
            moveLeft();
            if (playerPos[0] % tileWidth == 0) {
              col = playerPos[0] / tileWidth;
              row = playerPos[1] / tileHeight;
              collectCoin(col, row);
              if (playerPos[1] % tileHeight == 0 && map[col][row] == 4) {
                animFrame = 6;
                moveState = 3;  // Start hanging
              } else if (map[col][row] != 3 && map[col][row + 1] > 3) {
                animFrame = 8;
                moveState = 2;  // Start falling
              }
            }
          }
          break;
        case 5:  // Right
          if (action != facing) {
            facing = 5;
            animFrame = (byte) ((animFrame + 1) % 2 + 2);
          }
          if (playerPos[0] % tileWidth == 0) {
            if ((nextCol = playerPos[0] / tileWidth + 1) >= mapCols) return;
            row = playerPos[1] / tileHeight;
            if (map[nextCol][row] >= 3) {
              animFrame = (byte) ((animFrame + 1) % 2 + 2);
              moveRight();
            }
          } else {
            moveRight();
            if (playerPos[0] % tileWidth == 0) {
              col = playerPos[0] / tileWidth;
              row = playerPos[1] / tileHeight;
              collectCoin(col, row);
              if (playerPos[1] % tileHeight == 0 && map[col][row] == 4) {
                animFrame = 6;
                moveState = 3;  // Start hanging
              } else if (map[col][row] != 3 && map[col][row + 1] > 3) {
                animFrame = 8;
                moveState = 2;  // Start falling
              }
            }
          }
          break;
        case 6:  // Down - check for ladder
          // Going down needs a ladder below, or a ladder cell the player stands in with open space
          // below. The bottom row is excluded so nextRow + 1 stays inside the map, and the same
          // one-step snapping as for climbing up applies.
          if (playerPos[0] % tileWidth == 0) {
            if ((nextRow = playerPos[1] / tileHeight) >= mapRows - 1) return;
            col = playerPos[0] / tileWidth;
            if (map[col][nextRow + 1] == 3 || map[col][nextRow] == 3 && map[col][nextRow + 1] > 3) {
              facing = 6;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveDown();
            }
          } else if (playerPos[0] % tileWidth == moveStep) {
            if ((nextRow = playerPos[1] / tileHeight) >= mapRows - 1) return;
            col = (playerPos[0] - moveStep) / tileWidth;
            if (map[col][nextRow + 1] == 3 || map[col][nextRow] == 3 && map[col][nextRow + 1] > 3) {
              facing = 6;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveLeft();
            }
          } else if (playerPos[0] % tileWidth == tileWidth - moveStep) {
            if ((nextRow = playerPos[1] / tileHeight) >= mapRows - 1) return;
            col = (playerPos[0] + moveStep) / tileWidth;
            if (map[col][nextRow + 1] == 3 || map[col][nextRow] == 3 && map[col][nextRow + 1] > 3) {
              facing = 6;
              moveState = 1;
              animFrame = (byte) ((animFrame + 1) % 2 + 4);
              moveRight();
            }
          }
          break;
        case 8:  // Fire/Dig
          // The dig itself is attempted on the next call, in the dig branch.
          moveState = 4;
          break;
      }
    }
  }

  /**
   * Collect a coin at given map position
   */
  private void collectCoin(int col, int row) {
    // Takes a coin (code 5) at the cell: 10 points, the cell cleared to background, the status
    // marked for redraw. The last coin puts the exit tile back at exitPos and plays sound 3
    // instead of sound 0.
    if (map[col][row] == 5) {  // Coin tile
      coinsLeft--;
      score += 10;
      map[col][row] = 10;  // Clear to background
      scoreDirty = true;
      if (coinsLeft == 0) {
        // All coins collected - show exit
        map[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 6;
        playSound(3, 1);  // Exit revealed
      } else {
        playSound(0, 1);
      }
    }
  }

  /**
   * Move player up, scrolling the map if needed
   */
  private void moveUp() {
    // Scrolls only while part of the map lies above the view (mapY < 0) and the player's centre is
    // more than half a view height above the map's bottom. mapY is clamped at 0, and then the
    // player moves up one step.
    if (mapY < 0 && mapHeight - playerPos[1] + halfTileHeight > halfViewHeight) {
      mapY += moveStep;
      if (mapY > 0) mapY = 0;
      mapBottom = (short) (mapY + mapHeight);
    }
    playerPos[1] -= moveStep;
  }

  /**
   * Move player down, scrolling the map if needed
   */
  private void moveDown() {
    // Scrolls while the map's bottom lies below the view (mapBottom + panelHeight > statusY, which
    // means mapBottom > viewHeight) and the player's centre is more than half a view height below
    // the map's top.
    if (mapBottom + panelHeight > statusY && playerPos[1] + halfTileHeight > halfViewHeight) {
      mapY -= moveStep;
      mapBottom = (short) (mapY + mapHeight);
    }
    playerPos[1] += moveStep;
  }

  /**
   * Move player left, scrolling the map if needed
   */
  private void moveLeft() {
    // Mirrors moveUp horizontally: scrolls while part of the map lies left of the view, clamping
    // mapX at 0.
    if (mapX < 0 && mapWidth - playerPos[0] + halfTileWidth > halfViewWidth) {
      mapX += moveStep;
      if (mapX > 0) mapX = 0;
      mapRight = (short) (mapX + mapWidth);
    }
    playerPos[0] -= moveStep;
  }

  /**
   * Move player right, scrolling the map if needed
   */
  private void moveRight() {
    // originX appears on both sides, so the test is mapRight > viewWidth: more map lies right of
    // the view. mapX is clamped at viewWidth - mapWidth, so the map's right edge never leaves a
    // gap.
    if (mapRight + originX > originX + viewWidth && playerPos[0] + halfTileWidth > halfViewWidth) {
      mapX -= moveStep;
      if (mapX < viewWidth - mapWidth) {
        mapX = (short) (viewWidth - mapWidth);
      }
      mapRight = (short) (mapX + mapWidth);
    }
    playerPos[0] += moveStep;
  }

  /**
   * Check if an enemy stands on top of the given cell
   */
  public final boolean isEnemyAt(int col, int row) {
    // True when some monster stands on top of the cell: its own cell is directly above, or, when
    // it straddles two columns, the right-hand one is. Digging uses it so that a brick under a
    // monster is refilled at once.
    for (byte i = 0; i < enemyCount; i++) {
      int enemyCol = enemies[i].position[0] / tileWidth;
      int enemyRow = enemies[i].position[1] / tileHeight;
      if (enemyCol == col && enemyRow + 1 == row) {
        return true;
      }
      if (enemies[i].position[0] % tileWidth != 0 && enemyCol + 1 == col && enemyRow + 1 == row) {
        return true;
      }
    }
    return false;
  }

  /**
   * Draw player sprite at current position
   */
  public final void drawPlayer() {
    // Turns map pixels into screen pixels by adding mapX and originX horizontally, and mapY and
    // the top panel height vertically.
    if (animFrame < playerFrames.length) {
      playerFrames[animFrame].draw(screenGraphics, playerPos[0] + mapX + originX, playerPos[1] + mapY + panelHeight);
    }
  }

  /**
   * Copies the finished frame and lets gameTick build the next one.
   */
  public final void paint(Graphics graphics) {
    graphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    needsRedraw = true;
  }

  /**
   * Number keys 2, 4, 6, 8 and 5 map to the MIDP game action values UP, LEFT, RIGHT, DOWN and FIRE
   * (1, 2, 5, 6, 8). Other keys go through getGameAction, so both routes give movePlayer the same
   * codes. Only the latest press is held.
   */
  public final void keyPressed(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_NUM2:  // 2 - Up
        heldAction = 1;
        break;
      case Canvas.KEY_NUM4:  // 4 - Left
        heldAction = 2;
        break;
      case Canvas.KEY_NUM6:  // 6 - Right
        heldAction = 5;
        break;
      case Canvas.KEY_NUM8:  // 8 - Down
        heldAction = 6;
        break;
      case Canvas.KEY_NUM5:  // 5 - Action/Fire
        heldAction = 8;
        break;
      // Only sets a flag; update opens the menu, so the screen switch happens on the game thread.
      case -6:  // Left soft key - open menu
        if (menuEnabled) {
          pauseRequested = true;
        }
        break;
      case -7:  // Right soft key - resume/pause toggle
        // In state 2 this key resumes at once with a fresh timer; in any other state it requests a
        // pause.
        if (gameState == 2) {
          gameState = 1;
          stateStartTime = System.currentTimeMillis();
        } else {
          pauseGame();
        }
        break;
      default:
        heldAction = getGameAction(keyCode);
        break;
    }
  }

  /**
   * Pause the game
   */
  public final void pauseGame() {
    // Only a running or intro game can be paused. gameTick applies the pause on its next frame.
    if (gameState == 4 || gameState == 1) {
      showPauseMsg = true;
      stateStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Check if a tile is solid (for collision)
   */
  public final boolean isSolid(byte tile) {
    // True for codes above 3 other than 8 and 9: 4, 5, 10 and 100 give true, while 0 to 3, 8 and 9
    // give false.
    return tile > 3 && tile != 8 && tile != 9;
  }

  /**
   * Clears the held action only when the released key's game action equals it, so releasing
   * another key keeps the current one held.
   */
  public final void keyReleased(int keyCode) {
    if (getGameAction(keyCode) == heldAction) {
      heldAction = -1;
    }
  }

  /**
   * Player lost a life
   */
  public final void loseLife() {
    // Enters state 3 with one life fewer. With no lives left, saveMode 1 goes straight to
    // gameOver; otherwise the game is saved and the redraw shows the game-over image, and update
    // calls retryLevel a second later.
    gameState = 3;  // Player died
    lives--;
    if (lives <= 0) {
      if (midlet.saveMode == 1) {
        gameOver();
      } else {
        midlet.saveGame();
        redraw();
      }
    } else {
      redraw();
    }
    stateStartTime = System.currentTimeMillis();
  }

  /**
   * Retry current level after death
   */
  public final void retryLevel() {
    // With no lives left: Resume is removed from the menu, the game is saved and the score is
    // offered to the high-score table, and the main menu is shown when addScore returns false;
    // then the frame is redrawn and the game idles in state -1. Otherwise the same level reloads
    // with a full timer, keeping lives and score.
    if (lives <= 0) {
      // Game over
      MenuScreen.mainMenu.removeCommand(resumeCommand);
      midlet.saveGame();
      skipResume = true;
      if (!midlet.highScores.addScore(score, MenuScreen.mainMenu)) {
        display.setCurrent(MenuScreen.mainMenu);
      }
      redraw();
      gameState = -1;  // Idle
      stateStartTime = System.currentTimeMillis();
    } else {
      // Retry level
      loadLevel(level);
      timeLeft = 200;
      stateStartTime = System.currentTimeMillis();
      gameState = 4;  // Level intro
      redraw();
    }
  }

  /**
   * Advance to next level
   */
  public final void nextLevel() {
    // Score and lives carry over; only startLevel resets them.
    level++;
    loadLevel(level);
    timeLeft = 200;
    stateStartTime = System.currentTimeMillis();
    gameState = 4;  // Level intro
    redraw();
  }

  /**
   * Show game over screen
   */
  public final void gameOver() {
    // Redraws in state 7 so the frame carries the game-over message, then switches to -1. update
    // has no case for -1, so the game stays idle until a menu action starts a level.
    midlet.saveGame();
    gameState = 7;  // Game over message
    redraw();
    gameState = -1;  // Idle
    stateStartTime = System.currentTimeMillis();
  }

  /**
   * Handle level completion
   */
  public final void finishLevel() {
    // Swaps the map for the level-clear scene and enters state 6. Any exception is shown in an
    // alert with no timeout, followed by a new MenuScreen.
    try {
      loadLevelClear();
      gameState = 6;  // Level complete
      redraw();
      playSound(4, 1);  // Level complete sound
    } catch (Exception ex) {
      Alert alert = new Alert("An exception has occured", ex.toString(), null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert, new MenuScreen(this.midlet, false));
    }
  }

  // ============ Audio Methods ============

  public static final void loadAudio() {
    // Prepares the MIDI theme with realize and prefetch, and sets its volume to 75 of 100 when the
    // player offers a VolumeControl. Errors are printed and the effect sounds are still built
    // afterwards.
    try {
      music = Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
      music.realize();
      music.prefetch();
      VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(75);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      sounds = new Sound[6];
      sounds[0] = new Sound(decodeHex(""), 1);  // Coin collect
      sounds[1] = new Sound(decodeHex(""), 1);  // Dig
      sounds[2] = new Sound(decodeHex(""), 1);  // Death
      sounds[3] = new Sound(decodeHex(""), 1);  // Exit reveal
      sounds[4] = new Sound(decodeHex(""), 1);  // Level complete
      sounds[5] = new Sound(decodeHex(""), 1);  // Index 5 is routed to the music player
    } catch (Exception ex) {
    }
  }

  /**
   * Index 5 starts the music, looping without end when loops is 0 (setLoopCount(-1)); other
   * indices play an effect when sound is on. Any exception, including one from a sound or player
   * that was never created, is ignored.
   */
  public static final void playSound(int index, int loops) {
    try {
      if (index == 5) {
        // Music
        if (musicEnabled) {
          if (loops == 0) {
            music.setLoopCount(-1);
          } else {
            music.setLoopCount(loops);
          }
          music.start();
        }
      } else if (soundEnabled) {
        sounds[index].play(loops);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Same routing as playSound, without checking the enable flags; failures are ignored.
   */
  public static final void stopSound(int index) {
    try {
      if (index == 5) {
        music.stop();
      } else {
        sounds[index].stop();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Decode hex string to byte array (for audio data)
   */
  private static byte[] decodeHex(String hex) {
    // Turns each pair of characters into one byte, the second character giving the low digit and
    // the first the high digit. Digits and uppercase A-F decode as hex: "3F" gives 15 + 3 * 16 =
    // 63, and "A0" gives 160, stored as -96. An odd length makes charAt(i + 1) throw on the last
    // pair.
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length(); i += 2) {
      int high, low;
      char c = hex.charAt(i + 1);
      if (c >= '0' && c <= '9') {
        low = c - '0';
      } else {
        low = c - 'A' + 10;
      }
      c = hex.charAt(i);
      if (c >= '0' && c <= '9') {
        high = low + (c - '0') * 16;
      } else {
        high = low + (c - 'A' + 10) * 16;
      }
      result[i / 2] = (byte) high;
    }
    return result;
  }
}
