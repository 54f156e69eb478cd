/*
 * Runs the startup sequence and main menu on one canvas: an optional intro image, a logo screen, a
 * blinking cover, then a shrinking transition that hands off to the game. The constructor loads
 * images, reads saved settings and level progress from record stores into GameCanvas statics,
 * builds the menu screens and starts a 50 ms timer. tick advances the state and counts 50 ms per
 * call, while paint draws whichever state is current. commandAction moves between the List and
 * Form screens and sets state 3 to start a game, and keyPressed jumps from the cover to the main
 * menu once menuReady is set.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

// 游戏菜单界面
public final class MenuScreen extends FullCanvas implements CommandListener {
    // 状态：0=引言画面, 1=Logo画面, 2=封面, 3=进入游戏的过渡动画
    public byte state;

    public Image splashImage;  // 启动画面图片
    public Image introImage = null;  // 引言图片
    public Image logoImage = null;   // Logo图片
    public short screenHeight, screenWidth;

    /**
     * backCommand and saveCommand have the same label and type but are separate objects, so
     * commandAction tells them apart by identity only; the settings form's back key therefore
     * saves.
     */
    public static Command backCommand = new Command(Strings.getString(10), Command.BACK, 1);
    public static Command saveCommand = new Command(Strings.getString(10), Command.BACK, 1);

    public boolean menuReady = false;
    private List levelList;
    
    /**
     * commandAction matches the selected entry against these positions, and mainIcons in the
     * constructor is filled in the same order, so reordering one means reordering the other.
     */
    public static String[] menuItems = {
	Strings.getString(1), Strings.getString(2), Strings.getString(3),
	Strings.getString(4), Strings.getString(6), Strings.getString(7),
	Strings.getString(5), Strings.getString(8)
    };
    
    public static List mainMenu;
    public static Image selectedIcon;
    public static Form helpForm, settingsForm, aboutForm;
    public static List modeList;
    public static ChoiceGroup optionsGroup;
    
    public GameMidlet midlet;
    public UpdateTask paintTask;
    public Timer timer;
    public Image coverImage;

    // 揭露动画变量
    public short revealX = 0, revealY = 0;
    // 封面闪烁
    public long lastBlinkTime = 0;
    /**
     * tick shows the prompt for 800 ms and hides it for 300 ms.
     */
    public boolean blinkOn = true;
    // 已经过的时间（毫秒），每帧加50
    private int elapsedTime = 0;
    
    public MenuScreen(GameMidlet parent, boolean isFirstTime) {
	midlet = parent;
	screenHeight = (short)getHeight();
	screenWidth = (short)getWidth();
	
	// Any exception here skips the rest of the setup, which may leave later fields such as
	// mainMenu or timer unset; it is only printed.
	try {
	    coverImage = Image.createImage("/images/cv.png");

	    if (isFirstTime) {
		splashImage = Image.createImage("/images/zb.png");
		
		// The logo loads first, so if it fails the intro is never tried and stays null, which
		// sends startup straight to state 1.
		try {
		    logoImage = Image.createImage("/images/logo.png");
		    introImage = Image.createImage("/images/zm.png");
		} catch (Exception e) {}
		
		if (introImage == null)
		    state = 1;  // 没有引言图片，直接显示Logo
		else
		    state = 0;  // 先显示引言
	    } else {
		state = 2;  // 直接进入菜单
	    }

	    // The sheet is one row of 12x12 cells; column n starts at x = n*12, so column 5 covers x
	    // 60 to 71.
	    Image iconSheet = Image.createImage("/images/icons.png");
	    Image[] mainIcons = new Image[8];
	    mainIcons[0] = extractFrame(iconSheet, 5, 0, 12, 12, 0, 0);
	    mainIcons[1] = extractFrame(iconSheet, 6, 0, 12, 12, 0, 0);
	    mainIcons[2] = extractFrame(iconSheet, 4, 0, 12, 12, 0, 0);
	    mainIcons[3] = extractFrame(iconSheet, 0, 0, 12, 12, 0, 0);
	    mainIcons[4] = extractFrame(iconSheet, 1, 0, 12, 12, 0, 0);
	    mainIcons[5] = extractFrame(iconSheet, 3, 0, 12, 12, 0, 0);
	    mainIcons[6] = extractFrame(iconSheet, 7, 0, 12, 12, 0, 0);
	    mainIcons[7] = extractFrame(iconSheet, 2, 0, 12, 12, 0, 0);
	    // Reused as the icon for every entry in the level select list.
	    selectedIcon = mainIcons[1];
	    
	    Image[] modeIcons = new Image[2];
	    modeIcons[0] = extractFrame(iconSheet, 9, 0, 12, 12, 0, 0);
	    modeIcons[1] = extractFrame(iconSheet, 8, 0, 12, 12, 0, 0);
	    
	    Image[] optionIcons = new Image[2];
	    optionIcons[0] = extractFrame(iconSheet, 10, 0, 12, 12, 0, 0);
	    optionIcons[1] = extractFrame(iconSheet, 11, 0, 12, 12, 0, 0);
	    
	    RecordStore settingsStore = RecordStore.openRecordStore("settings", true);
	    byte[] storedData;
	    
	    // On first run record 1 is created with 7 (1|2|4), so later getRecord(1) always finds one
	    // byte.
	    if (settingsStore.getNumRecords() == 0) {
		storedData = new byte[1];
		storedData[0] = 7;  // 默认：三个标志位全部开启
		settingsStore.addRecord(storedData, 0, 1);
	    } else {
		storedData = settingsStore.getRecord(1);
	    }
	    
	    settingsStore.closeRecordStore();
	    // Bit 1 is music, bit 2 sound, bit 4 loaded; a stored 5 gives music on, sound off, loaded
	    // on.
	    GameCanvas.musicEnabled = (storedData[0] & 1) == 1;
	    GameCanvas.soundEnabled = (storedData[0] & 2) == 2;
	    GameCanvas.loaded = (storedData[0] & 4) == 4;

	    RecordStore levelStore = RecordStore.openRecordStore("levels", true);
	    byte[] levelData;
	    
	    // The default of 1 keeps at least level 1 unlocked, so the level list is never empty.
	    if (levelStore.getNumRecords() == 0) {
		levelData = new byte[1];
		levelData[0] = 1;
		levelStore.addRecord(levelData, 0, 1);
	    } else {
		levelData = levelStore.getRecord(1);
	    }
	    
	    levelStore.closeRecordStore();
	    GameCanvas.maxLevel = levelData[0];
	    
	    String[] modeLabels = {Strings.getString(16), Strings.getString(17)};
	    modeList = new List(Strings.getString(5), Choice.IMPLICIT, modeLabels, modeIcons);
	    modeList.addCommand(backCommand);
	    modeList.setCommandListener(this);

	    settingsForm = new Form(Strings.getString(4));
	    String[] optionLabels = {Strings.getString(13), Strings.getString(14)};
	    // The boxes start from the loaded flags, which lets saveSettings detect whether the player
	    // changed anything.
	    optionsGroup = new ChoiceGroup("", Choice.MULTIPLE, optionLabels, optionIcons);
	    optionsGroup.setSelectedIndex(0, GameCanvas.musicEnabled);
	    optionsGroup.setSelectedIndex(1, GameCanvas.soundEnabled);
	    settingsForm.append(optionsGroup);
	    settingsForm.addCommand(saveCommand);
	    settingsForm.setCommandListener(this);

	    helpForm = new Form(Strings.getString(6));
	    helpForm.append(Strings.getString(11));
	    helpForm.addCommand(backCommand);
	    helpForm.setCommandListener(this);

	    aboutForm = new Form(Strings.getString(7));
	    aboutForm.append("帝企鹅冰风谷\n" + midlet.getAppProperty("MIDlet-Version") + "\n" + Strings.getString(12));
	    aboutForm.addCommand(backCommand);
	    aboutForm.setCommandListener(this);

	    mainMenu = new List(Strings.getString(0), Choice.IMPLICIT, menuItems, mainIcons);
	    mainMenu.setCommandListener(this);

	    // The timer starts only after every screen exists, and its 50 ms period matches the step
	    // tick adds to elapsedTime.
	    timer = new Timer();
	    paintTask = new UpdateTask(this);
	    timer.schedule(paintTask, 50, 50);

	    // When the intro is skipped, the menu becomes usable at once and sound 5 starts, as tick
	    // does when leaving state 1.
	    if (state == 2) {
		menuReady = true;
		GameCanvas.playSound(5, 0);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Draws the source at a negative offset into a blank frameW x frameH image so the wanted cell
     * lands at the origin and the rest is cut off; column 5 with 12x12 frames draws the sheet at
     * (-60, 0). The final createImage returns an immutable copy.
     */
    public final Image extractFrame(Image source, int frameCol, int frameRow, int frameW, int frameH, int offsetX, int offsetY) {
	Image result = Image.createImage(frameW, frameH);
	result.getGraphics().drawImage(source, -offsetX - frameCol * frameW, -offsetY - frameRow * frameH, Graphics.TOP | Graphics.LEFT);
	return Image.createImage(result);
    }

    /**
     * Overwrites record 1, which the constructor creates on first run.
     */
    public static final void saveLevel() {
	try {
	    RecordStore store = RecordStore.openRecordStore("levels", true);
	    store.setRecord(1, new byte[]{GameCanvas.maxLevel}, 0, 1);
	    store.closeRecordStore();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
    
    /**
     * Writes only when a box differs from its flag, rebuilding the byte from all three flags so
     * the loaded bit is kept; music on, sound off and loaded gives 1|4 = 5.
     */
    public static final void saveSettings() {
	if (optionsGroup.isSelected(0) != GameCanvas.musicEnabled || optionsGroup.isSelected(1) != GameCanvas.soundEnabled) {
	    GameCanvas.musicEnabled = optionsGroup.isSelected(0);
	    GameCanvas.soundEnabled = optionsGroup.isSelected(1);
	    
	    try {
		RecordStore store = RecordStore.openRecordStore("settings", true);
		byte[] data = new byte[]{0};
		
		if (GameCanvas.musicEnabled)
		    data[0] |= 1;
		if (GameCanvas.soundEnabled)
		    data[0] |= 2;
		if (GameCanvas.loaded)
		    data[0] |= 4;
		
		store.setRecord(1, data, 0, 1);
		store.closeRecordStore();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    /**
     * backCommand and saveCommand are checked before SELECT_COMMAND, and each branch returns after
     * switching screens.
     */
    public final void commandAction(Command action, Displayable screen) {
	if (action == backCommand) {
	    Display.getDisplay(midlet).setCurrent(mainMenu);
	    return;
	}
	
	if (action == saveCommand) {
	    saveSettings();
	    
	    // Sound 5 is stopped or restarted to match the flag just saved.
	    if (!GameCanvas.musicEnabled)
		GameCanvas.stopSound(5);
	    else
		GameCanvas.playSound(5, 0);
	    
	    Display.getDisplay(midlet).setCurrent(mainMenu);
	    return;
	}
	
	if (action == List.SELECT_COMMAND) {
	    // Entry index 0 means level 1; with no selection the canvas is shown again without
	    // starting a game.
	    if (screen == levelList) {
		if (levelList.getSelectedIndex() >= 0) {
		    GameCanvas.startingLevel = (byte)(levelList.getSelectedIndex() + 1);
		    state = 3;
		}
		Display.getDisplay(midlet).setCurrent(this);
		return;
	    }
	    
	    if (screen == modeList) {
		// The save is cleared and state 3 is set; the next tick then runs the transition.
		if (modeList.getSelectedIndex() == 0) {
		    GameCanvas.startingLevel = 1;
		    Display.getDisplay(midlet).setCurrent(this);
		    midlet.clearSave();
		    state = 3;
		    return;
		}
		
		if (modeList.getSelectedIndex() == 1) {
		    GameCanvas.startingLevel = 1;
		    
		    // If loading fails, an error alert shows for 1000 ms and then the main menu returns.
		    if (midlet.loadGame()) {
			Display.getDisplay(midlet).setCurrent(this);
			state = 3;
			return;
		    }
		    
		    Alert alert = new Alert("", Strings.getString(18), null, AlertType.ERROR);
		    alert.setTimeout(1000);
		    Display.getDisplay(midlet).setCurrent(alert, mainMenu);
		    return;
		}
	    } else {
		// Entries are matched by their label text, not by index.
		String selection = mainMenu.getString(mainMenu.getSelectedIndex());
		
		if (selection.equals(menuItems[0])) {
		    GameCanvas.startingLevel = 1;
		    state = 3;
		    Display.getDisplay(midlet).setCurrent(this);
		    return;
		}
		
		if (selection.equals(menuItems[1])) {
		    // A fresh list is built on each visit with one entry per unlocked level; a maxLevel of
		    // 3 formats string 28 with "1", "2" and "3".
		    String[] levelLabels = new String[GameCanvas.maxLevel];
		    Image[] levelIcons = new Image[GameCanvas.maxLevel];
		    
		    for (int i = 0; i < GameCanvas.maxLevel; ++i) {
			levelIcons[i] = selectedIcon;
			levelLabels[i] = Strings.formatString(28, new String[]{"" + (i + 1)});
		    }
		    
		    levelList = new List(Strings.getString(2), Choice.IMPLICIT, levelLabels, levelIcons);
		    levelList.addCommand(backCommand);
		    levelList.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(levelList);
		    return;
		}
		
		if (selection.equals(menuItems[2])) {
		    midlet.highScores.showScores(mainMenu);
		    return;
		}
		
		if (selection.equals(menuItems[3])) {
		    Display.getDisplay(midlet).setCurrent(settingsForm);
		    return;
		}
		
		if (selection.equals(menuItems[4])) {
		    Display.getDisplay(midlet).setCurrent(helpForm);
		    return;
		}
		
		if (selection.equals(menuItems[5])) {
		    Display.getDisplay(midlet).setCurrent(aboutForm);
		    return;
		}
		
		if (selection.equals(menuItems[6])) {
		    Display.getDisplay(midlet).setCurrent(modeList);
		    return;
		}
		
		if (selection.equals(menuItems[7])) {
		    // Cancelling the timer first stops tick from running again during exit.
		    timer.cancel();
		    GameMidlet.exitGame();
		}
	    }
	}
    }

    public final void paint(Graphics g) {
	switch (state) {
	    case 0: // 引言画面
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		break;
		
	    case 1: // Logo显示
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The logo screen uses fixed pixel positions rather than screen-relative ones.
		g.drawImage(splashImage, 62, 35, Graphics.TOP | Graphics.LEFT);
		g.drawImage(logoImage, 30, 104, Graphics.TOP | Graphics.LEFT);
		break;
		
	    case 2: // 封面菜单
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
		if (blinkOn) {
		    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		    g.setColor(0x2A6DD1);
		    g.drawString(Strings.getString(26), screenWidth >> 1, 170, Graphics.TOP | Graphics.HCENTER);
		}
		break;
		
	    case 3: // 封面向中心收缩的过渡动画
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// The clip shrinks inward by revealX and revealY on each side; a 176-wide screen with
		// revealX 5 leaves a 166-wide cover. Once either offset reaches half the screen, only the
		// centred text 27 is drawn.
		if (revealX < screenWidth >> 1 && revealY < screenHeight >> 1) {
		    g.setClip(revealX, revealY, screenWidth - revealX * 2, screenHeight - revealY * 2);
		    g.setColor(0x000000);
		    g.fillRect(0, 0, screenWidth, screenHeight);
		    g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else {
		    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		    g.setClip(0, 0, screenWidth, screenHeight);
		    g.setColor(0x000000);
		    g.drawString(Strings.getString(27), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		break;
	}
    }

    /**
     * Any key works, but only after the cover has been reached.
     */
    public final void keyPressed(int keyCode) {
	if (menuReady)
	    Display.getDisplay(midlet).setCurrent(mainMenu);
    }

    public final void tick() {
	switch (state) {
	    case 0: // 引言显示1秒
		// 1000 ms is twenty ticks at 50 ms each.
		if (elapsedTime >= 1000) {
		    introImage = null;
		    state = 1;
		    repaint();
		    elapsedTime = 0;
		}
		break;
		
	    case 1: // Logo显示1.5秒
		// Leaving state 1 drops the splash image, marks the menu ready and starts sound 5.
		if (elapsedTime >= 1500) {
		    splashImage = null;
		    state = 2;
		    menuReady = true;
		    repaint();
		    GameCanvas.playSound(5, 0);
		}
		break;
		
	    case 2: // 封面闪烁
		// The blink uses the wall clock rather than elapsedTime, and serviceRepaints pushes each
		// change out at once.
		long now = System.currentTimeMillis();
		if (blinkOn) {
		    if (now - lastBlinkTime >= 800) {
			blinkOn = false;
			repaint();
			serviceRepaints();
			lastBlinkTime = now;
		    }
		} else {
		    if (now - lastBlinkTime >= 300) {
			blinkOn = true;
			repaint();
			serviceRepaints();
			lastBlinkTime = now;
		    }
		}
		break;
		
	    case 3: // 过渡动画结束后进入游戏
		// Clearing menuReady stops key presses from jumping to the menu during the transition.
		menuReady = false;
		
		// On a 176-wide screen the step is 176/30 = 5, so revealX passes 88 after 18 steps. The
		// sound is stopped, the timer cancelled and references released before startGame.
		if (revealX >= screenWidth >> 1) {
		    GameCanvas.stopSound(5);
		    timer.cancel();
		    release();
		    midlet.startGame();
		    break;
		}
		
		revealX += screenWidth / 30;
		revealY += screenHeight / 30;
		repaint();
		break;
	}
	
	elapsedTime += 50;
    }

    /**
     * Drops references to the splash, cover and intro images and the level list so they can be
     * reclaimed once the game starts.
     */
    public final void release() {
	paintTask = null;
	splashImage = null;
	coverImage = null;
	introImage = null;
	levelList = null;
    }
}
