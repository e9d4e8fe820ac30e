/*
 * Runs a shootout-style team match game on a MIDP device. run restores the saved sound settings,
 * shows the loading and title screens, and then loops a main menu that leads to a quick match, a
 * championship, options, instructions or exit. Each screen method follows the same pattern. It
 * switches in its scene, sets currentState and MenuView.redrawAll, and spins updateFrame until key
 * flags set by the base class end it. It then puts currentState back to -1 and releases the scene.
 * Team, squad, lineup, kit and score data sit in static fields shared with other classes. The
 * player's side is filled before runRosterEditor, and runMatch loads the opponent's side and drops
 * it again on exit. The public react method records each attempt's outcome into the scores and
 * ratings that runMatch reads to decide a winner.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Builds on GameScreen, whose key flags, menu, sound, frameStartTime and updateFrame are used
 * throughout.
 */
public final class RaceGame extends GameScreen {

    /**
     * Set by the constructor to the most recently built game.
     */
    public static RaceGame instance;
    /**
     * Holds the scene number of the screen loop now running: 1 while loading, 2 menu, 3 team
     * chooser, 4 roster, 5 bracket, 6 match, 7 title, 8 table. It is -1 between screens.
     */
    public static int currentState;
    /**
     * Replaced in run by a generator seeded from frameStartTime, so each launch gets different
     * numbers.
     */
    public static Random random;
    Backdrop intro;
    /**
     * runMenu clears this flag on each outer pass, and its inner loop spins until the flag is true
     * again.
     */
    boolean frameReady;
    /**
     * The team shown in the chooser; callers read it after runTeamChooser returns.
     */
    int teamIndex;
    static int playerTeam;
    static String playerTeamName;
    static Pose[] squad;
    /**
     * The team handed to runTeamChooser as the one picked before, or -1 when there is none.
     */
    int lastChoice;
    /**
     * The squad index of the highlighted roster row; it is compared directly against the entries
     * in slotIds.
     */
    int selectedRow;
    /**
     * Lineup of six squad indices. Slot 0 is the keeper, and slots 1 to 5 are the kickers for
     * round columns 0 to 4. A dropped slot holds -1.
     */
    static int[] slotIds;
    /**
     * Counts the slotIds entries that are not -1. It is 6 when the lineup is full.
     */
    private static int slotCount;
    static int scoreA;
    /**
     * Goals of the player's side per round column, five entries, created fresh by each runMatch.
     */
    static int[] roundsA;
    static byte[] keeperKit;
    static byte[] outfieldKit;
    static int opponentTeam;
    static String opponentTeamName;
    static Pose[] opponentSquad;
    static int scoreB;
    static int[] roundsB;
    /**
     * Rounds in which both sides have taken their attempt. It is only incremented when a
     * non-aiming scene ends its round.
     */
    int roundCount;
    static byte[] opponentKeeperKit;
    static byte[] opponentOutfieldKit;
    /**
     * Match phase: 0 waits for select, 1 plays rounds, 2 shows the result, 3 is the extra screen
     * after winning a championship's last round.
     */
    int phase;
    AimingScene aimingScene;
    ShootingScene shootingScene;
    /**
     * The scene whose round runMatch polls. Comparing it with aimingScene tells which check to
     * apply when a round ends.
     */
    Scene currentScene;
    /**
     * -1 while undecided, 0 when the player's side wins, 1 when the opponent wins. runMatch
     * returns it.
     */
    int winnerSide;
    private boolean quitRequested;
    /**
     * The highlighted choice in the cancel popup, 0 or 1.
     */
    int toggleState;
    /**
     * Frames left before another pending sound toggle is honoured. Every toggle sets it to 14.
     */
    private int cooldown;

    static {
        currentState = -1;
        random = new Random();
        playerTeam = 0;
        scoreA = 0;
        opponentTeam = 0;
        scoreB = 0;
    }

    /**
     * Registers this object as instance and loads the asset tables from /resources/. It then
     * builds the menu and a sound player with one Player and one VolumeControl slot per sound
     * file, with currentSound -1 and no loops. SceneLoader is pointed back at this game.
     */
    public RaceGame(midlet app) {
        super(app);
        cooldown = 0;
        instance = this;
        Assets.init("/resources/", MathUtil.imageNames, MathUtil.dataNames, MathUtil.dataSizes);
        menu = new MenuView(this);
        sound = new SoundPlayer();
        sound.soundCount = MathUtil.soundFiles.length;
        sound.players = new Player[sound.soundCount];
        sound.volumeControls = new VolumeControl[sound.soundCount];
        sound.currentSound = -1;
        sound.loopCount = 0;
        SceneLoader.game = this;
    }

    @Override
    public final synchronized void saveSettings() {
        super.saveSettings();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(sound.enabled);
            dataOutputStream.writeInt(sound.volume);
            Assets.saveRecord("PWCCFG", byteArrayOutputStream.toByteArray());
        } catch (Exception ex) {
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (Exception ex4) {
            }
            try {
                dataOutputStream.close();
            } catch (Exception ex6) {
            }
        }
    }

    /**
     * Reduces a random int modulo n, so n must not be zero or the remainder throws
     * ArithmeticException.
     */
    public static int randomInt(final int n) {
        return Math.abs(RaceGame.random.nextInt()) % n;
    }

    /**
     * Returns true with odds n in n2. For example, chance(3, 10) is true when randomInt(10) gives
     * 0, 1 or 2.
     */
    public static boolean chance(final int n, final int n2) {
        return randomInt(n2) < n;
    }

    /**
     * Enters the main menu session: stops all sound, loads scene 2 and the menu images, then
     * starts sound 1. With sound off it only records sound 1 as current and resets loopCount,
     * without playing anything.
     */
    private static void startSession() {
        sound.stopAndClear();
        SceneLoader.switchScene(2);
        menu.loadMenuImages();
        if (sound.enabled) {
            sound.play(1, 0);
            return;
        }
        sound.currentSound = 1;
        sound.loopCount = 0;
    }

    /**
     * Undoes startSession's scene and images. run calls it before leaving the menu for a match or
     * championship, and startSession again afterwards.
     */
    private static void endSession() {
        SceneLoader.releaseScene(2);
        menu.releaseMenu();
    }

    /**
     * Shows the given items with selectedItem as the first highlight. The parameter is then reused
     * as the done flag, so the returned value is always the menu's own selectedItem.
     */
    private int runMenu(final String[] array, int selectedItem) {
        this.menu.clearBuffer();
        this.menu.showMenu(array, selectedItem);
        RaceGame.currentState = 2;
        MenuView.redrawAll = true;
        selectedItem = 0;
        // The outer loop ends only after select has set the done flag to 1 and the inner loop has
        // then seen frameReady.
        while (selectedItem == 0) {
            this.frameReady = false;
        frameLoop:
            while (!this.frameReady) {
                // In the options menu a pending sound toggle is applied here. super.updateFrame is
                // called directly, so this class's override does not handle the same toggle a
                // second time.
                if (this.menu.menuItems == GameText.optionItems) {
                    if (this.cooldown > 0) {
                        --this.cooldown;
                    } else if (this.soundPending) {
                        this.cooldown = 14;
                        this.sound.toggleEnabled();
                        refreshMenu();
                        if (this.menu.selectedItem != 0) {
                            MenuView.redrawAll = true;
                        }
                        this.soundPending = false;
                    }
                    super.updateFrame(true);
                } else {
                    this.updateFrame(true);
                }
                // Input is read only while introTimer is zero. Each choice sets it to 6, which
                // holds off further keys until it runs down.
                if (this.menu.introTimer == 0) {
                    if (this.upPressed) {
                        this.upPressed = false;
                        this.menu.selectPrevItem();
                    }
                    if (this.downPressed) {
                        this.downPressed = false;
                        this.menu.selectNextItem();
                    }
                    // Options items 0 and 1 always continue the frame loop. They never reach the
                    // select check, so they adjust settings without closing the menu.
                    if (this.menu.menuItems == GameText.optionItems) {
                        switch (this.menu.selectedItem) {
                            case 0: {
                                if (!this.selectPressed && !this.soundPending) {
                                    continue frameLoop;
                                }
                                this.soundPending = false;
                                this.selectPressed = false;
                                this.menu.introTimer = 6;
                                this.sound.toggleEnabled();
                                refreshMenu();
                                continue frameLoop;
                            }
                            case 1: {
                                // Volume moves in steps of 10 and only while above 10 or below
                                // 100. For example, 60 with right becomes 70, and refreshMenu then
                                // shows 7.
                                if (this.leftPressed && this.sound.volume > 10) {
                                    this.sound.setVolume(this.sound.volume - 10);
                                    refreshMenu();
                                    this.leftPressed = false;
                                }
                                if (this.rightPressed && this.sound.volume < 100) {
                                    this.sound.setVolume(this.sound.volume + 10);
                                    refreshMenu();
                                    this.rightPressed = false;
                                    continue frameLoop;
                                }
                                continue frameLoop;
                            }
                        }
                    }
                    if (this.selectPressed) {
                        this.selectPressed = false;
                        selectedItem = 1;
                        this.menu.introTimer = 6;
                    }
                }
            }
        }
        RaceGame.currentState = -1;
        return this.menu.selectedItem;
    }

    /**
     * Rewrites the option labels in place. Item 0 gets the on or off label, and item 1 gets the
     * volume label followed by volume / 10; a volume of 70 shows 7.
     */
    private static void refreshMenu() {
        GameText.optionItems[0] = GameText.soundOffLabel;
        if (sound.enabled) {
            GameText.optionItems[0] = GameText.soundOnLabel;
        }
        GameText.optionItems[1] = new StringBuffer().append(GameText.volumeLabel).append(sound.volume / 10).toString();
        menu.updateVolumeArrows();
    }

    /**
     * Returns -1 when the first team choice is cancelled, otherwise 0. Cancelling the roster
     * editor goes back to the team chooser until a lineup is confirmed. Each round then shows the
     * bracket and plays a match. A win moves on to the next round, while a loss, a quit or winning
     * the last round ends the season and shows the table.
     */
    private int runChampionship() {
        this.teamIndex = 0;
        do {
            if (this.runTeamChooser(GameText.chooseTeamPrompt, -1) == -1) {
                return -1;
            }
            RaceGame.playerTeam = this.teamIndex;
            RaceGame.squad = LevelData.loadSquad(RaceGame.playerTeam);
            RaceGame.playerTeamName = LevelData.teamNames[RaceGame.playerTeam];
            // Default lineup: squad entry 0 keeps goal, and entries 6 to 10 kick in rounds 0 to 4.
            final int[] slotIds = new int[6];
            slotIds[0] = 0;
            slotIds[1] = 6;
            slotIds[2] = 7;
            slotIds[3] = 8;
            slotIds[4] = 9;
            slotIds[5] = 10;
            RaceGame.slotIds = slotIds;
            RaceGame.slotCount = RaceGame.slotIds.length;
            RaceGame.keeperKit = LevelData.getKeeperKit(RaceGame.playerTeam);
            RaceGame.outfieldKit = LevelData.getOutfieldKit(RaceGame.playerTeam);
            LevelData.startSeason();
            jitterRatings(20);
        } while (this.runRosterEditor(GameText.choosePlayersPrompt, 0) == -1);
        int n = 1;
        do {
            SceneLoader.switchScene(5);
            this.menu.clearBuffer();
            this.menu.showBracket(LevelData.currentRound);
            RaceGame.currentState = 5;
            MenuView.redrawAll = true;
            // Per-frame scroll step for the bracket map. Up and down are not cleared, so a held
            // key keeps scrolling each frame until minMapY or maxMapY is passed.
            final int b = MathUtil.step(4);
            int n2 = 0;
            while (n2 == 0) {
                this.updateFrame(true);
                if (this.leftPressed && !this.menu.animating) {
                    this.leftPressed = false;
                    this.menu.previousColumn();
                }
                if (this.rightPressed && !this.menu.animating) {
                    this.rightPressed = false;
                    this.menu.nextColumn();
                }
                if (this.upPressed && MenuView.mapY > this.menu.minMapY) {
                    MenuView.mapY -= b;
                }
                if (this.downPressed && MenuView.mapY < this.menu.maxMapY) {
                    MenuView.mapY += b;
                }
                // Either select or the right soft key leaves the bracket for the match.
                if (!this.selectPressed && !this.softRightPressed) {
                    continue;
                }
                this.softRightPressed = false;
                this.selectPressed = false;
                n2 = 1;
            }
            RaceGame.currentState = -1;
            this.menu.closeBracket();
            SceneLoader.releaseScene(5);
            final int result = this.runMatch();
            // Quitting from the cancel popup ends the season at once, without playing out the
            // remaining rounds.
            if (this.quitRequested) {
                LevelData.finishSeason();
                return 0;
            }
            // A result of 0 means the player's side won.
            if (result == 0) {
                this.sound.play(1, 0);
                // Between rounds, the current round is simulated, the round advances, ratings are
                // jittered and the substitutes screen is shown. Its return value is ignored, so
                // backing out still carries on.
                if (LevelData.currentRound < LevelData.roundTotal - 1) {
                    LevelData.simulateRound(LevelData.currentRound);
                    ++LevelData.currentRound;
                    jitterRatings(20);
                    this.runRosterEditor(GameText.substitutesLabel, -1);
                } else {
                    n = 0;
                }
            } else {
                n = 0;
            }
        } while (n != 0);
        // For example, with roundTotal 4 and a loss in round 1, rounds 1, 2 and 3 are simulated
        // before the table appears.
        SceneLoader.switchScene(8);
        // the rounds left over are played out without the player
        for (int i = LevelData.currentRound; i < LevelData.roundTotal; ++i) {
            LevelData.simulateRound(i);
        }
        this.sound.play(1, 0);
        this.menu.showTable();
        this.menu.setHeader(LevelData.resultTitle);
        LevelData.finishSeason();
        RaceGame.currentState = 8;
        MenuView.redrawAll = true;
        int n2 = 0;
        // After soft right, the loop keeps painting until softKeyTimers[1] reaches zero, so the
        // arrow animation finishes before the table closes.
        while (this.menu.softKeyTimers[1] != 0 || n2 == 0) {
            this.updateFrame(true);
            if (n2 == 0) {
                if (this.leftPressed) {
                    this.menu.scrollLeft();
                }
                if (this.rightPressed) {
                    this.menu.scrollRight();
                }
                if (this.upPressed) {
                    this.menu.scrollUp();
                }
                if (this.downPressed) {
                    this.menu.scrollTableDown();
                }
                if (this.softRightPressed) {
                    this.softRightPressed = false;
                    this.menu.startRightArrow();
                    n2 = 1;
                }
            }
        }
        RaceGame.currentState = -1;
        this.menu.closeTable();
        SceneLoader.releaseScene(8);
        return 0;
    }

    /**
     * Returns -1 for the left soft key and 1 for the right soft key or select. Given a previous
     * choice, it opens on the next team with wrap-around; with teamCount 8 and lastChoice 7 it
     * opens on team 0.
     */
    private int runTeamChooser(final String showTitle, final int lastChoice) {
        SceneLoader.switchScene(3);
        this.lastChoice = lastChoice;
        if (lastChoice != -1) {
            this.teamIndex = (lastChoice + 1) % LevelData.teamCount;
        }
        this.menu.showTeamChooser(showTitle);
        RaceGame.currentState = 3;
        MenuView.redrawAll = true;
        int n2 = 0;
        // The loop keeps running after a choice until both soft key timers are zero, letting the
        // arrow animation play out.
        while (this.menu.softKeyTimers[0] + this.menu.softKeyTimers[1] != 0 || n2 == 0) {
            this.updateFrame(true);
            // Keys are read only while the slide offset is zero, that is, while no team change is
            // still sliding. The repeated flags let a held key step through teams.
            if (this.menu.slideOffset == 0) {
                if (this.leftPressed || this.keyLeftRepeated) {
                    this.leftPressed = false;
                    this.menu.previousTeam();
                }
                if (this.rightPressed || this.keyRightRepeated) {
                    this.rightPressed = false;
                    this.menu.nextTeam();
                }
                if (this.upPressed || this.keyUpRepeated) {
                    this.upPressed = false;
                    this.menu.scrollInfoUp();
                }
                if (this.downPressed || this.keyDownRepeated) {
                    this.downPressed = false;
                    this.menu.scrollInfoDown();
                }
                if (n2 == 0) {
                    if (this.softLeftPressed) {
                        this.softLeftPressed = false;
                        this.menu.startLeftArrow();
                        n2 = -1;
                    }
                    if (this.softRightPressed) {
                        this.softRightPressed = false;
                        this.menu.startRightArrow();
                        n2 = 1;
                    }
                    if (this.selectPressed) {
                        this.selectPressed = false;
                        this.menu.startRightArrow();
                        n2 = 1;
                    }
                }
            }
        }
        RaceGame.currentState = -1;
        SceneLoader.releaseScene(3);
        return n2;
    }

    public final int getSelectedPosition() {
        // The low two bits give the position; position 0, the keeper, cannot be toggled in or out of
        // the lineup.
        return RaceGame.squad[this.selectedRow].flags & 0x3;
    }

    /**
     * Edits the lineup and returns -1 or 1 like the team chooser. n is passed through to showSquad
     * and setSoftKeys. Select on any row but the keeper toggles that squad entry in or out of
     * slotIds, and slot order is kicking order.
     */
    private int runRosterEditor(final String s, final int n) {
        SceneLoader.switchScene(4);
        this.menu.showSquad(s, n);
        // Editing starts on row 1, the row just after squad entry 0.
        this.selectedRow = 1;
        this.menu.highlightRow(this.selectedRow);
        RaceGame.currentState = 4;
        MenuView.redrawAll = true;
        int n2 = 0;
        while (this.menu.softKeyTimers[0] + this.menu.softKeyTimers[1] != 0 || n2 == 0) {
            this.updateFrame(true);
            if (n2 == 0) {
                if (this.selectPressed && this.getSelectedPosition() != 0) {
                    this.selectPressed = false;
                    this.menu.flashCount = 6;
                    int i = 0;
                    // Searches the lineup for the highlighted entry. If it is found, the entry is
                    // removed. If not, i ends equal to the length, which the next check uses to
                    // mean the entry should be added.
                    while (i < RaceGame.slotIds.length) {
                        if (RaceGame.slotIds[i] == this.selectedRow) {
                            // The row style goes down by 4 when a slot is dropped and back up by
                            // 4 when it is added again, so the two steps cancel out exactly.
                            this.menu.rowStyles[this.selectedRow] -= 4;
                            RaceGame.slotIds[i] = -1;
                            --RaceGame.slotCount;
                            break;
                        }
                        ++i;
                    }
                    // Adding fills the first -1 slot. For example, {0,6,7,8,9,10} minus row 7
                    // gives {0,6,-1,8,9,10}, and then adding row 3 gives {0,6,3,8,9,10}. With all
                    // six slots full, selecting a new row changes nothing but the flash.
                    if (RaceGame.slotCount < 6 && i >= RaceGame.slotIds.length) {
                        this.menu.rowStyles[this.selectedRow] += 4;
                        for (int j = 0; j < RaceGame.slotIds.length; ++j) {
                            if (RaceGame.slotIds[j] == -1) {
                                RaceGame.slotIds[j] = this.selectedRow;
                                break;
                            }
                        }
                        ++RaceGame.slotCount;
                    }
                    // The right arrow is offered only while all six positions are filled; while
                    // any is empty softRight is refused, because of the softKeyIcons[1] == 1 check
                    // below.
                    if (RaceGame.slotCount < RaceGame.slotIds.length) {
                        this.menu.setSoftKeys(n, -1);
                    }
                    else {
                        this.menu.setSoftKeys(n, 1);
                    }
                }
                if (this.leftPressed) {
                    this.menu.scrollLeft();
                }
                if (this.rightPressed) {
                    this.menu.scrollRight();
                }
                if (this.upPressed || this.keyUpRepeated) {
                    this.upPressed = false;
                    this.menu.selectPrevRow();
                }
                if (this.downPressed || this.keyDownRepeated) {
                    this.downPressed = false;
                    this.menu.selectNextRow();
                }
                // The left soft key ends with -1 only while softKeyIcons[0] is 0, which depends on
                // the icons set from n.
                if (this.softLeftPressed && this.menu.softKeyIcons[0] == 0) {
                    this.softLeftPressed = false;
                    this.menu.startLeftArrow();
                    n2 = -1;
                }
                if (this.softRightPressed && this.menu.softKeyIcons[1] == 1) {
                    this.softRightPressed = false;
                    this.menu.startRightArrow();
                    n2 = 1;
                }
            }
        }
        RaceGame.currentState = -1;
        this.menu.closeSquad();
        SceneLoader.releaseScene(4);
        return n2;
    }

    /**
     * Plays one match against opponentTeam and returns winnerSide, which is -1 when quit before a
     * result. The start phase waits for select. Phase 1 checks for a decision each time a scene
     * ends its round, and phases 2 and 3 wait for select to leave.
     */
    private int runMatch() {
        this.quitRequested = false;
        this.sound.stopAndClear();
        this.roundCount = 0;
        RaceGame.scoreA = 0;
        RaceGame.roundsA = new int[5];
        RaceGame.opponentSquad = LevelData.loadSquad(RaceGame.opponentTeam);
        RaceGame.opponentTeamName = LevelData.teamNames[RaceGame.opponentTeam];
        RaceGame.scoreB = 0;
        RaceGame.roundsB = new int[5];
        RaceGame.opponentKeeperKit = LevelData.getKeeperKit(RaceGame.opponentTeam);
        RaceGame.opponentOutfieldKit = LevelData.getOutfieldKit(RaceGame.opponentTeam);
        this.phase = 0;
        SceneLoader.switchScene(6);
        this.menu.prepareMatchScreen();
        MenuView.showPageMessage(GameText.pressToStartPrompt, MenuView.infoStyle);
        RaceGame.currentState = 6;
        MenuView.paused = true;
        MenuView.redrawAll = true;
        this.winnerSide = -1;
        int n = 0;
        while (n == 0) {
            switch (this.phase) {
                case 0: {
                    MenuView.paused = false;
                    if (this.selectPressed) {
                        this.selectPressed = false;
                        this.phase = 1;
                        this.currentScene.start();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.currentScene.roundOver) {
                        if (this.currentScene == this.aimingScene) {
                            if (this.roundCount < 5) {
                                // When the aiming scene ends, the player's side has had this
                                // round's attempt and the opponent has not. So the opponent still
                                // has 5 - roundCount attempts and the player 4 - roundCount. For
                                // example, at roundCount 2, scores 4 to 0 give 4 > 0 + 3, so side
                                // 0 wins. From roundCount 5 on, no decision is taken here.
                                if (RaceGame.scoreA > RaceGame.scoreB + 5 - this.roundCount) {
                                    this.winnerSide = 0;
                                }
                                else if (RaceGame.scoreB > RaceGame.scoreA + 4 - this.roundCount) {
                                    this.winnerSide = 1;
                                }
                            }
                            if (this.winnerSide == -1) {
                                // With no winner yet, scenes 620 and 62 are switched in that order
                                // before the ball is refreshed and the next attempt starts.
                                SceneLoader.switchScene(620);
                                SceneLoader.switchScene(62);
                            }
                        }
                        else {
                            // Here both sides have kicked, so both have 5 - roundCount attempts
                            // left. For example, roundCount becomes 3 with scores 3 to 0; 3 > 0 +
                            // 2, so side 0 wins.
                            if (++this.roundCount >= 5) {
                                // After five rounds a level score leaves winnerSide at -1, so play
                                // carries on with the next attempt instead of ending the match.
                                if (RaceGame.scoreA > RaceGame.scoreB) {
                                    this.winnerSide = 0;
                                }
                                else if (RaceGame.scoreA < RaceGame.scoreB) {
                                    this.winnerSide = 1;
                                }
                            }
                            else if (RaceGame.scoreA > RaceGame.scoreB + 5 - this.roundCount) {
                                this.winnerSide = 0;
                            }
                            else if (RaceGame.scoreB > RaceGame.scoreA + 5 - this.roundCount) {
                                this.winnerSide = 1;
                            }
                            if (this.winnerSide == -1) {
                                SceneLoader.switchScene(630);
                                SceneLoader.switchScene(63);
                            }
                        }
                        // A decision stops the sound, switches to scene 64 and moves to phase 2.
                        // It plays sound 2 for a player win and sound 3 for a loss.
                        if (this.winnerSide != -1) {
                            this.sound.stopAndClear();
                            SceneLoader.switchScene(64);
                            this.phase = 2;
                            MenuView.showPageMessage(GameText.gameOverMessage, MenuView.scrollSequence);
                            MenuView.paused = true;
                            MenuView.redrawAll = true;
                            if (this.winnerSide == 0) {
                                this.sound.play(2, 1);
                            }
                            else {
                                this.sound.play(3, 1);
                            }
                        }
                        else {
                            this.currentScene.ball.refresh();
                            this.currentScene.start();
                        }
                    }
                    // The scene is updated on every phase 1 frame, including the frame on which a
                    // new attempt was just started.
                    this.currentScene.update();
                    break;
                }
                case 2: {
                    if (this.selectPressed) {
                        this.selectPressed = false;
                        // Phase 3 is reached only when the player wins while currentRound is the
                        // last championship round.
                        if (LevelData.currentRound == LevelData.roundTotal - 1 && this.winnerSide == 0) {
                            this.sound.stopAndClear();
                            SceneLoader.switchScene(65);
                            this.phase = 3;
                            MenuView.paused = true;
                            MenuView.redrawAll = true;
                            this.sound.play(4, 1);
                            break;
                        }
                        n = 1;
                        MenuView.paused = false;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.selectPressed) {
                        this.selectPressed = false;
                        n = 1;
                        MenuView.paused = false;
                        break;
                    }
                    break;
                }
            }
            // The star key can open the cancel popup in any phase. toggleState starts at 0, so an
            // immediate select resumes the match.
            if (this.keyStar) {
                this.keyStar = false;
                this.toggleState = 0;
                this.menu.openNotice();
                this.selectPressed = false;
                // The cancel popup blocks the match loop; left and right both flip between the two
                // choices, and choice 1 quits the match.
                while (!this.selectPressed) {
                    this.updateFrame(true);
                    if (this.leftPressed) {
                        this.leftPressed = false;
                        this.toggleState ^= 0x1;
                        this.menu.noticeDirty = true;
                    }
                    if (this.rightPressed) {
                        this.rightPressed = false;
                        this.toggleState ^= 0x1;
                        this.menu.noticeDirty = true;
                    }
                }
                this.selectPressed = false;
                this.menu.closeNotice();
                if (this.toggleState == 1) {
                    this.quitRequested = true;
                    n = 1;
                    MenuView.paused = false;
                }
            }
            this.updateFrame(true);
        }
        // On leaving, opponent data, per-round arrays and scenes are dropped. The player's squad,
        // lineup and kits stay set for a championship's next round.
        this.sound.stopAndClear();
        RaceGame.currentState = -1;
        RaceGame.roundsA = null;
        RaceGame.opponentTeamName = null;
        RaceGame.opponentSquad = null;
        RaceGame.roundsB = null;
        RaceGame.opponentKeeperKit = null;
        RaceGame.opponentOutfieldKit = null;
        this.aimingScene = null;
        this.shootingScene = null;
        this.currentScene = null;
        Scene.releaseAll();
        this.menu.releaseTeamLabels();
        SceneLoader.releaseScene(6);
        return this.winnerSide;
    }

    /**
     * Records one attempt. n is 0 when the player's side scores, 1 when it misses, 2 when the
     * opponent scores and 3 when it misses. A score is marked 4 and a miss 3 in that side's row.
     * Player kickers gain 8 rating on a score and lose 8 on a miss, while opponent ratings never
     * change.
     */
    public final void react(final int n) {
        // Modulo keeps the column inside the five-entry rounds arrays and grid even after a tied
        // match runs past five rounds; on rounds six and up the columns are reused from the start.
        final int n2 = this.roundCount % 5;
        // The mark grid is cleared when the player's side takes the attempt in column 0. That
        // happens at the start of rounds 0, 5, 10 and so on, so round 7 writes column 2 of a grid
        // cleared at round 5.
        if (n2 == 0 && n < 2) {
            this.menu.resetMarks();
        }
        switch (n) {
            case 0: {
                this.menu.penaltyMarks[0][n2] = 4;
                ++RaceGame.roundsA[n2];
                ++RaceGame.scoreA;
                // The kicker of round n2 is slotIds[n2 + 1]; it is read as an index into squad, so a
                // -1 left by the roster editor in that position would make this throw.
                addClamped(RaceGame.slotIds[n2 + 1], 8);
                this.sound.play(13, 1);
                break;
            }
            case 1: {
                this.menu.penaltyMarks[0][n2] = 3;
                addClamped(RaceGame.slotIds[n2 + 1], -8);
                this.sound.scheduleStart();
                break;
            }
            case 2: {
                this.menu.penaltyMarks[1][n2] = 4;
                ++RaceGame.roundsB[n2];
                ++RaceGame.scoreB;
                this.sound.play(13, 1);
                break;
            }
            case 3: {
                this.menu.penaltyMarks[1][n2] = 3;
                this.sound.scheduleStart();
                break;
            }
        }
        // Sets the blink time for the new mark to six blink periods.
        this.menu.markBlinkTimer = MathUtil.blinkPeriod * 6;
    }

    /**
     * Adds randomInt(20) - 10, a value from -10 to +9, to every squad rating, clamped by
     * addClamped.
     */
    private static void jitterRatings(final int n) {
        for (int i = 0; i < RaceGame.squad.length; ++i) {
            addClamped(i, randomInt(20) - 10);
        }
    }

    /**
     * Clamps the new rating to 0 to 100 before the byte cast, so the cast never wraps. For
     * example, 95 + 8 gives 100, and 5 - 8 gives 0.
     */
    private static void addClamped(final int n, final int n2) {
        RaceGame.squad[n].rating = (byte)Math.min(Math.max(0, RaceGame.squad[n].rating + n2), 100);
    }

    /**
     * Shows the instructions panel until select. Up and down scroll it, with held keys repeating,
     * and the final select is cleared so the menu does not also see it.
     */
    private void runInstructions() {
        this.menu.openTextPanel();
        MenuView.redrawAll = true;
        this.selectPressed = false;
        while (!this.selectPressed) {
            this.updateFrame(true);
            if (this.upPressed || this.keyUpRepeated) {
                this.upPressed = false;
                this.menu.scrollPanelUp();
            }
            if (!this.downPressed && !this.keyDownRepeated) {
                continue;
            }
            this.downPressed = false;
            this.menu.scrollPanelDown();
        }
        this.selectPressed = false;
        this.menu.closeTextPanel();
    }

    @Override
    public final void updateFrame(final boolean b) {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        else if (this.soundPending) {
            this.cooldown = 14;
            this.sound.toggleEnabled();
            this.soundPending = false;
        }
        super.updateFrame(b);
    }

    /**
     * Main thread body: restores settings, loads assets, shows the intro and title, then serves
     * the main menu until exit. Any exception ends the MIDlet.
     */
    public final void run() {
        try {
            // Defaults of sound on and volume 60 are used when PWCCFG is missing or cannot be
            // read. A read failure keeps whichever values were already read.
            boolean enabled = true;
            int volume = 60;
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = Assets.openRecord("PWCCFG");
                if (dataInputStream != null) {
                    enabled = dataInputStream.readBoolean();
                    volume = dataInputStream.readInt();
                }
            }
            catch (Exception ex3) {}
            finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    }
                    catch (Exception ex) {}
                }
            }
            // The stored flag is applied through toggleEnabled, and only when it differs from the
            // current state.
            if (enabled != this.sound.enabled) {
                this.sound.toggleEnabled();
            }
            this.sound.setVolume(volume);
            RaceGame.random = new Random(this.frameStartTime);
            MenuView.loadFonts();
            MenuView.showCursor();
            Initializer.load(this);
            MenuView.hideCursor();
            // The start-up sound question opens on the saved preference, which its answer replaces.
            this.sound.enabled = Assets.firstChoice;
            (this.intro = new Backdrop()).show(this);
            this.intro = null;
            RaceGame.currentState = 1;
            SceneLoader.switchScene(1);
            Assets.loadCommon();
            Shot.loadTable();
            RaceGame.currentState = -1;
            SceneLoader.switchScene(7);
            this.menu.setZoomImage(Assets.image((byte) 2));
            this.menu.startZoomIn();
            MenuView.redrawAll = true;
            RaceGame.currentState = 7;
            // On its first pass the loop sets a deadline three seconds ahead, so the title stays
            // until select or those three seconds run out.
            int n = 0;
            long n2 = System.currentTimeMillis() + 14000L;
            do {
                if (n == 0) {
                    n = 1;
                    n2 = System.currentTimeMillis() + 3000L;
                }
                this.updateFrame(true);
            } while (!this.selectPressed && System.currentTimeMillis() < n2);
            // The zoom moves only while frames are painted.
            this.menu.startZoomOut();
            // The loop paints frames until scrollPhase reaches scrollTarget, so the zoom-out
            // finishes before the title image is released.
            while (this.menu.scrollPhase != this.menu.scrollTarget) {
                this.updateFrame(true);
            }
            this.menu.releaseZoomImage();
            this.selectPressed = false;
            RaceGame.currentState = -1;
            SceneLoader.releaseScene(7);
            this.menu.loadFrameImage();
            // Holds the last main menu choice, so the menu reopens on the item just used.
            int n3 = 0;
            startSession();
            while (true) {
                switch (n3 = this.runMenu(GameText.menuItems, n3)) {
                    // Quick match: the opponent is picked first, then the player's team, with the
                    // chooser opening on the team after the opponent. Cancelling any step returns
                    // to the menu.
                    case 0: {
                        endSession();
                        this.teamIndex = 0;
                        if (this.runTeamChooser(GameText.chooseOpponentPrompt, -1) != -1) {
                            RaceGame.opponentTeam = this.teamIndex;
                            if (this.runTeamChooser(GameText.chooseTeamPrompt, RaceGame.opponentTeam) != -1) {
                                RaceGame.playerTeam = this.teamIndex;
                                RaceGame.squad = LevelData.loadSquad(RaceGame.playerTeam);
                                RaceGame.playerTeamName = LevelData.teamNames[RaceGame.playerTeam];
                                // Same default lineup as a championship: entry 0 in goal and
                                // entries 6 to 10 kicking.
                                final int[] slotIds = new int[6];
                                slotIds[0] = 0;
                                slotIds[1] = 6;
                                slotIds[2] = 7;
                                slotIds[3] = 8;
                                slotIds[4] = 9;
                                slotIds[5] = 10;
                                RaceGame.slotIds = slotIds;
                                RaceGame.slotCount = RaceGame.slotIds.length;
                                RaceGame.keeperKit = LevelData.getKeeperKit(RaceGame.playerTeam);
                                RaceGame.outfieldKit = LevelData.getOutfieldKit(RaceGame.playerTeam);
                                if (this.runRosterEditor(GameText.choosePlayersPrompt, 0) != -1) {
                                    // Setting currentRound to roundTotal marks a single match, so
                                    // the final trophy phase in runMatch is never entered.
                                    LevelData.currentRound = LevelData.roundTotal;
                                    this.runMatch();
                                }
                            }
                        }
                        // The menu session is restored whether the match was played or a step was
                        // cancelled.
                        startSession();
                        continue;
                    }
                    case 1: {
                        endSession();
                        runChampionship();
                        startSession();
                        continue;
                    }
                    // Options and instructions run inside the menu session, so endSession and
                    // startSession are not needed.
                    case 2: {
                        this.runOptions();
                        continue;
                    }
                    case 3: {
                        this.runInstructions();
                        continue;
                    }
                    case 4: {
                        // Stops any sound before the MIDlet exits.
                        if (this.sound != null) {
                            this.sound.stopAndClear();
                        }
                        midlet.exit();
                        return;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex2) {
            // A failure ends the MIDlet rather than leaving it frozen on its last frame.
            ex2.printStackTrace();
            midlet.exit();
        }
    }

    /**
     * Reopens the options menu until item 2 is chosen. Items 0 and 1 are handled inside runMenu
     * and never come back here, and any other index just shows the menu again on that item.
     */
    private void runOptions() {
        int n = 0;
        refreshMenu();
        while (true) {
            switch (n = this.runMenu(GameText.optionItems, n)) {
                case 2: {
                    return;
                }
                default: {
                    continue;
                }
            }
        }
    }
}
