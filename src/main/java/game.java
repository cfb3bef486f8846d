/*
 * MIDlet entry point. The first startApp() creates the GameScreen, whose own thread runs the game;
 * later calls restore the screen saved by pauseApp() and unpause any battle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {
    private boolean started = false;
    private Displayable savedDisplayable;

    protected void startApp() {
        if (this.started) {
            Display.getDisplay(this).setCurrent(this.savedDisplayable);
            if (this.savedDisplayable instanceof GameScreen) {
                GameScreen scr = (GameScreen) this.savedDisplayable;
                if (scr.battle != null) {
                    scr.battle.paused = false;
                    scr.battle.input.reset();
                }
            }
            this.savedDisplayable = null;
            return;
        }
        this.started = true;
        Display.getDisplay(this).setCurrent(new GameScreen(this));
    }

    /**
     * Pausing a battle and resetting its keys here, then undoing it in startApp(), keeps held keys
     * from carrying over the pause.
     */
    public void pauseApp() {
        this.savedDisplayable = Display.getDisplay(this).getCurrent();
        if (this.savedDisplayable instanceof GameScreen) {
            GameScreen scr = (GameScreen) this.savedDisplayable;
            if (scr.battle != null) {
                scr.battle.paused = true;
                scr.battle.input.reset();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called from the game thread when exit is chosen in the menu.
     */
    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
