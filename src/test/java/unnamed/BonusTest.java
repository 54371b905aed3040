/*
 * Plays the bonus through Phone: a typed key code, or a direct write of saveData[0], unlocks a
 * level List whose second item starts a board of 5 columns and 4 rows. Board cells are bytes
 * indexed column + 5 * row. Each holds a piece count, and bit 8 marks the computer's pieces. The
 * tests read and poke these cells, and call the board methods by reflection on scratch arrays.
 * board() chains unlockedLevelMenu() and select(1), then waits for state 22, which the board
 * returns to after the computer's move.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** The bonus: key code, level menu and the board game, played with the player's keys and the List's select. */
public class BonusTest {
    private final Phone phone = Phone.start();

    @After
    public void close() throws Exception {
        phone.close();
    }

    private List levelMenu() {
        phone.waitFor("the level menu", () -> phone.current() instanceof List);
        return (List) phone.current();
    }

    /**
     * Marks the item first, because SELECT_COMMAND acts on whichever item the List has selected.
     */
    private void select(int item) {
        List menu = levelMenu();
        menu.setSelectedIndex(item, true);
        phone.display().commandAction(List.SELECT_COMMAND, menu);
    }

    /** New game on a phone whose bonus is unlocked. */
    private List unlockedLevelMenu() {
        ((byte[]) get(phone.game(), "saveData"))[0] = 1;
        phone.choose("New game");
        return levelMenu();
    }

    private Object board() {
        unlockedLevelMenu();
        select(1);
        Object game = phone.game();
        phone.waitFor("the board", () -> getInt(game, "state") == 22);
        return game;
    }

    private static byte[] cells(Object game) {
        return (byte[]) get(game, "boardCells");
    }

    @Test
    public void keyCodeUnlocksTheLevelMenuAlsoAfterARestart() {
        Object game = phone.play();
        // Each digit is sent as its character code, '0' + key, the same values the KEY_ constants
        // hold.
        for (int key : new int[] { 7, 7, 7, 7, 3, 3, 2, 2, 2, 7, 7, 7, 3, 3, 8 }) {
            phone.press('0' + key);
        }
        assertEquals(1, ((byte[]) get(game, "saveData"))[0]);
        assertTrue(getInt(game, "unlockLabelTimer") > 0);

        // The restart keeps the record stores, so the menu must appear without typing the code
        // again.
        phone.restart();
        phone.choose("New game");
        List menu = levelMenu();
        assertEquals("Choose", menu.getTitle());
        assertEquals("Level", menu.getString(0));
        assertEquals("Bonus game", menu.getString(1));
        select(0);
        phone.waitFor("the level's intro", () -> phone.showing("GameScreen") && getInt(phone.game(), "state") == 20);
    }

    @Test
    public void backFromTheLevelMenuOffersContinueWhichOpensItAgain() {
        unlockedLevelMenu();
        phone.choose("Back");
        phone.waitFor("the title menu", () -> phone.showing("MenuScreen"));
        phone.choose("Continue");
        assertEquals("Choose", levelMenu().getTitle());
    }

    @Test
    public void boardTakesPiecesTheComputerAnswersAndTheEndReturnsToTheMenu() {
        Object game = board();
        // These four moves must leave the cursor at column 1, row 1, so 5 puts a piece in cell 1 +
        // 5 * 1 = 6.
        phone.press(KEY_6);
        phone.press(KEY_8);
        phone.press(KEY_9);
        phone.press(KEY_1);
        assertEquals(1, getInt(game, "cursorCol"));
        assertEquals(1, getInt(game, "cursorRow"));
        phone.press(KEY_5);
        phone.waitFor("the piece", () -> cells(game)[6] == 1);
        phone.waitFor("the computer's cursor", () -> getInt(game, "state") == 25);
        // The computer's chosen cell uses the same column + 5 * row indexing; bit 8 there marks
        // its piece.
        int cell = getInt(game, "computerCol") + 5 * getInt(game, "computerRow");
        phone.waitFor("the computer's piece", () -> (cells(game)[cell] & 8) != 0 && getInt(game, "state") == 22);

        // the computer's last piece stands beside a full corner of the player's
        java.util.Arrays.fill(cells(game), (byte) 0);
        // The player has 1 in corner (0,0), whose capacity is 2. The computer's only piece is the
        // 1 at (1,0).
        cells(game)[0] = 1;
        cells(game)[1] = 8 | 1;
        int panel = getInt(game, "targetY");
        // 4 and 2 bring the cursor to the corner, and 5 fills it to 2 so it bursts: (0,0) empties,
        // (1,0) becomes the player's 2 and cell 5, (0,1), gets 1, leaving the computer nothing.
        phone.press(KEY_4);
        phone.press(KEY_2);
        phone.press(KEY_5);
        phone.waitFor("the end", () -> getInt(game, "menuPhase") == 1);
        assertEquals(0, cells(game)[0]);
        assertEquals(2, cells(game)[1]);
        assertEquals(1, cells(game)[5]);
        assertNotEquals(panel, getInt(game, "targetY"));
        phone.waitFor("the title menu", () -> phone.showing("MenuScreen"));
        assertTrue(getInt(game, "stateTimer") > 5000);
    }

    @Test
    public void cellsBurstAtTheirCapacityInAChainTakingTheirNeighboursOver() {
        Object game = board();
        byte[] b = new byte[20];
        // capacity: 2 in a corner, 3 on an edge, 4 inside
        for (int[] c : new int[][] { { 0, 0, 2 }, { 2, 0, 3 }, { 0, 2, 3 }, { 2, 2, 4 } }) {
            // Each triple is column, row, capacity. capacity - 1 placements leave applyTile false,
            // and the next one returns true and empties the cell; the corner (0,0) gives one
            // false, then true.
            for (int n = 1; n < c[2]; n++) {
                call(game, game.getClass(), "toggleTile", b, c[0], c[1], 0);
                assertFalse((Boolean) call(game, game.getClass(), "applyTile", b, c[0], c[1], 0));
            }
            call(game, game.getClass(), "toggleTile", b, c[0], c[1], 0);
            assertTrue((Boolean) call(game, game.getClass(), "applyTile", b, c[0], c[1], 0));
            assertEquals(0, b[c[0] + 5 * c[1]]);
        }

        // a computer's burst in the corner fills (1,0) to its capacity: it bursts on, taking (2,0) over
        java.util.Arrays.fill(b, (byte) 0);
        // The computer's 2 in the corner is at capacity, its 2 at edge (1,0) is one short of 3,
        // and the player has 1 at (2,0).
        b[0] = 8 | 2;
        b[1] = 8 | 2;
        b[2] = 1;
        set(game, "pendingHead", 0);
        set(game, "pendingTail", 0);
        set(game, "turn", 1);
        // With head and tail both 0 the pending queue starts empty; turn 1 plays these steps as
        // the computer's.
        call(game, game.getClass(), "applyTile", b, 0, 0, 1);
        call(game, game.getClass(), "flipNeighbors", b, 0, 0);
        // Index 1, cell (1,0), was queued when the corner's burst filled it to 3.
        assertEquals(1, call(game, game.getClass(), "popPendingTile", b));
        // (1,0) bursts: the player's 1 at (2,0) becomes the computer's 2, and (1,1), cell 6, gets
        // the computer's 1.
        call(game, game.getClass(), "flipNeighbors", b, 1, 0);
        assertEquals(8 | 2, b[2]);
        assertEquals(8 | 1, b[6]);
        call(game, game.getClass(), "countScores", b);
        assertEquals(0, getInt(game, "playerPieces"));

        // the computer's search on a full board, whose chains wipe the player's last piece out, leaves nothing queued
        for (int i = 0; i < 20; i++) {
            // Every cell is the computer's, one short of capacity: 3, minus 1 for column 0 or 4,
            // minus 1 for row 0 or 3. So i=0 gives 8|1, i=2 gives 8|2 and i=7 gives 8|3.
            cells(game)[i] = (byte) (8 | 3 - (i % 5 % 4 == 0 ? 1 : 0) - (i < 5 || i >= 15 ? 1 : 0));
        }
        cells(game)[7] = 1;
        call(game, game.getClass(), "chooseComputerMove");
        // Equal head and tail mean the pending queue was drained.
        assertEquals(getInt(game, "pendingHead"), getInt(game, "pendingTail"));
    }
}
