/*
 * Checks the player's tasks end to end. Each test reaches its screen from the main menu through
 * GameHarness, taps or holds GameScreen key flags, and asserts on the game's statics and on
 * private RaceGame and MenuView fields read by reflection. States, menu items and flag names are
 * raw numbers and strings that must match the game's own values. Sound and volume changed by one
 * test stay in the shared game and are seen by later tests, which is why several tests first read
 * the current setting and then check relative to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The player's jobs, each driven through the running game with its key flags (GameHarness). The
 * tests share one game, so each starts from the main menu and goes back to it; they run in name
 * order, the exit test last (the harness would start the game again for any test after it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Names of public static boolean fields of GameScreen; GameHarness looks them up by name, so a
     * misspelled one fails as "no key flag".
     */
    private static final String FIRE = "selectPressed";
    private static final String UP = "upPressed";
    private static final String DOWN = "downPressed";
    private static final String LEFT = "leftPressed";
    private static final String RIGHT = "rightPressed";
    private static final String SOFT_LEFT = "softLeftPressed";
    private static final String SOFT_RIGHT = "softRightPressed";

    /**
     * Starts the game on first use, or starts it again if the MIDlet has exited.
     */
    private static RaceGame game() {
        return GameHarness.game();
    }

    private static int menuItem() {
        return RaceGame.menu.selectedItem;
    }

    /**
     * Values come back boxed, so the asserts compare them with Integer or Boolean values, which
     * holds only while the field keeps that exact type.
     */
    private static Object menuField(String name) {
        return GameHarness.field(RaceGame.menu, name);
    }

    @Test
    public void appStartsWithTheSoundQuestionAndReachesTheMainMenu() {
        // This test sorts first by name, so its call is the one that fills startStates and
        // soundAtStart.
        GameHarness.toMainMenu();
        List<Integer> seen = GameHarness.startStates;
        // indexOf gives -1 for a state never seen, so the chained comparison below also proves
        // that the logo, title and menu states were each present; 2 is always the last entry.
        int question = seen.indexOf(-2);
        int logo = seen.indexOf(0);
        int title = seen.indexOf(7);
        assertTrue("sound question, logo, title, menu in order: " + seen,
            question >= 0 && question < logo && logo < title && title < seen.indexOf(2));
        assertTrue("fire on the first answer keeps the sound on", GameHarness.soundAtStart);
        assertArrayEquals(new String[] {"Friendly", "Championship", "Options", "Instructions", "Exit"},
            RaceGame.menu.menuItems);
    }

    @Test
    public void cancelPopupChoosesWithLeftRightAndYesEndsTheMatch() {
        GameHarness.toFriendlyMatch();
        RaceGame game = game();
        // Sends keyPressed(42) and waits until the game has read and cleared keyStar, so the popup
        // has opened before the asserts.
        GameHarness.key(42, "keyStar");
        assertEquals(Boolean.TRUE, menuField("noticeOpen"));
        assertEquals("the popup opens on no", 0, game.toggleState);
        GameHarness.tap(RIGHT);
        assertEquals(1, game.toggleState);
        GameHarness.tap(LEFT);
        assertEquals(0, game.toggleState);
        // Fire with toggleState 0 only closes the popup; the frames below give the game time to
        // leave state 6 if it wrongly would.
        GameHarness.tap(FIRE);
        assertEquals(Boolean.FALSE, menuField("noticeOpen"));
        GameHarness.frames(5);
        assertEquals("no keeps the match going", 6, RaceGame.currentState);

        // Second round: right moves to yes (1), and fire on yes ends the match and sets
        // quitRequested.
        GameHarness.key(42, "keyStar");
        GameHarness.tap(RIGHT);
        GameHarness.tap(FIRE);
        GameHarness.waitMainMenu("yes to end the match");
        assertEquals(Boolean.TRUE, GameHarness.field(game, "quitRequested"));
    }

    @Test
    public void championshipLostInTheFirstRoundEndsOnTheFinalTable() {
        // Championship: one team choice (state 3), squad (4), accept with soft right, state 5
        // passed with fire, then the match (6).
        GameHarness.openMainItem(1);
        GameHarness.waitState(3);
        GameHarness.tap(FIRE);
        GameHarness.waitState(4);
        GameHarness.tap(SOFT_RIGHT);
        GameHarness.waitState(5);
        GameHarness.tap(FIRE);
        GameHarness.waitState(6);
        GameHarness.playMatch();
        assertEquals("the player lost", 1, game().winnerSide);
        // Fire on the lost match's result page leads to the final table, state 8.
        GameHarness.tap(FIRE);
        GameHarness.waitState(8);
        assertEquals(GameText.roundNamesUpper[0], LevelData.resultTitle);
        assertEquals("the table's header", LevelData.resultTitle, menuField("headerText"));
        GameHarness.tap(SOFT_RIGHT);
        GameHarness.waitMainMenu("the main menu after the table");
    }

    @Test
    public void friendlyMatchReachesAResultAndFireReturnsToTheMenu() {
        GameHarness.toFriendlyMatch();
        GameHarness.playMatch();
        // On a friendly's result page currentRound has reached roundTotal.
        assertEquals("the result page of a friendly", LevelData.roundTotal, LevelData.currentRound);
        assertEquals("the player missed every kick: You Lost", 1, game().winnerSide);
        assertEquals(0, RaceGame.scoreA);
        assertTrue(RaceGame.scoreB > 0);
        assertEquals(6, RaceGame.currentState);
        GameHarness.tap(FIRE);
        GameHarness.waitMainMenu("the main menu after the result");
    }

    @Test
    public void instructionsPanelScrollsAndFireClosesIt() {
        GameHarness.openMainItem(3);
        waitInstructions();
        // panelScroll counts lines scrolled, one per tap, and up at 0 leaves it at 0.
        assertEquals(0, menuField("panelScroll"));
        GameHarness.tap(DOWN);
        GameHarness.tap(DOWN);
        assertEquals(2, menuField("panelScroll"));
        GameHarness.tap(UP);
        assertEquals(1, menuField("panelScroll"));
        GameHarness.tap(UP);
        GameHarness.tap(UP);
        assertEquals("stops at the top", 0, menuField("panelScroll"));
        // The largest scroll is the number of help lines minus the rows the panel shows; with 20
        // lines and 8 rows it would be 12.
        int last = ((String[]) menuField("helpLines")).length - ((Integer) menuField("panelRows")).intValue();
        assertTrue("the text is longer than the panel", last > 0);
        // last+1 taps, one more than needed, to check that down stops at the last line.
        for (int i = 0; i <= last; i++) {
            GameHarness.tap(DOWN);
        }
        assertEquals("stops at the last line", last, menuField("panelScroll"));
        GameHarness.tap(FIRE);
        GameHarness.waitMainMenu("the main menu after the instructions");
        // Closing the panel returns to the main menu with Instructions, item 3, still highlighted.
        assertEquals(Boolean.FALSE, menuField("textPanelOpen"));
        assertEquals(3, menuItem());
    }

    private static void waitInstructions() {
        // Boolean.TRUE.equals keeps the wait false if the field reads as null.
        GameHarness.waitFor("the instructions panel", () -> Boolean.TRUE.equals(menuField("textPanelOpen")));
    }

    @Test
    public void mainMenuUpDownMoveTheHighlightAndFireOpensTheItem() {
        GameHarness.highlight(0);
        GameHarness.tap(DOWN);
        assertEquals(1, menuItem());
        GameHarness.tap(UP);
        assertEquals(0, menuItem());
        GameHarness.tap(UP);
        // The main menu has five items, 0 to 4, and the highlight wraps at both ends.
        assertEquals("up from the first item wraps to the last", 4, menuItem());
        GameHarness.tap(DOWN);
        assertEquals("down from the last item wraps to the first", 0, menuItem());
        GameHarness.highlight(2);
        GameHarness.tap(FIRE);
        waitOptionsMenu();
        // In the options menu up from item 0 wraps to its last item, which must be Back.
        GameHarness.tap(UP);
        assertEquals("Back", RaceGame.menu.menuItems[menuItem()]);
        GameHarness.tap(FIRE);
        GameHarness.waitMainMenu("the main menu after Back");
        assertEquals("the menu comes back on the item left", 2, menuItem());
    }

    private static void waitOptionsMenu() {
        // The identity check tells the options list from the main list, and introTimer 0 means the
        // menu takes keys again.
        GameHarness.waitFor("the options menu", () -> RaceGame.currentState == 2
            && RaceGame.menu.menuItems == GameText.optionItems && RaceGame.menu.introTimer == 0);
    }

    @Test
    public void optionsToggleSoundAndStepTheVolume() {
        GameHarness.openMainItem(2);
        waitOptionsMenu();
        SoundPlayer sound = RaceGame.sound;
        assertEquals(0, menuItem());
        boolean on = sound.enabled;
        // Fire on item 0 flips the sound, and the item's label changes to offer the opposite.
        GameHarness.tap(FIRE);
        assertEquals(!on, sound.enabled);
        assertEquals(on ? "Sound off" : "Sound on", GameText.optionItems[0]);

        GameHarness.tap(DOWN);
        int volume = sound.volume;
        // Right steps the volume by 10 from wherever an earlier test left it, up to 100.
        while (sound.volume < 100) {
            GameHarness.tap(RIGHT);
            assertEquals("one step of 10", volume += 10, sound.volume);
        }
        // Holding right past 100 must not raise it further; hold presses without waiting for the
        // flag to clear.
        GameHarness.hold(RIGHT, 5);
        assertEquals(100, sound.volume);
        while (sound.volume > 10) {
            GameHarness.tap(LEFT);
            assertEquals(volume -= 10, sound.volume);
        }
        GameHarness.hold(LEFT, 5);
        assertEquals("never below 10", 10, sound.volume);
        // At 10 the volume label reads "Volume 1".
        assertEquals("Volume 1", GameText.optionItems[1]);
        // leaves 30, not the default 60, for the exit test to save
        GameHarness.tap(RIGHT);
        GameHarness.tap(RIGHT);

        // Up to item 0 and fire restores the sound setting found at the start of the test.
        GameHarness.tap(UP);
        GameHarness.tap(FIRE);
        assertEquals(on, sound.enabled);
        // Up from item 0 wraps to Back, and fire leaves the options menu.
        GameHarness.tap(UP);
        GameHarness.tap(FIRE);
        GameHarness.waitMainMenu("the main menu after Back");
    }

    @Test
    public void pauseShowsThePauseScreenAndFireResumes() {
        GameHarness.highlight(1);
        RaceGame game = game();
        // hideNotify is the platform's call when the canvas is hidden; here it pauses the game at
        // once.
        game.hideNotify();
        assertEquals(Boolean.TRUE, GameHarness.field(game, "paused"));
        // A sound queued four frames ahead waits behind the pause screen.
        final Vector<?> queued = (Vector<?>) GameHarness.field(RaceGame.sound, "scheduled");
        // Queues a sound while paused, to check that playback of the queue waits for the resume.
        RaceGame.sound.scheduleStart();
        // showNotify alone must not end the pause; only fire does.
        game.showNotify();
        GameHarness.frames(3);
        assertEquals("still paused after the return", Boolean.TRUE, GameHarness.field(game, "paused"));
        // While paused a real key other than fire is not taken.
        GameHarness.keyEvent("keyPressed", -2);
        GameHarness.frames(3);
        GameHarness.keyEvent("keyReleased", -2);
        assertEquals(1, menuItem());
        // The queue must still hold the 3 entries found while paused, none played.
        assertEquals("no queued sound while paused", 3, queued.size());
        // Fire while paused only resumes: it does not open the highlighted item, so the menu stays
        // on item 1.
        GameHarness.tap(FIRE);
        assertEquals(Boolean.FALSE, GameHarness.field(game, "paused"));
        GameHarness.waitFor("the queued sound after the pause", () -> queued.isEmpty());
        assertTrue("back on the main menu", GameHarness.onMainMenu());
        assertEquals(1, menuItem());
        GameHarness.tap(DOWN);
        assertEquals(2, menuItem());
    }

    @Test
    public void poundKeyTogglesSoundOnEveryScreen() {
        GameHarness.toMainMenu();
        SoundPlayer sound = RaceGame.sound;
        boolean on = sound.enabled;
        // '#' (35) through keyPressed sets soundPending, which the game clears once it has toggled
        // the sound.
        GameHarness.key(35, "soundPending");
        assertEquals("main menu", !on, sound.enabled);

        GameHarness.openMainItem(3);
        waitInstructions();
        GameHarness.key(35, "soundPending");
        assertEquals("instructions", on, sound.enabled);
        GameHarness.tap(FIRE);

        GameHarness.openMainItem(2);
        waitOptionsMenu();
        GameHarness.key(35, "soundPending");
        assertEquals("options", !on, sound.enabled);
        // The options label is kept in step with a toggle made by '#', not only by fire on the
        // item.
        assertEquals("the options label follows", on ? "Sound off" : "Sound on", GameText.optionItems[0]);
        GameHarness.key(35, "soundPending");
        assertEquals(on, sound.enabled);
        // Backs out of the options menu through its Back item.
        GameHarness.toMainMenu();
    }

    @Test
    public void squadKeepsTheKeeperAndAcceptsOnlySixPlayers() {
        GameHarness.toFriendlySquad();
        RaceGame game = game();
        // The default lineup: the keeper 0 in slot 0, then players 6 to 10.
        int[] lineup = {0, 6, 7, 8, 9, 10};
        assertEquals(1, game.selectedRow);
        GameHarness.tap(UP);
        assertEquals(0, game.selectedRow);
        // Fire on row 0, the keeper, must leave the lineup as it was.
        GameHarness.hold(FIRE, 5);
        assertArrayEquals("the keeper stays", lineup, RaceGame.slotIds);
        GameHarness.tap(DOWN);
        // Row 1 holds a player who is not in the lineup; fire on it must not add a seventh.
        GameHarness.tap(FIRE);
        assertArrayEquals("no seventh player", lineup, RaceGame.slotIds);

        while (game.selectedRow < 6) {
            GameHarness.tap(DOWN);
        }
        // Fire on row 6, a player in the lineup, removes him and leaves his slot at -1.
        GameHarness.tap(FIRE);
        assertArrayEquals("player 6 out", new int[] {0, -1, 7, 8, 9, 10}, RaceGame.slotIds);
        // softKeyIcons[1] is -1 while the accept key is hidden.
        assertEquals("no accept key with five players", -1, RaceGame.menu.softKeyIcons[1]);
        GameHarness.hold(SOFT_RIGHT, 5);
        assertEquals("five players cannot be accepted", 4, RaceGame.currentState);
        GameHarness.tap(UP);
        GameHarness.tap(FIRE);
        // Player 5 fills the empty slot 1.
        assertArrayEquals("player 5 in", new int[] {0, 5, 7, 8, 9, 10}, RaceGame.slotIds);
        GameHarness.tap(SOFT_RIGHT);
        GameHarness.waitState(6);
        // Slot 1 holds the first kicker, so the kicker's pose is squad[5].
        assertSame("the first kicker", RaceGame.squad[5], game.aimingScene.kicker.currentPose);
        GameHarness.toMainMenu();
    }

    @Test
    public void teamChooserSlidesAndSkipsTheFirstChoice() {
        GameHarness.openMainItem(0);
        GameHarness.waitState(3);
        RaceGame game = game();
        assertEquals(0, game.teamIndex);
        // Team index 0 is the first of the 32 teams; slides wrap at both ends.
        slide(RIGHT);
        assertEquals(1, game.teamIndex);
        slide(LEFT);
        slide(LEFT);
        assertEquals("wraps to the last of 32", 31, game.teamIndex);
        GameHarness.tap(FIRE);
        GameHarness.waitFor("the second team chooser",
            () -> RaceGame.currentState == 3 && RaceGame.instance.lastChoice == 31);
        assertEquals("the opponent", 31, RaceGame.opponentTeam);
        // The second chooser starts one after the opponent, so (31 + 1) wraps to 0.
        assertEquals("starts after the opponent", 0, game.teamIndex);
        slide(LEFT);
        // Left from 0 would reach 31, the opponent, so the chooser skips it and stops on 30.
        assertEquals("slides over the opponent", 30, game.teamIndex);
        GameHarness.tap(SOFT_RIGHT);
        GameHarness.waitState(4);
        assertEquals(30, RaceGame.playerTeam);
        GameHarness.tap(SOFT_LEFT);
        GameHarness.waitMainMenu("the main menu after backing out of the squad");

        GameHarness.openMainItem(0);
        GameHarness.waitState(3);
        GameHarness.tap(SOFT_LEFT);
        GameHarness.waitMainMenu("the main menu after backing out of the chooser");
    }

    /** Slides the team chooser one way and waits until the slide has stopped on a new team. */
    private static void slide(String key) {
        // from is read before the tap so a change of team can be told apart.
        final RaceGame game = game();
        final int from = game.teamIndex;
        GameHarness.tap(key);
        // Both conditions, so the next key comes only after the slide has stopped on a new team.
        GameHarness.waitFor("the slide to end",
            () -> game.teamIndex != from && RaceGame.menu.slideOffset == 0);
    }

    @Test
    public void theLastMainMenuItemExitsAndARestartReadsTheSavedSettings() throws Exception {
        GameHarness.toMainMenu();
        // Turns the sound off if it is on, so the saved setting is off.
        if (RaceGame.sound.enabled) {
            // not the default, so a restart that read nothing would show
            GameHarness.key(35, "soundPending");
        }
        int volume = RaceGame.sound.volume;
        GameHarness.highlight(4);
        try {
            // Deleting the store first makes the record read below the one this exit wrote.
            RecordStore.deleteRecordStore("PWCCFG");
        } catch (Exception e) {
            // nothing saved yet
        }
        RaceGame game = game();
        // The thread is taken before exit, while this instance is still the current game.
        Thread thread = (Thread) GameHarness.field(game, "gameThread");
        // press, not tap: tap waits for another frame, which a game thread that has ended never
        // runs.
        GameHarness.press(FIRE);
        thread.join(GameHarness.STEP_MS);
        assertFalse("the game thread ends", thread.isAlive());
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() instanceof midlet);
        RecordStore store = RecordStore.openRecordStore("PWCCFG", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // One byte for writeBoolean plus four for writeInt makes 5.
        assertEquals("boolean + int", 5, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertFalse(in.readBoolean());
        assertEquals(volume, in.readInt());

        // Started again, the game reads the record; fire on the start-up question keeps its answer.
        GameHarness.toMainMenu();
        // toMainMenu started a new game in the same emulator, which read the saved record.
        assertNotSame(game, RaceGame.instance);
        assertFalse(RaceGame.sound.enabled);
        assertEquals(volume, RaceGame.sound.volume);
        // Turns the sound back on with '#', since the first part of this test turned it off.
        GameHarness.key(35, "soundPending");
    }
}
