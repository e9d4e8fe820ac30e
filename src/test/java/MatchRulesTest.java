import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a penalty: where the player's shot ends up, the keeper's save roll, the keeper the
 * player moves, and when a shoot-out is decided. The scenes are built as SceneLoader builds them,
 * next to the running game, whose thread is held meanwhile; the shoot-out runs in the live game.
 */
public class MatchRulesTest {
    private static final String[] keys = {"leftPressed", "rightPressed", "upPressed", "downPressed"};

    private Random savedRandom;
    private int[] savedRoundsA;
    private int[] savedRoundsB;
    private int[] savedSlotIds;
    private Pose[] savedContestants;
    private int savedScoreA;
    private int savedScoreB;
    private Image[] savedImages;

    /** A random source that returns the given draws, then 0. */
    static final class Luck extends Random {
        /**
         * Only nextInt() is scripted. Random's other methods still draw from its own seed.
         */
        private final int[] draws;
        private int next;

        Luck(int... draws) {
            this.draws = draws;
        }

        @Override
        public int nextInt() {
            // Once the list runs out every draw is 0, so Luck() draws 0 throughout.
            return next < draws.length ? draws[next++] : 0;
        }
    }

    /**
     * Runs body while the game thread is parked in its frame wait: there it waits on the canvas
     * monitor, or its screen flush waits for paint, which takes that monitor too. While the test
     * holds the monitor the game reads no key flag and changes no shared state.
     */
    static void held(Runnable body) {
        RaceGame game = GameHarness.game();
        // The body runs with the monitor held, so the game thread stays parked until it returns.
        synchronized (game) {
            final Thread thread = (Thread) GameHarness.field(game, "gameThread");
            // Two samples 20 ms apart must both find the thread in the frame wait, so a thread
            // caught passing through updateFrame on its way elsewhere does not count as parked.
            GameHarness.waitFor("the game thread to park", () -> parked(thread) && parked(thread));
            body.run();
        }
    }

    private static boolean parked(Thread thread) {
        // With no game thread there is nothing to wait for.
        if (thread == null) {
            return true;
        }
        boolean inFrameWait = false;
        // A RUNNABLE thread is never parked. Its stack is read only when it is blocked or waiting.
        if (thread.getState() != Thread.State.RUNNABLE) {
            for (StackTraceElement e : thread.getStackTrace()) {
                // A thread blocked inside SoundPlayer is waiting on something other than the
                // frame, so the game is not treated as parked.
                if (e.getClassName().equals("SoundPlayer")) {
                    return false;
                }
                inFrameWait |= e.getClassName().equals("GameScreen") && e.getMethodName().equals("updateFrame");
            }
        }
        GameHarness.sleep(20);
        return inFrameWait;
    }

    @Before
    public void save() {
        GameHarness.toMainMenu();
        held(() -> {
            savedRandom = RaceGame.random;
            savedRoundsA = RaceGame.roundsA;
            savedRoundsB = RaceGame.roundsB;
            savedSlotIds = RaceGame.slotIds;
            savedContestants = RaceGame.squad;
            savedScoreA = RaceGame.scoreA;
            savedScoreB = RaceGame.scoreB;
            // The array is cloned and later copied back into the same array, because the scenes
            // change its entries in place.
            savedImages = Assets.images.clone();
        });
    }

    /** Puts back what the scenes built here changed, as the end of a match would. */
    @After
    public void restore() {
        held(() -> {
            RaceGame.random = savedRandom;
            RaceGame.roundsA = savedRoundsA;
            RaceGame.roundsB = savedRoundsB;
            RaceGame.slotIds = savedSlotIds;
            RaceGame.squad = savedContestants;
            RaceGame.scoreA = savedScoreA;
            RaceGame.scoreB = savedScoreB;
            System.arraycopy(savedImages, 0, Assets.images, 0, savedImages.length);
            for (String key : keys) {
                // Key flags set here are cleared so the live game does not act on them once
                // released.
                GameHarness.setField(GameScreen.class, key, false);
            }
        });
    }

    @Test
    public void theShotIsAGoalAPostTheBarACornerOrOut() {
        // Neighbouring values pin each edge. x 3469 is a goal and 3470 a post. y -1880 hits the
        // bar and -1879 is out.
        Object[][] crossings = {
            {0, -3000, GameText.goalMessage}, {3469, -2241, GameText.goalMessage},
            {3470, -3000, GameText.postMessage}, {-3830, -3000, GameText.postMessage},
            {3831, -3000, GameText.outMessage}, {-6000, -3000, GameText.outMessage},
            {0, -2240, GameText.barMessage}, {0, -1880, GameText.barMessage}, {0, -1879, GameText.outMessage},
            {3650, -2060, GameText.cornerMessage}, {-3650, -1880, GameText.cornerMessage},
        };
        held(() -> {
            AimingScene scene = aimingScene();
            for (Object[] c : crossings) {
                int x = (Integer) c[0];
                int y = (Integer) c[1];
                kickOff(scene);
                // With -1 no save has been decided, so only the crossing point decides the
                // outcome.
                scene.saveState = -1;
                int goals = RaceGame.scoreA;
                cross(scene.ball, x, y, scene.goalLineDepth);
                scene.updateShot(false);
                String where = "(" + x + ", " + y + ")";
                assertEquals(where, c[2], GameHarness.field(MenuView.class, "noticeMsg"));
                boolean goal = c[2] == GameText.goalMessage;
                assertEquals(where, goal, scene.scored);
                assertEquals(where + " booked", goals + (goal ? 1 : 0), RaceGame.scoreA);
            }
        });
    }

    /**
     * A goal puts 8 on the form of the player who took the kick, lineup slot round + 1 as the scenes
     * pick him; a miss takes 8 off. The keeper in slot 0 does not kick.
     */
    @Test
    public void eachKickMovesTheKickersForm() {
        held(() -> {
            AimingScene scene = aimingScene();
            RaceGame game = RaceGame.instance;
            // restore() does not cover roundCount, so it is put back in finally even if an assert
            // fails.
            int savedRound = game.roundCount;
            try {
                game.roundCount = 0;
                Pose keeper = RaceGame.squad[RaceGame.slotIds[0]];
                Pose kicker = RaceGame.squad[RaceGame.slotIds[1]];
                assertTrue("the scene's kicker", kicker == scene.kicker.currentPose);
                keeper.rating = 50;
                kicker.rating = 50;
                // A goal takes the kicker from 50 to 58, then the miss takes him back to 50. The
                // keeper stays at 50.
                int[][] crossings = {{0, -3000, 58}, {0, -1000, 50}};
                for (int[] c : crossings) {
                    kickOff(scene);
                    scene.saveState = -1;
                    cross(scene.ball, c[0], c[1], scene.goalLineDepth);
                    scene.updateShot(false);
                    assertEquals(scene.scored ? "after a goal" : "after a miss", c[2], kicker.rating);
                    assertEquals("the keeper's form", 50, keeper.rating);
                }
            } finally {
                game.roundCount = savedRound;
            }
        });
    }

    /**
     * With no luck either way the keeper saves when reflex, less the reach, covers the difficulty and
     * what the power meter puts past 35 (27 a point). Luck adds up to 1599 for the keeper and takes
     * up to 2399. Only shots on target can be saved.
     */
    @Test
    public void theKeeperSavesByTheRollAndOnlyShotsOnTarget() {
        held(() -> {
            AimingScene scene = aimingScene();
            // The reach is measured with a reflex large enough to save whatever the cost.
            int reach = reachCost(scene, 1500, -3500);
            // At this reflex, with meter 35 and no luck, the save is exactly made.
            int base = reach + scene.difficulty;
            // {meter, keeper's luck, shooter's luck, reflex above base, saved}
            int[][] rolls = {
                {35, 0, 0, 0, 1}, {35, 0, 0, -1, 0}, {36, 0, 0, 26, 0}, {36, 0, 0, 27, 1},
                {35, 1599, 0, -1599, 1}, {35, 0, 2399, 2398, 0},
            };
            for (int[] roll : rolls) {
                String what = "meter " + roll[0] + ", luck " + roll[1] + "/" + roll[2] + ", reflex base" + (roll[3] < 0 ? "" : "+") + roll[3];
                assertEquals(what, roll[4] == 1 ? 0 : -1, finalPass(scene, 1500, -3500, base + roll[3], roll[0], roll[1], roll[2]));
            }
            // Even an unbeatable reflex does not save a shot off target.
            assertEquals("a post shot is not saved", -1, finalPass(scene, 3650, -3000, 1000000, 35, 0, 0));
            assertEquals("a shot wide of the goal is not saved", -1, finalPass(scene, 6000, -3000, 1000000, 35, 0, 0));

            // The saved shot then meets the keeper: a miss, not a goal.
            assertEquals(0, finalPass(scene, 1500, -3500, 1000000, 35, 0, 0));
            int goals = RaceGame.scoreA;
            scene.updateShot(false);
            assertFalse(scene.scored);
            // State 1 follows the decided save (0) once the ball meets the keeper.
            assertEquals(1, scene.saveState);
            assertEquals(goals, RaceGame.scoreA);
            assertTrue(((String) GameHarness.field(MenuView.class, "noticeMsg")).startsWith(GameText.greatSaveMessage));
        });
    }

    /**
     * The player's keeper goes where the key says: left and right dive to that side, up jumps in the
     * middle and down stays low. A right guess makes the shot go there; a wrong one sends it
     * elsewhere. A key pressed after the kick saves only if it matches the shot.
     */
    @Test
    public void theKeeperGoesWhereThePlayerGuesses() {
        // Dive index: 0 middle low, 1 middle high, 2 right low, 4 left low.
        int[] dives = {4, 2, 1, 0};
        held(() -> {
            ShootingScene scene = shootingScene();
            int skill = scene.kicker.skill;
            int[][] targets = new int[keys.length][];
            // The right guesses run first, so each key's target is recorded before the wrong guess
            // is compared with it.
            for (int right = 1; right >= 0; right--) {
                for (int k = 0; k < keys.length; k++) {
                    String what = keys[k] + (right == 1 ? ", right guess" : ", wrong guess");
                    // Draw 1 is the shooter's sure-miss chance, draw 2 the keeper's guess.
                    RaceGame.random = new Luck(49999, right == 1 ? 0 : 5999 + skill);
                    startRunUp(scene);
                    GameHarness.setField(GameScreen.class, keys[k], true);
                    runToKick(scene);
                    assertEquals(what, dives[k], scene.keeper.diveIndex);
                    assertEquals(what, right == 1 ? 0 : -1, scene.saveState);
                    int[] target = {scene.ballTarget.x, scene.ballTarget.y};
                    if (right == 1) {
                        targets[k] = target;
                    } else {
                        assertFalse(what + ": the shot goes elsewhere", Arrays.equals(targets[k], target));
                    }
                }
            }
            // The shooter's sure-miss chance: the keeper still goes where the key says, and the shot is out.
            RaceGame.random = new Luck(0);
            startRunUp(scene);
            GameScreen.leftPressed = true;
            runToKick(scene);
            assertEquals("sure miss", dives[0], scene.keeper.diveIndex);
            // The run is capped so a ball that never stops fails the test instead of hanging it.
            for (int i = 0; i < 100 && scene.ball.active; i++) {
                scene.update();
            }
            assertFalse("sure miss", scene.scored);
            assertEquals("sure miss", GameText.outMessage, GameHarness.field(MenuView.class, "noticeMsg"));

            // After the kick: the shot goes left (draws of 0), then the key is read.
            for (int k = 0; k < 2; k++) {
                // With every draw 0 the shot goes left, so only the left key (k = 0) saves.
                RaceGame.random = new Luck();
                startRunUp(scene);
                runToKick(scene);
                GameHarness.setField(GameScreen.class, keys[k], true);
                scene.update();
                assertEquals(keys[k] + " after the kick", dives[k], scene.keeper.diveIndex);
                assertEquals(keys[k] + " after the kick", k == 0 ? 0 : -1, scene.saveState);
            }
        });
    }

    /**
     * Five kicks each, ended early once one side cannot be caught, then sudden death: the attempts
     * are booked into the running match one at a time (G a goal, M a miss; the player kicks first).
     */
    @Test
    public void theShootOutEndsOnceItCannotBeCaughtThenGoesToSuddenDeath() {
        String[] matches = {
            "GGGMGMG",        // the player's 4th goal: 4-1 with one kick left to the other side
            "MGMGMG",         // the other side's 3rd goal: 0-3 with two kicks left to the player
            "MGMGMMM",        // the player's 4th miss: 0-2 with one kick left to the player
            "GMGMGM",         // the other side's 3rd miss: 3-0 with two kicks left to it
            "GGGGGGGGGGGGGM", // level after five, level after six, then 7-6
        };
        int[] winners = {0, 1, 1, 0, 0};
        for (int m = 0; m < matches.length; m++) {
            startFriendly();
            RaceGame game = RaceGame.instance;
            String kicks = matches[m];
            for (int i = 0; i < kicks.length(); i++) {
                assertEquals(kicks + ": still on before kick " + (i + 1), 1, game.phase);
                book(game, kicks.charAt(i) == 'G');
            }
            assertEquals(kicks + ": over", 2, game.phase);
            assertEquals(kicks + ": winner", winners[m], game.winnerSide);
            // The frame that ended the match still runs the scene, which would take the key.
            GameHarness.frames(3);
            // Leaves the result screen before returning to the main menu for the next match.
            GameHarness.tap("selectPressed");
            GameHarness.toMainMenu();
        }
    }

    /** As SceneLoader case 6 builds the player's view, with team 0 against itself. */
    private static AimingScene aimingScene() {
        return built(new AimingScene(RaceGame.instance), 9);
    }

    /** As SceneLoader case 62 builds the other side's kick. */
    private static ShootingScene shootingScene() {
        return built(new ShootingScene(RaceGame.instance), 8);
    }

    private static <S extends Scene> S built(S scene, int keeperSequence) {
        Pose[] squad = bookedSquad();
        scene.initialize();
        // Squad index 0 is the keeper and index 6 the kicker, matching slotIds[0] and slotIds[1]
        // below.
        scene.keeper.setState(keeperSequence, squad, 0);
        scene.keeper.refresh();
        scene.kicker.setState(0, squad, 6);
        scene.kicker.refresh();
        return scene;
    }

    /** The squad and counters that react() books an attempt into. */
    private static Pose[] bookedSquad() {
        Pose[] squad = LevelData.loadSquad(0);
        RaceGame.squad = squad;
        RaceGame.slotIds = new int[] {0, 6, 7, 8, 9, 10};
        // Five entries per side, one for each regular kick.
        RaceGame.roundsA = new int[5];
        RaceGame.roundsB = new int[5];
        return squad;
    }

    /** A new attempt with the ball in flight, one step after the kick. */
    private static void kickOff(AimingScene scene) {
        scene.reset();
        scene.launchBall();
        // One step puts the ball in flight before cross() overwrites its position.
        scene.ball.step(false);
    }

    /** Puts the ball's last step across depth z at (x, y). */
    private static void cross(Shot ball, int x, int y, int z) {
        ball.lastX = ball.actorX = x;
        ball.lastY = ball.actorY = y;
        // The last step straddles depth z, 10 either side, so the crossing is detected at z.
        ball.lastZ = z - 10;
        ball.actorZ = z + 10;
    }

    /** The pass that looks ahead at the kick: returns the save state it decides. */
    private static int finalPass(AimingScene scene, int x, int y, int reflex, int meter, int keeperLuck, int shooterLuck) {
        kickOff(scene);
        GameHarness.setField(scene, "meterLevel", meter);
        scene.keeper.reflex = reflex;
        scene.ball.stepCount = 20;
        // The keeper's luck is the first draw, the shooter's the second.
        RaceGame.random = new Luck(keeperLuck, shooterLuck);
        // Crossing at the keeper's depth rather than the goal line is the look-ahead pass.
        cross(scene.ball, x, y, scene.keeperDepth);
        scene.updateShot(true);
        return scene.saveState;
    }

    /** What the reach to the shot takes off the keeper's reflex. */
    private static int reachCost(AimingScene scene, int x, int y) {
        finalPass(scene, x, y, 1000000, 35, 0, 0);
        int reach = 1000000 - scene.keeper.reflex;
        assertTrue("the reach costs something", reach > 0);
        return reach;
    }

    private static void startRunUp(ShootingScene scene) {
        scene.reset();
        GameScreen.selectPressed = true;
        scene.update();
    }

    private static void runToKick(ShootingScene scene) {
        for (int i = 0; i < 300 && !scene.ball.active; i++) {
            scene.update();
        }
        assertTrue("the ball is kicked", scene.ball.active);
    }

    /** Starts a friendly, the player's team 1 against team 0 in the default lineup, up to the first kick. */
    private static void startFriendly() {
        GameHarness.toFriendlyMatch();
        GameHarness.tap("selectPressed");
        final RaceGame game = RaceGame.instance;
        // The game starts on the aiming scene because the player kicks first.
        GameHarness.waitFor("the first kick", () -> game.phase == 1 && game.currentScene == game.aimingScene);
    }

    /** Books the current attempt as react() does when the ball crosses, and ends it. */
    private static void book(final RaceGame game, final boolean goal) {
        final Scene scene = game.currentScene;
        held(() -> {
            // The code depends on whose kick it is. The aiming scene is the player's kick.
            game.react(scene == game.aimingScene ? (goal ? 0 : 1) : (goal ? 2 : 3));
            // Ending the attempt lets the game move on to the next kick.
            scene.roundOver = true;
        });
        // A change of phase covers the kick that ends the match, where no next scene follows.
        GameHarness.waitFor("the attempt to be taken", () -> game.phase != 1
                || game.currentScene != null && game.currentScene != scene);
    }
}
