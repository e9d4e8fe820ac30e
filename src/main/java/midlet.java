import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the game canvas, shows it and starts the game thread; later
 * starts only show it again.
 */
public final class midlet extends MIDlet {
    private RaceGame game;

    public void startApp() {
        if (game == null) {
            game = new RaceGame(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    public void pauseApp() {
        // pauseApp and destroyApp expect startApp to have already created game.
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        game.saveSettings();
        game.stop();
    }

    /**
     * Called by the main menu's Exit on the game thread.
     */
    public void exit() {
        // destroyApp is called here because notifyDestroyed does not call it.
        destroyApp(true);
        notifyDestroyed();
    }
}
