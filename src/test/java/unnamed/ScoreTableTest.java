/*
 * Checks ScoreTable ranking in both directions and its save and reload, inside a started Phone so
 * record stores are there.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ScoreTableTest {
    // the record stores of MicroEmulator's phone, empty at each start
    private final Phone phone = Phone.start();

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void ascendingTableKeepsEntriesInOrderAndRanksByLowest() throws Exception {
        // With true, higher ranks first: 5, 9 and 7 end as 9, 7, 5, and 1 falls off a three-entry
        // table. isBetter needs more than the last score: 6 passes, 5 does not, and 0 doesn't beat
        // the 0 defaults.
        ScoreTable table = new ScoreTable("Scores", "aaa", 0, 1, 3, true);
        assertFalse(table.isBetter(0, 0));
        table.insertEntry(0, "low", 5);
        table.insertEntry(0, "top", 9);
        table.insertEntry(0, "mid", 7);
        table.insertEntry(0, "out", 1);
        assertEquals("top", table.getName(0, 0));
        assertEquals("mid", table.getName(0, 1));
        assertEquals("low", table.getName(0, 2));
        assertEquals(5, table.getScore(0, 2));
        assertTrue(table.isBetter(0, 6));
        assertFalse(table.isBetter(0, 5));

        // With false, lower ranks first: 20 leads, 30 beats the last 50, and a tie at 50 does not.
        ScoreTable times = new ScoreTable("Times", "aaa", 99, 1, 2, false);
        times.insertEntry(0, "slow", 50);
        times.insertEntry(0, "fast", 20);
        assertEquals("fast", times.getName(0, 0));
        assertTrue(times.isBetter(0, 30));
        assertFalse(times.isBetter(0, 50));
    }

    @Test
    public void savedTableIsReloadedAndOneOfOtherDimensionsIsReset() throws Exception {
        ScoreTable table = new ScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
        table.insertEntry(0, "miki", 42);
        table.save();

        // The same arguments reload the saved entry; unused rows keep the default name.
        ScoreTable reloaded = new ScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
        assertEquals("miki", reloaded.getName(0, 0));
        assertEquals(42, reloaded.getScore(0, 0));
        assertEquals("aaa", reloaded.getName(0, 1));

        // With 5 instead of 10 as the fifth argument, the saved table is reset to the new defaults
        // "bbb" and 1.
        ScoreTable resized = new ScoreTable("HallOfFame", "bbb", 1, 1, 5, true);
        assertEquals(5, resized.getColumns());
        assertEquals("bbb", resized.getName(0, 0));
        assertEquals(1, resized.getScore(0, 0));
    }
}
