/**
 * The start-up question (screen -2): sound on or off. Up or down moves the cursor and fire answers.
 * The answer is left in Assets.firstChoice, true for sound on; the cursor starts on the saved
 * setting.
 */
public final class Initializer {

    public static void load(RaceGame game) {
        Assets.firstChoice = RaceGame.sound.enabled;
        RaceGame.currentState = -2;
        MenuView.redrawAll = true;
        // Each pass renders one frame. With only two answers, either up or down toggles the
        // choice.
        while (!RaceGame.selectPressed) {
            game.updateFrame(true);
            if (RaceGame.upPressed || RaceGame.downPressed) {
                RaceGame.upPressed = false;
                RaceGame.downPressed = false;
                Assets.firstChoice = !Assets.firstChoice;
                MenuView.redrawAll = true;
            }
        }
        // Cleared so the same fire press is not taken by the next screen.
        RaceGame.selectPressed = false;
        RaceGame.currentState = -1;
    }
}
