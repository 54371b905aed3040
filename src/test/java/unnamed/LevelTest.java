/*
 * Plays the level through GameMIDlet and Phone. State ints (20 a scene, 0 play, 3 game over) and
 * mode ints (0 main area, 1 room, 2 boss area) are read off the game screen by reflection.
 * Positions are kept in 1/16 pixels, so x() and y() shift right by 4, and Phone.place puts Miki on
 * 14-pixel tiles. Many tests skip ahead by writing fields such as levelStage, score, lives or
 * timeLeft, then wait for the effects. Tones and vibration are counted from the lines Phone
 * collects.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** The level of level.bin played through GameMIDlet and GameScreen with the player's keys. */
public class LevelTest {
    /**
     * Tone lines differ only by byte length, so these texts tell the lord's tone from the key's.
     */
    private static final String LORD_TONE = "tone of 14 bytes played", KEY_TONE = "tone of 13 bytes played";

    private final Phone phone = Phone.start();

    @After
    public void close() throws Exception {
        phone.close();
    }

    private static int x(Object game) {
        // Shifting by 4 turns 1/16 pixels into pixels, e.g. 3296 >> 4 = 206.
        return getInt(game, "playerX") >> 4;
    }

    private static int y(Object game) {
        return getInt(game, "playerY") >> 4;
    }

    private static boolean shown(Object game, int platform) {
        // Bit 0 of a platform's fourth short hides it; a clear bit means shown.
        return (((short[][]) get(game, "platforms"))[platform][3] & 1) == 0;
    }

    /** Drops an enemy on Miki, as the lords throw them. */
    private static void dropEnemyOn(Object game) {
        ((short[]) get(game, "enemyPos"))[0] = (short) (x(game) + 5);
        ((short[]) get(game, "enemyPos"))[1] = (short) (y(game) - 3);
        ((byte[]) get(game, "enemyState"))[0] = 0;
    }

    /** Opens the gate with the switch on the upper ledge, then 8 at the gate enters the boss area. */
    private void enterBossArea(Object game) {
        // Standing at (22,6) works the switch, which turns gate tile (20,13) into 16.
        place(game, 22, 6);
        phone.waitFor("the gate", () -> tile(game, 20, 13) == 16);
        // Pressing 8 at (20,14), just below the gate tile, enters; mode 2 with state 6 marks the
        // arrival.
        place(game, 20, 14);
        phone.press(KEY_8);
        phone.waitFor("the boss area", () -> getInt(game, "mode") == 2 && getInt(game, "state") == 6);
    }

    @Test
    public void introSceneShowsMovesAndHidesItsObjectsAndLabels() {
        phone.choose("New game");
        phone.waitFor("the intro", () -> phone.showing("GameScreen") && getInt(phone.game(), "state") == 20);
        Object game = phone.game(), dialog = get(game, "dialog");
        phone.waitFor("the shown objects", () -> ((boolean[]) get(dialog, "visible"))[2]);
        // The intro's scroll starts at 45 * 28 >> 4 = 1260 >> 4 = 78.
        assertEquals(45 * 28 >> 4, getInt(dialog, "scrollY"));
        assertTrue(((boolean[]) get(dialog, "enabled"))[8]);
        short lordX = ((short[]) get(dialog, "posX"))[1];
        // When label 9 comes on, label 8 is off, object 2 is hidden, and the lord's tone has
        // played once.
        phone.waitFor("the second label", () -> ((boolean[]) get(dialog, "enabled"))[9]);
        assertFalse(((boolean[]) get(dialog, "enabled"))[8]);
        assertFalse(((boolean[]) get(dialog, "visible"))[2]);
        assertEquals(1, phone.count(LORD_TONE));
        // posX[1] is the lord, who must move more than 20 to the right.
        phone.waitFor("the lord walking off", () -> ((short[]) get(dialog, "posX"))[1] > lordX + 20);
        phone.waitFor("the end of the scene", () -> getInt(game, "state") == 0);
        assertFalse(((boolean[]) get(dialog, "visible"))[1]);
        assertEquals(0, getInt(game, "mode"));
    }

    @Test
    public void introThenWalkJumpAndCoinsWithALifeForEachFifteenth() {
        Object game = phone.play();
        assertEquals(1, phone.count("tone of 12 bytes played")); // the game start tone after the skipped intro
        int startY = y(game);
        // Two coins clear tile (4,14) and leave 53 to collect, so the level holds 55.
        phone.holdUntil(KEY_6, "walking over the first coins", () -> getInt(game, "score") == 2);
        assertTrue(x(game) > 50);
        assertEquals(0, tile(game, 4, 14));
        assertEquals(53, getInt(game, "totalCoins") - getInt(game, "score"));
        phone.press(KEY_2);
        // The jump must rise more than 20 pixels, then land back at the starting height.
        phone.waitFor("the jump", () -> y(game) < startY - 20);
        phone.waitFor("the landing", () -> y(game) == startY);

        set(game, "score", 14);
        // With score at 14, the next coin is the fifteenth and must add a life, giving 4.
        phone.holdUntil(KEY_6, "the fifteenth coin", () -> getInt(game, "score") >= 15);
        assertEquals(4, getInt(game, "lives"));
    }

    @Test
    public void firstLordThrowsAnEnemyShowsPlatformsAndTheyCanBeRidden() {
        Object game = phone.play();
        // Platform 4 stays hidden until the first lord's scene, which the jump here sets off.
        assertFalse(shown(game, 4));
        phone.press(KEY_2);
        phone.waitFor("the first lord's scene", () -> getInt(game, "state") == 4);
        assertEquals(1, phone.count(LORD_TONE));
        phone.waitFor("the thrown enemy", () -> ((byte[]) get(game, "enemyState"))[0] != -1);
        phone.waitFor("the end of the scene", () -> getInt(game, "state") == 0);
        assertTrue(shown(game, 4) && shown(game, 3));

        // up the shown platforms onto the moving one, which carries Miki
        phone.press(KEY_3);
        phone.waitFor("platform 4", () -> getInt(game, "platformIndex") == 4);
        // Walks right 150 ms on platform 4, then the next 3 reaches platform 3.
        phone.hold(KEY_6, 150);
        phone.press(KEY_3);
        phone.waitFor("the moving platform", () -> getInt(game, "platformIndex") == 3);
        int ridden = x(game);
        // No key is held, yet x changes while platformIndex stays 3, so the platform carries Miki.
        pause(600);
        assertEquals(3, getInt(game, "platformIndex"));
        assertNotEquals(ridden, x(game));
    }

    @Test
    public void enemiesCostLivesUntilGameOverThenABetterScoreIsNamedAndKept() {
        Object game = phone.play();
        phone.holdUntil(KEY_6, "a coin", () -> getInt(game, "score") > 0);
        set(game, "lives", 2);
        // With lives at 2, the first hit leaves 1, one 200 ms vibration and a hit position; the
        // second ends in state 3.
        dropEnemyOn(game);
        phone.waitFor("the hit", () -> getInt(game, "lives") == 1);
        assertEquals(1, phone.count("vibra at 100 for 200 ms"));
        assertNotEquals(-1, ((short[]) get(game, "hitPos"))[0]);

        dropEnemyOn(game);
        phone.waitFor("game over", () -> getInt(game, "state") == 3);
        phone.waitFor("the name entry", () -> phone.current() instanceof Form);
        ((TextField) ((Form) phone.current()).get(0)).setString("miki");
        phone.choose("OK");
        phone.waitFor("the high scores", () -> phone.current().getClass() == Form.class
                && "High scores".equals(phone.current().getTitle()) && ((Form) phone.current()).size() > 0);
        String scores = ((javax.microedition.lcdui.StringItem) ((Form) phone.current()).get(0)).getText();
        // Lines read "rank. name - score/55", 55 being totalCoins; the default entries are "aaa -
        // 0".
        String best = "1. miki - " + getInt(game, "score") + "/55\n";
        assertTrue(scores, scores.startsWith(best + "2. aaa - 0/55"));

        phone.choose("Back");
        // The restart keeps the record stores, so the saved name still leads the table.
        phone.restart();
        phone.choose("High scores");
        phone.waitFor("the kept high scores", () -> phone.current() instanceof Form);
        assertTrue(((javax.microedition.lcdui.StringItem) ((Form) phone.current()).get(0)).getText().startsWith(best));
    }

    @Test
    public void doorLeadsToARoomAndBackAndItsKeyBecomesFloorInTheBossArea() {
        Object game = phone.play();
        // (7,14) is a door: 8 there starts the slide, state 11, then the first room, mode 1.
        place(game, 7, 14);
        phone.press(KEY_8);
        phone.waitFor("the slide", () -> getInt(game, "state") == 11);
        phone.waitFor("the first room", () -> getInt(game, "mode") == 1 && getInt(game, "state") == 0);
        // The room lies at least 27 rows of 14 pixels down, so cameraY is at least 378.
        assertTrue(getInt(game, "cameraY") >= 27 * 14);

        // One column left of the key at (15,33); walking right takes it, clears its tile and plays
        // the key tone.
        place(game, 14, 33);
        phone.hold(KEY_6, 150);
        phone.waitFor("the key", () -> getInt(game, "keysCollected") == 1);
        assertEquals(0, tile(game, 15, 33));
        assertEquals(1, phone.count(KEY_TONE));

        // (1,36) is the room's door back; Miki comes out at column 7, x = 98 pixels.
        place(game, 1, 36);
        phone.press(KEY_8);
        phone.waitFor("back in the main area", () -> getInt(game, "mode") == 0 && getInt(game, "state") == 0);
        assertEquals(7 * 14, x(game));

        set(game, "levelStage", 4);
        // levelStage 4 skips the lords; in the boss area the one key collected becomes floor tile
        // 23 at (7,24) and (8,24).
        enterBossArea(game);
        assertEquals(23, tile(game, 7, 24));
        assertEquals(23, tile(game, 8, 24));
        assertEquals(0, tile(game, 12, 20)); // one key, one bridge
    }

    @Test
    public void secondLordThrowsUntilTheSwitchOpensTheGateToTheBossArea() {
        Object game = phone.play();
        set(game, "levelStage", 2);
        // levelStage 2 with Miki at (12,5) starts the second lord's scene, state 5, while platform
        // 1 is hidden and gate tile (20,13) is 8.
        place(game, 12, 5);
        phone.waitFor("the second lord's scene", () -> getInt(game, "state") == 5);
        phone.waitFor("a thrown enemy", () -> ((byte[]) get(game, "enemyState"))[0] != -1);
        assertFalse(shown(game, 1));
        assertEquals(8, tile(game, 20, 13));

        // Holding 6 for 1400 ms reaches the switch: (20,13) becomes 16, (21,14) becomes 19, and
        // platform 1 is shown.
        phone.hold(KEY_6, 1400);
        phone.waitFor("the open gate", () -> tile(game, 20, 13) == 16 && tile(game, 21, 14) == 19);
        phone.waitFor("the shown platform", () -> shown(game, 1) && getInt(game, "state") == 0);

        place(game, 20, 14);
        phone.press(KEY_8);
        phone.waitFor("the boss area", () -> getInt(game, "mode") == 2);
        // On entry timeLeft is above 60000; the countdown then takes it below 59000.
        int warning = getInt(game, "timeLeft");
        assertTrue(warning > 60000);
        phone.waitFor("the countdown", () -> getInt(game, "timeLeft") < 59000);
    }

    @Test
    public void bossKeysShowOneAtATimeAndTheLastPlaysTheEndingThenTheMenu() {
        Object game = phone.play();
        set(game, "levelStage", 4);
        set(game, "keysCollected", 2);
        enterBossArea(game);
        // With keysCollected at 2, the key at (10,21) is not shown on entry.
        assertEquals(0, tile(game, 10, 21));
        phone.waitFor("the countdown", () -> getInt(game, "timeLeft") < 60000);

        // Each boss key is tile 12. Placing Miki one column left and walking right takes it,
        // bossKeyIndex counts up, and the next key shows.
        int[][] keys = { { 3, 25 }, { 10, 21 }, { 15, 17 } };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(12, tile(game, keys[i][0], keys[i][1]));
            place(game, keys[i][0] - 1, keys[i][1]);
            phone.hold(KEY_6, 100);
            final int next = i + 1;
            phone.waitFor("key " + next, () -> getInt(game, "bossKeyIndex") == next);
        }
        // After the third key the ending runs as state 20 with mode -2, then the picture as state
        // 12.
        phone.waitFor("the ending scene", () -> getInt(game, "state") == 20 && getInt(game, "mode") == -2);
        phone.waitFor("the ending picture", () -> getInt(game, "state") == 12);
        phone.press(KEY_5);
        // stateTimer rounded down to thousands is 7000 after the first 5, so it lies between 7000
        // and 7999.
        assertEquals(7000, getInt(game, "stateTimer") / 1000 * 1000);
        phone.press(KEY_5);
        phone.waitFor("the title menu", () -> phone.showing("MenuScreen") || phone.current() instanceof Form);
    }

    @Test
    public void bossTimeRunningOutIsGameOver() {
        Object game = phone.play();
        set(game, "levelStage", 4);
        enterBossArea(game);
        set(game, "timeLeft", 50);
        // timeLeft at 50 runs out at once: state 3, with timeLeft left at 0, not below.
        phone.waitFor("game over", () -> getInt(game, "state") == 3);
        assertEquals(0, getInt(game, "timeLeft"));
        phone.waitFor("the title menu", () -> phone.showing("MenuScreen"));
    }

    @Test
    public void everyCoinUnlocksTheBonusAndGameDataKeepsIt() {
        Object game = phone.play();
        set(game, "score", getInt(game, "totalCoins") - 1);
        // Score is one short of totalCoins, so the next coin is the last; it sets saveData[0] to
        // 1, starts the unlock label and plays the 6-byte tone.
        phone.holdUntil(KEY_6, "the last coin", () -> ((byte[]) get(game, "saveData"))[0] == 1);
        assertTrue(getInt(game, "unlockLabelTimer") > 0);
        assertEquals(1, phone.count("tone of 6 bytes played"));

        phone.restart();
        // saveData comes back after a restart, which keeps only the record stores.
        assertEquals(1, ((byte[]) get(phone.game(), "saveData"))[0]);
    }

    @Test
    public void coinAndDoorRightOfAPlatformAreCountedAndListed() throws Exception {
        Object game = phone.game(), map = get(game, "levelMap");
        // platform, coin, platform, door
        call(map, map.getClass(), "loadAt", RulesTest.mapStream(4, 1, 0x0D060D0F), 0);
        // buildPlatforms counts the coin in totalCoins and lists each item as three shorts:
        // column, row and -1. Here that is the coin at (1,0) and the door at (3,0).
        call(game, game.getClass(), "buildPlatforms", new byte[2]);
        assertEquals(1, getInt(game, "totalCoins"));
        assertArrayEquals(new short[] { 1, 0, -1, 3, 0, -1 }, (short[]) get(game, "items"));
    }
}
