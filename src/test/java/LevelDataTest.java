/*
 * Checks the cup bracket that LevelData keeps in static fields: the draw from startSeason, rounds
 * played with simulateRound, the final table from tableRows, and the result title. LevelData and
 * RaceGame hold this state statically, so each test saves the fields it changes beforehand and
 * puts them back afterwards. The second test fixes the random seed and feeds the player's real
 * scores for four rounds. It then simulates the remaining rounds and checks that winners advance
 * and that the table ranks teams by wins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cup: the draw, the rounds played out, the final table and the result title. Needs no device.
 */
public class LevelDataTest {
    /**
     * Copies of the static values the tests overwrite, so restore() can put them back for the next
     * test.
     */
    private int savedTeam;
    private int savedScoreA;
    private int savedScoreB;
    private Random savedRandom;
    private int savedRound;

    @Before
    public void save() {
        savedTeam = RaceGame.playerTeam;
        savedScoreA = RaceGame.scoreA;
        savedScoreB = RaceGame.scoreB;
        savedRandom = RaceGame.random;
        savedRound = LevelData.currentRound;
    }

    @After
    public void restore() {
        RaceGame.playerTeam = savedTeam;
        RaceGame.scoreA = savedScoreA;
        RaceGame.scoreB = savedScoreB;
        RaceGame.random = savedRandom;
        LevelData.currentRound = savedRound;
        // Called last, once the saved values are back in place.
        LevelData.finishSeason();
    }

    @Test
    public void drawPutsAllTeamsInTheFirstRoundAndLeavesTheRestUndecided() {
        // A second draw (team chosen again) must start over from a clean bracket.
        for (int season = 0; season < 2; season++) {
            LevelData.startSeason();
            assertEquals(0, LevelData.currentRound);
            assertNull(LevelData.resultTitle);
            assertEquals(LevelData.roundTotal, LevelData.bracketTeams.length);
            assertEquals(LevelData.roundTotal, LevelData.bracketScores.length);
            boolean[] seen = new boolean[LevelData.teamCount];
            for (int i = 0; i < LevelData.teamCount; i++) {
                int t = LevelData.bracketTeams[0][i];
                assertTrue("team id " + t, t >= 0 && t < LevelData.teamCount);
                assertTrue("team " + t + " drawn twice", !seen[t]);
                seen[t] = true;
            }
            for (int r = 0; r < LevelData.roundTotal; r++) {
                // Each round halves the entries. With the 32 teams and 5 rounds implied by the
                // table tiers below, round 0 holds 32 entries and round 4 holds 2.
                int entries = LevelData.teamCount >> r;
                assertEquals(entries, LevelData.bracketTeams[r].length);
                assertArrayEquals("round " + r + " unplayed", new byte[entries], LevelData.bracketScores[r]);
                for (int i = 0; r > 0 && i < entries; i++) {
                    // A slot not yet decided holds teamCount, one past the highest valid team id.
                    assertEquals("round " + r + " undecided", LevelData.teamCount, LevelData.bracketTeams[r][i]);
                }
            }
            // Play a round so the second pass starts from a dirty season.
            RaceGame.playerTeam = LevelData.bracketTeams[0][0];
            // A 5-4 win in round 0 should set the title to the name of round 1, the round the
            // player reaches.
            RaceGame.scoreA = 5;
            RaceGame.scoreB = 4;
            LevelData.simulateRound(0);
            assertEquals(GameText.roundNamesUpper[1], LevelData.resultTitle);
        }
    }

    /**
     * A whole cup as RaceGame runs it: the player (at an odd slot of the draw, then at even slots)
     * wins rounds 0..2 on the real score, loses the semi final, and the rest is played out.
     */
    @Test
    public void roundsAdvanceWinnersKeepThePlayersScoreAndRankTheTable() {
        // A fixed seed makes the simulated matches the same on every run.
        RaceGame.random = new Random(7);
        LevelData.startSeason();
        // Taking draw slot 1, an odd slot, puts the opponent at slot 0. slot ^ 1 then finds the
        // opponent in every round.
        int player = LevelData.bracketTeams[0][1];
        RaceGame.playerTeam = player;
        // The player wins rounds 0 to 2 and loses round 3 by 2-4, so wins[player] ends at 3.
        int[][] realScores = {{5, 3}, {4, 2}, {6, 5}, {2, 4}};
        for (int r = 0; r < realScores.length; r++) {
            LevelData.currentRound = r;
            RaceGame.scoreA = realScores[r][0];
            RaceGame.scoreB = realScores[r][1];
            int slot = indexOf(LevelData.bracketTeams[r], player);
            assertTrue("player in round " + r, slot >= 0);
            LevelData.simulateRound(r);
            assertEquals(realScores[r][0], LevelData.bracketScores[r][slot]);
            assertEquals(realScores[r][1], LevelData.bracketScores[r][slot ^ 1]);
        }
        // Called once the player's last round is played, before the remaining rounds are
        // simulated.
        LevelData.loadTable();
        for (int r = realScores.length; r < LevelData.roundTotal; r++) {
            LevelData.simulateRound(r);
        }

        int[] wins = new int[LevelData.teamCount];
        for (int r = 0; r < LevelData.roundTotal; r++) {
            byte[] teams = LevelData.bracketTeams[r];
            byte[] scores = LevelData.bracketScores[r];
            for (int i = 0; i < teams.length; i += 2) {
                // No match may end level, and neither score of a pair may be negative.
                assertNotEquals("round " + r + " match " + i / 2 + " level", scores[i], scores[i + 1]);
                assertTrue("shoot-out score", Math.min(scores[i], scores[i + 1]) >= 0);
                // The winner of the pair at slots i and i+1 must appear at slot i/2 of the next
                // round. For example, the match at slots 6 and 7 feeds slot 3.
                int winner = teams[scores[i] > scores[i + 1] ? i : i + 1];
                wins[winner]++;
                if (r < LevelData.roundTotal - 1) {
                    assertEquals("winner of round " + r + " match " + i / 2, winner, LevelData.bracketTeams[r + 1][i / 2]);
                }
            }
        }
        assertEquals(3, wins[player]);
        assertEquals(GameText.roundNamesUpper[3], LevelData.resultTitle);

        // The table: every team once, by wins 5..0 in tiers 1, 1, 2, 4, 8, 16, ties in draw order.
        String[][] rows = LevelData.tableRows();
        assertEquals(LevelData.teamCount, rows.length);
        int[] tierSizes = new int[LevelData.roundTotal + 1];
        boolean[] listed = new boolean[LevelData.teamCount];
        // Starts at the most wins possible and below any draw slot, so the first row always passes
        // the order check.
        int lastWins = LevelData.roundTotal;
        int lastDrawSlot = -1;
        for (int row = 0; row < rows.length; row++) {
            assertEquals(String.valueOf(row + 1), rows[row][0]);
            int t = indexOf(LevelData.teamNames, rows[row][1]);
            assertTrue("row " + row + " team " + rows[row][1], t >= 0 && !listed[t]);
            listed[t] = true;
            // The third column names the round a team reached, found by its win count. The
            // champion has 5 wins and gets the last name.
            assertEquals(rows[row][1], GameText.roundNamesUpper[wins[t]], rows[row][2]);
            int drawSlot = indexOf(LevelData.bracketTeams[0], t);
            // Rows run in falling order of wins. Teams with equal wins appear in rising draw slot.
            assertTrue("row " + row + " order", wins[t] < lastWins || wins[t] == lastWins && drawSlot > lastDrawSlot);
            lastWins = wins[t];
            lastDrawSlot = drawSlot;
            tierSizes[wins[t]]++;
        }
        // Of 32 teams, 16 win nothing, 8 win once, and so on down to a single champion with 5
        // wins.
        assertArrayEquals(new int[] {16, 8, 4, 2, 1, 1}, tierSizes);
    }

    /**
     * Returns the first matching index or -1. Each byte is widened to int before it is compared.
     */
    private static int indexOf(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            // Compares with equals, so the entries in values must not be null.
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
