import javax.microedition.lcdui.Image;

/**
 * The logo screen shown at start-up (screen 0): the logo centred on a plain colour, with the splash
 * tune, for three seconds or until fire is pressed. A missing logo is skipped.
 */
public final class Backdrop {
    Image image;
    int color;

    public void show(RaceGame game) {
        RaceGame.currentState = 0;
        try {
            image = Image.createImage("/resources/logo.png");
        } catch (Exception e) {
            image = null;
        }
        if (image != null) {
            color = 0xFFFFFF;
            RaceGame.sound.play(0, 1);
            MenuView.redrawAll = true;
            long end = System.currentTimeMillis() + 3000L;
            while (!RaceGame.selectPressed && System.currentTimeMillis() < end) {
                game.updateFrame(true);
            }
            // Clears the press so the next screen does not act on it.
            RaceGame.selectPressed = false;
            // Drops the logo reference once the screen is done.
            image = null;
        }
        RaceGame.currentState = -1;
    }
}
