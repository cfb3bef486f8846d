/*
 * Runs the game on its own thread. The constructor starts run(), which waits for paint() to finish
 * the timed splash, loads the sound and progress settings, and then loops between a MenuScreen and
 * a BattleScreen, repainting after each update. The run thread and the paint callback share phase,
 * ready, menu, battle and the painting flag, and run() waits on painting while paint() is drawing.
 * Sound is stored in slot 2 as 1 or 13, and the highest reached level is stored in slot 1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns the game thread: it shows the splash, then alternates between the menu and a
 * battle, and stores the sound and progress settings.
 */
class GameScreen extends Canvas implements Runnable {
    private Font font;
    /**
     * This is 10 while the splash is shown; paint() sets it to 0 once the splash has lasted 4000
     * ms, which releases run() from its first loop.
     */
    int phase;
    game midlet;
    MenuScreen menu;
    KeyState input;
    BattleScreen battle;
    boolean soundEnabled;
    /**
     * paint() draws nothing past the splash while this is false; run() clears it while it swaps
     * the menu for a battle, so a half-built screen is never painted.
     */
    boolean ready;
    private static int SLOT_PROGRESS = 1;
    private static int SLOT_SOUND = 2;
    int currentLevel;
    Image[] tallTiles;
    Image[] shortTiles;
    private Image logo;
    private long logoTime;
    /**
     * paint() sets this for the length of a frame and run() spins on it after each repaint(); it
     * is volatile so the run thread sees a change made on the paint thread.
     */
    volatile boolean painting;
    InputStream paintRes;

    public GameScreen(game midlet) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.phase = 10;
        this.logo = null;
        this.paintRes = null;
        setFullScreenMode(true);
        this.ready = false;
        this.menu = null;
        this.input = new KeyState();
        this.battle = null;
        this.currentLevel = 0;
        this.painting = false;
        this.soundEnabled = true;
        this.tallTiles = new Image[9];
        this.shortTiles = new Image[9];
        this.midlet = midlet;
        // The thread is started last so every field above is set before run() reads it.
        new Thread(this).start();
    }

    /**
     * Writes one number slot through a fresh SaveStore and flushes it at once, so each sound
     * toggle or new level is stored immediately.
     */
    void saveSetting(int state, int slot) {
        SaveStore save = new SaveStore();
        save.setNumber(slot, state);
        save.flush();
        System.gc();
    }

    int loadSetting(int slot) {
        int state = new SaveStore().numberSlots[slot];
        System.gc();
        return state;
    }

    public void keyPressed(int keyCode) {
        this.input.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        this.input.keyReleased(keyCode);
    }

    /**
     * When the canvas is hidden, a running battle is paused and its keys are reset, and key code
     * -7 is fed to the input before the rightSoftKey flag is cleared again.
     */
    public void hideNotify() {
        if (this.battle != null) {
            this.battle.paused = true;
            this.battle.input.reset();
        }
        keyPressed(-7);
        this.input.rightSoftKey = false;
    }

    public void showNotify() {
        if (this.battle != null) {
            this.battle.paused = false;
            this.battle.input.reset();
        }
        keyPressed(-7);
    }

    public void run() {
        while (this.phase != 0) {
            repaint();
            while (this.painting) {
                Thread.yield();
            }
            sleep(200);
        }
        repaint();
        // 13 is the value saved when sound is turned off; any other stored value leaves sound on.
        if (loadSetting(SLOT_SOUND) == 13) {
            this.soundEnabled = false;
        }
        for (int i = 0; i < 9; i++) {
            // Each image is 36 wide, and 216 and 72 are six and two rows of 36-pixel tiles.
            this.tallTiles[i] = Image.createImage(36, 216);
            this.shortTiles[i] = Image.createImage(36, 72);
        }
        int maxUnlockedLevel = loadSetting(SLOT_PROGRESS);
        boolean running = true;
        boolean inMenu = true;
        boolean inGame = false;
        this.menu = new MenuScreen(240, 320, maxUnlockedLevel, this.input);
        // The menu's soundEnabled field carries the sound toggle both ways.
        this.menu.soundEnabled = this.soundEnabled;
        repaint();
        sleep(150);
        this.ready = true;
        while (running) {
            while (inMenu) {
                // The menu may flip its own soundEnabled flag; the change is copied back and saved
                // as 1 for on or 13 for off.
                if (this.soundEnabled != this.menu.soundEnabled) {
                    this.soundEnabled = this.menu.soundEnabled;
                    if (this.soundEnabled) {
                        saveSetting(1, SLOT_SOUND);
                    } else {
                        saveSetting(13, SLOT_SOUND);
                    }
                }
                // A false return from update() ends the menu in one of two ways: exit was chosen,
                // which stops the outer loop and quits, or a level was picked.
                if (!this.menu.update()) {
                    if (this.menu.exitRequested) {
                        running = false;
                        inMenu = false;
                    } else {
                        // The menu is released and collected before the battle is built to make
                        // room for it; meanwhile ready is false, so paint() skips these frames.
                        this.ready = false;
                        inMenu = false;
                        int selectedLevel = this.menu.levelIndex;
                        int selectedCharacter = this.menu.currentIndex;
                        this.soundEnabled = this.menu.soundEnabled;
                        this.menu.releaseResources();
                        this.menu = null;
                        System.gc();
                        this.battle = new BattleScreen(selectedLevel, selectedCharacter + 1, 240, 320, this.input, this.soundEnabled, this.tallTiles, this.shortTiles, this);
                        this.currentLevel = selectedLevel;
                        inGame = true;
                        this.ready = true;
                    }
                }
                repaint();
                while (this.painting) {
                    Thread.yield();
                }
                sleep(100);
            }
            while (inGame) {
                if (this.battle != null) {
                    // Progress is the battle's level minus one and is saved only when it exceeds
                    // the stored value; for example, stored 2 and a battle at level 4 saves 3.
                    if (this.battle.level - 1 > maxUnlockedLevel) {
                        maxUnlockedLevel = this.battle.level - 1;
                        saveSetting(maxUnlockedLevel, SLOT_PROGRESS);
                    }
                    if (!this.battle.update()) {
                        // A finished wave stays in the battle and only drops the main and
                        // partner enemy images.
                        if (this.battle.waveEnded) {
                            this.battle.mainPic = null;
                            this.battle.partnerPic = null;
                            System.gc();
                        } else {
                            // flashing is read before the battle is released; when it is set, the
                            // new menu starts in state 7 instead of its default.
                            boolean playerDied = this.battle.flashing;
                            this.battle.releaseResources();
                            this.battle = null;
                            System.gc();
                            inGame = false;
                            inMenu = true;
                            this.menu = new MenuScreen(240, 320, maxUnlockedLevel, this.input);
                            this.menu.soundEnabled = this.soundEnabled;
                            if (playerDied) {
                                this.menu.state = 7;
                            }
                        }
                    }
                    // On level 6, scrollX passing 2200 ends the battle and opens the menu in state
                    // 9.
                    if (this.battle != null && this.battle.level == 6 && this.battle.scrollX > 2200) {
                        this.battle.releaseResources();
                        this.battle = null;
                        System.gc();
                        inGame = false;
                        inMenu = true;
                        this.menu = new MenuScreen(240, 320, maxUnlockedLevel, this.input);
                        this.menu.soundEnabled = this.soundEnabled;
                        this.menu.state = 9;
                    }
                }
                repaint();
                while (this.painting) {
                    Thread.yield();
                }
                sleep(50);
            }
        }
        this.midlet.quit();
    }

    public void paint(Graphics g) {
        // The clip and font are reset on every frame because Sprite and TileMap drawing leave
        // their own clips set.
        g.setClip(0, 0, 240, 320);
        g.setFont(this.font);
        this.painting = true;
        try {
            if (this.phase == 10) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                // The first splash frame loads the logo and starts the timer; if loading fails,
                // logoTime stays 0, so both time limits below are already passed.
                if (this.logo == null) {
                    try {
                        this.logo = Image.createImage("/gfx/logo.png");
                        this.logoTime = System.currentTimeMillis();
                    } catch (Exception e) {
                    }
                }
                // After 2000 ms the second image replaces the logo; it is loaded again on every
                // splash frame until the 4000 ms limit ends the splash.
                if (System.currentTimeMillis() - this.logoTime > 2000) {
                    try {
                        this.logo = Image.createImage("/gfx/company.png");
                    } catch (Exception e2) {
                    }
                }
                g.drawImage(this.logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (System.currentTimeMillis() - this.logoTime > 4000) {
                    this.phase = 0;
                    this.logo = null;
                    System.gc();
                }
                this.painting = false;
                return;
            }
            // Nothing is drawn while run() swaps screens, but painting is still cleared so run()
            // does not spin.
            if (!this.ready) {
                this.painting = false;
                return;
            }
            if (this.menu != null) {
                this.menu.paint(g);
            }
            if (this.battle != null) {
                this.battle.paint(g);
                // On level 1, three pairs of hint lines are drawn in yellow, each pair while
                // scrollX is in its window: below 80, 86 to 189, and 201 to 289.
                if (this.battle.level == 1) {
                    int sx = this.battle.scrollX;
                    String[][] lines = new String[][]{new String[]{"2、4、6、8键", "控制主角移动"}, new String[]{"5键攻击", ""}, new String[]{"1、3键后退", ""}};
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0xFFFF00);
                    int i;
                    int y;
                    int j;
                    if (sx < 80) {
                        i = lines[0].length;
                        // This centres the block of 20-pixel lines vertically; two lines start at
                        // (320 - 40) >> 1 = 140 and then 160.
                        y = (320 - (i * 20)) >> 1;
                        j = 0;
                        while (j < i) {
                            // 120 is the horizontal centre.
                            g.drawString(lines[0][j], 120, y, Graphics.HCENTER | Graphics.TOP);
                            y += 20;
                            j++;
                        }
                    }
                    if (sx > 85 && sx < 190) {
                        i = lines[1].length;
                        y = (320 - (i * 20)) >> 1;
                        j = 0;
                        while (j < i) {
                            g.drawString(lines[1][j], 120, y, Graphics.HCENTER | Graphics.TOP);
                            y += 20;
                            j++;
                        }
                    }
                    if (sx > 200 && sx < 290) {
                        i = lines[2].length;
                        y = (320 - (i * 20)) >> 1;
                        j = 0;
                        while (j < i) {
                            g.drawString(lines[2][j], 120, y, Graphics.HCENTER | Graphics.TOP);
                            y += 20;
                            j++;
                        }
                    }
                }
            }
        } catch (Exception e3) {
        }
        // Any exception while drawing is swallowed above, so the flag is cleared here to keep
        // run() from spinning forever.
        this.painting = false;
    }

    public void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ie) {
        }
    }
}
