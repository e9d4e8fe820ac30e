import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real game in one headless emulator per JVM and drives it as a player would: the tests
 * set the key flags of GameScreen, which the game thread reads and clears, and poll the game's
 * statics with bounded waits. The MIDlet is loaded by the system class loader, so the tests see
 * the same classes and statics as the game.
 */
final class GameHarness {
    /** Longest wait for one step of the game, in ms. */
    static final long STEP_MS = 20000;

    /** The states seen while the game was starting, in order, without repeats. */
    static final List<Integer> startStates = new ArrayList<Integer>();

    /** The sound setting when the main menu first showed. */
    static boolean soundAtStart;

    /**
     * Set before the emulator thread starts, so Headless.main runs at most once per JVM.
     */
    private static boolean launched;
    /**
     * Set on the first arrival at the main menu; after that startStates and soundAtStart stay as
     * recorded.
     */
    private static boolean started;

    private GameHarness() {
    }

    /**
     * Starts the game if this JVM has not yet started it, and returns it. A game that has exited
     * (main menu Exit) is started again in the same emulator, as a player would restart it: the new
     * game reads the settings the old one saved.
     */
    static synchronized RaceGame game() {
        if (!launched) {
            launched = true;
            // Headless.main returns once startApp has started the game thread; it runs on its own
            // daemon thread anyway, so a blocking start could not hang the tests.
            String[] args = {"--logCallLocation", "false", "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "128", "160", "midlet"};
            Thread main = new Thread(() -> Headless.main(args), "headless");
            main.setDaemon(true);
            main.start();
            // Sound is awaited too, because toMainMenu and the tests read RaceGame.sound at once.
            waitFor("the game to be created", () -> RaceGame.instance != null && RaceGame.sound != null);
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof midlet)) {
            final RaceGame old = RaceGame.instance;
            ((Common) field(Common.class, "instance")).initMIDlet(true);
            // The old RaceGame stays in the static until the new one replaces it, so the wait
            // needs both a new instance and a midlet as the current MIDlet.
            waitFor("the game to start again",
                () -> RaceGame.instance != old && MIDletBridge.getCurrentMIDlet() instanceof midlet);
        }
        return RaceGame.instance;
    }

    /** Polls cond every 5 ms until it holds; fails after STEP_MS with what was awaited. */
    static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, STEP_MS, cond);
    }

    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // Checked only after cond fails, so a cond that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + ms + " ms waiting for " + what
                    + " (state " + RaceGame.currentState + ")");
            }
            sleep(5);
        }
    }

    static void waitState(final int state) {
        waitFor("state " + state, () -> RaceGame.currentState == state);
    }

    /** Waits until the game thread has run n more frames. */
    static void frames(int n) {
        // The target counts from the frame count now, so frames run before the call do not count.
        final int end = GameScreen.frameCount + n;
        waitFor(n + " frames", () -> GameScreen.frameCount >= end);
    }

    /**
     * Sets a key flag of GameScreen as keyPressed does, e.g. "selectPressed". The write is made
     * under the canvas monitor, which the game thread takes every frame, so the thread sees it.
     */
    static void press(String flag) {
        setFlag(flag, true);
    }

    /** Clears a key flag as keyReleased does. */
    static void release(String flag) {
        setFlag(flag, false);
    }

    /**
     * Presses a key and waits until the game has consumed it (cleared the flag) and finished that
     * frame, so what the key does has been done.
     */
    static void tap(String flag) {
        press(flag);
        consumed(flag);
    }

    private static void consumed(final String flag) {
        // The game is expected to clear the flag itself; a flag it never clears times out here
        // after STEP_MS.
        waitFor(flag + " to be read", () -> !flag(flag));
        frames(1);
    }

    /** Holds a key for n frames, then releases it: for keys the current screen does not take. */
    static void hold(String flag, int n) {
        press(flag);
        // The flag stays set for all n frames, so a screen that acts on it each frame may act more
        // than once.
        frames(n);
        release(flag);
    }

    static boolean flag(String flag) {
        try {
            // getField finds only public fields, so every key flag must be a public static
            // boolean.
            return GameScreen.class.getField(flag).getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError("no key flag " + flag);
        }
    }

    private static void setFlag(String flag, boolean value) {
        RaceGame game = game();
        synchronized (game) {
            try {
                GameScreen.class.getField(flag).setBoolean(null, value);
            } catch (Exception e) {
                throw new AssertionError("no key flag " + flag);
            }
        }
    }

    /**
     * A real key press through GameScreen.keyPressed, e.g. 35 for '#' and 42 for '*': waits until
     * the game has read the flag it set, then sends keyReleased.
     */
    static void key(int code, final String flag) {
        keyEvent("keyPressed", code);
        consumed(flag);
        keyEvent("keyReleased", code);
    }

    /** Calls the canvas's keyPressed or keyReleased with a key code. */
    static void keyEvent(String name, int code) {
        try {
            // getDeclaredMethod looks only at GameScreen itself, not its bases.
            Method m = GameScreen.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            // The key method is invoked on the RaceGame instance, so that instance must be a
            // GameScreen.
            m.invoke(game(), code);
        } catch (Exception e) {
            throw new AssertionError(name + "(" + code + ") failed: " + e);
        }
    }

    /** Reads a field that the test cannot reach directly (private), from owner's class or its bases. */
    static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null target.
            return declared(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes such a field; owner is the object, or the class for a static field. */
    static void setField(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) {
        // The search walks up from the runtime class, so the nearest declaration of the name wins.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the base class
            }
        }
        throw new AssertionError("no field " + name);
    }

    static boolean onMainMenu() {
        // The options menu also runs in state 2, so the item list is compared by reference with
        // GameText.menuItems to tell the two apart.
        return RaceGame.currentState == 2 && RaceGame.menu.menuItems == GameText.menuItems;
    }

    /**
     * Gets to the main menu: fire answers the sound question (-2) and skips the logo (0) and the
     * title (7); the first time, the states passed are kept in startStates and the sound setting
     * in soundAtStart. From a screen that an earlier test left open it backs out as a player
     * would, so one failure does not spoil the tests after it.
     */
    static void toMainMenu() {
        game();
        // One deadline for the whole way back, since several screens may be passed.
        long end = System.currentTimeMillis() + 3 * STEP_MS;
        long nextKey = 0;
        while (!onMainMenu()) {
            int state = RaceGame.currentState;
            // Recorded only before the first arrival, and only when the state differs from the
            // last one kept, so a state the game goes back to is added again.
            if (!started && (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state)) {
                startStates.add(state);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out getting to the main menu (state " + state + ")");
            }
            // Presses are at least 300 ms apart so the screen can change before the next one; the
            // game clears the flag when it reads it.
            if (System.currentTimeMillis() >= nextKey) {
                String key = backKey(state);
                if (key != null) {
                    press(key);
                    nextKey = System.currentTimeMillis() + 300;
                }
            }
            sleep(2);
        }
        if (!started) {
            started = true;
            // The loop ends as soon as the main menu shows, before it could record state 2, so it
            // is added here.
            startStates.add(2);
            soundAtStart = RaceGame.sound.enabled;
        }
        // Keys sent while introTimer is above 0 could be lost, so tests that tap at once need this
        // wait.
        waitFor("the main menu to take keys", () -> RaceGame.menu.introTimer == 0);
    }

    /** The key that leads from this screen towards the main menu, or null to wait. */
    private static String backKey(int state) {
        MenuView menu = RaceGame.menu;
        RaceGame game = RaceGame.instance;
        switch (state) {
            case -2:
            case 0:
            case 7:
            case 5:
                return "selectPressed";
            case 3:
                return "softLeftPressed";
            case 4:
                return menu.softKeyIcons[0] == 0 ? "softLeftPressed" : "softRightPressed";
            case 8:
                return "softRightPressed";
            case 6:
                // An open popup is answered yes: right moves off no, then fire. Without it, star
                // opens it, or fire leaves the result page once phase reaches 2.
                if (Boolean.TRUE.equals(field(menu, "noticeOpen"))) {
                    return game.toggleState == 0 ? "rightPressed" : "selectPressed";
                }
                return game.phase >= 2 ? "selectPressed" : "keyStar";
            case 2:
                if (menu.menuItems == GameText.optionItems) {
                    // In options, item 2 is Back; up wraps there from the first item.
                    return menu.selectedItem == 2 ? "selectPressed" : "upPressed";
                }
                return null;
            default:
                // In any other state only an open text panel is closed; otherwise it waits.
                return Boolean.TRUE.equals(field(menu, "textPanelOpen")) ? "selectPressed" : null;
        }
    }

    static void waitMainMenu(String what) {
        waitFor(what, GameHarness::onMainMenu);
    }

    /** From the main menu: moves the highlight to item. */
    static void highlight(int item) {
        toMainMenu();
        while (RaceGame.menu.selectedItem != item) {
            tap(RaceGame.menu.selectedItem < item ? "downPressed" : "upPressed");
        }
    }

    /** From the main menu: moves the highlight to item and fires it. */
    static void openMainItem(int item) {
        highlight(item);
        tap("selectPressed");
    }

    /** Friendly: fire takes the first team as the opponent and the next one as the player's. */
    static void toFriendlySquad() {
        openMainItem(0);
        waitState(3);
        tap("selectPressed");
        // Both choosers are state 3, so the second is told apart by lastChoice.
        waitFor("the second team chooser",
            () -> RaceGame.currentState == 3 && RaceGame.instance.lastChoice == 0);
        tap("selectPressed");
        waitState(4);
    }

    /** Friendly: on from the squad's default lineup to the match screen. */
    static void toFriendlyMatch() {
        toFriendlySquad();
        tap("softRightPressed");
        waitState(6);
    }

    /**
     * Plays the match on screen until its result page: each kick of the player is aimed wide (fire
     * once the arrow swings past 140 to a side, then fire twice), and as the keeper the player
     * only fires to let the kicker run up. The player so misses every kick and loses.
     */
    static void playMatch() {
        final RaceGame game = RaceGame.instance;
        long end = System.currentTimeMillis() + 5 * 60000;
        // Ends only once a winner is set and phase has reached 2, the result page.
        while (game.winnerSide == -1 || game.phase < 2) {
            if (System.currentTimeMillis() > end) {
                fail("the match did not end: " + RaceGame.scoreA + ":" + RaceGame.scoreB);
            }
            final Scene scene = game.currentScene;
            if (RaceGame.currentState != 6 || scene == null) {
                sleep(5);
            } else if (game.phase == 0) {
                tap("selectPressed");
            } else if (scene instanceof AimingScene && ((Integer) field(scene, "state")).intValue() < 3) {
                int step = ((Integer) field(scene, "state")).intValue();
                if (step > 0 || Math.abs(((Integer) field(scene, "arrowAngle")).intValue()) >= 140) {
                    tap("selectPressed");
                } else {
                    sleep(2);
                }
            } else if (scene instanceof ShootingScene && ((Integer) field(scene, "phase")).intValue() == 0) {
                tap("selectPressed");
            } else {
                // The rest of an attempt plays by itself; each wait is bounded by STEP_MS.
                waitFor("the attempt to end",
                    () -> game.currentScene != scene || game.winnerSide != -1 && game.phase >= 2);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of going on early.
            throw new AssertionError(e);
        }
    }
}
