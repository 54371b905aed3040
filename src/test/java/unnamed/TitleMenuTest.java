/*
 * Checks the title screen through Phone: its tone, lights and picture, the text forms behind Help,
 * About and High scores, and the sound and vibration switches kept over restarts. It also checks a
 * clean exit and that pausing and resuming leaves one game loop. Switch states are read from the
 * labels the commands carry, and from static fields read through the game's class loader.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

public class TitleMenuTest {
    /**
     * The title tone as it is logged; tests count it to tell whether and how often it played.
     */
    private static final String TITLE_TONE = "Sound: tone of 15 bytes played";

    private final Phone phone = Phone.start();

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Returns the form's title, a '|' and the joined text of its items, each taken as a
     * StringItem. Back must return to the very same Displayable shown before.
     */
    private String open(String command) {
        Displayable title = phone.current();
        phone.choose(command);
        phone.waitFor(command, () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        StringBuilder text = new StringBuilder(form.getTitle()).append('|');
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        phone.choose("Back");
        phone.waitFor("back from " + command, () -> phone.current() == title);
        return text.toString();
    }

    private Object gameClass(String name, String field) throws Exception {
        // Loaded through the MIDlet's class loader, whose copy of the class holds the live static
        // value; a null object reads a static field.
        return Phone.get(null, phone.midlet().getClass().getClassLoader().loadClass("unnamed." + name), field);
    }

    @Test
    public void titleScreenShowsPictureToneAndLights() {
        phone.waitFor("the title tone", () -> phone.count(TITLE_TONE) == 1);
        // The wait gives a repeat time to happen, so a count still at 1 means the tone played
        // once.
        Phone.pause(300);
        assertEquals(1, phone.count(TITLE_TONE));
        assertEquals(1, phone.count("DeviceControl: lights 0 at level 100"));
        assertEquals(176, ((javax.microedition.lcdui.Image) Phone.get(phone.current(), "titleImage")).getWidth());
    }

    @Test
    public void helpAboutAndHighScoresShowTheirTextsAndGoBack() {
        String help = open("Help");
        assertTrue(help, help.startsWith("Help|") && help.contains("8 or down enters a door"));
        String about = open("About");
        assertTrue(about, about.startsWith("About|Miki's World 1: The Lost Tiara v1.1.2"));
        String scores = open("High scores");
        assertTrue(scores, scores.startsWith("High scores|1. aaa - 0/"));
        // Ten ranked lines, the last numbered 10.
        assertEquals(10, scores.split("\n").length);
        assertTrue(scores, scores.contains("10. aaa - 0/"));
        // the form is emptied on Back, so it shows the scores alone next time
        assertEquals(scores, open("High scores"));
    }

    @Test
    public void soundSwitchFlipsSilencesAndIsKeptAfterRestart() {
        phone.waitFor("the title tone", () -> phone.count(TITLE_TONE) == 1);
        // The command is labelled with the current setting: choosing "Sound on" turns sound off,
        // stops the title tone and relabels it "Sound off".
        phone.choose("Sound on");
        assertTrue(phone.labels().contains("Sound off"));
        assertFalse(phone.labels().contains("Sound on"));
        assertEquals(1, phone.count("Sound: tone of 15 bytes stopped"));

        phone.restart();
        // After a restart with sound off, 500 ms pass and the title tone count stays at 1.
        Phone.pause(500);
        assertTrue(phone.labels().contains("Sound off"));
        assertEquals("no title tone while the sound is off", 1, phone.count(TITLE_TONE));

        phone.choose("Sound off");
        phone.restart();
        // Switching back on and restarting plays the tone again, bringing the count to 2.
        phone.waitFor("the title tone again", () -> phone.count(TITLE_TONE) == 2);
        assertTrue(phone.labels().contains("Sound on"));
    }

    @Test
    public void vibrationSwitchFlipsSilencesAndIsKeptAfterRestart() throws Exception {
        // Labelled the same way: choosing "Vibration on" sets Haptics.vibrationEnabled to false,
        // and that survives a restart.
        phone.choose("Vibration on");
        assertTrue(phone.labels().contains("Vibration off"));
        assertEquals(Boolean.FALSE, gameClass("Haptics", "vibrationEnabled"));

        phone.restart();
        assertTrue(phone.labels().contains("Vibration off"));
        assertEquals(Boolean.FALSE, gameClass("Haptics", "vibrationEnabled"));

        phone.choose("Vibration off");
        assertTrue(phone.labels().contains("Vibration on"));
        assertEquals(Boolean.TRUE, gameClass("Haptics", "vibrationEnabled"));
    }

    @Test
    public void exitEndsTheMidletCleanly() {
        phone.exit();
        assertFalse(phone.midlet().getClass().getName().startsWith("unnamed."));
        // No line logged during the exit mentions an exception.
        assertEquals(0, phone.count("Exception"));
    }

    @Test
    public void newGameOpensTheGameScreen() {
        phone.choose("New game");
        phone.waitFor("the game screen", () -> phone.showing("GameScreen"));
        assertEquals(Boolean.TRUE, Phone.get(phone.game(), "running"));
    }

    private static long gameLoops() {
        // Counts live threads with GameMIDlet.run on their stack, which is where the game loop
        // runs.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("unnamed.GameMIDlet") && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void pauseAndResumeKeepOneGameLoop() throws Exception {
        // Waiting for the tone makes sure the loop is already running before the baseline count.
        phone.waitFor("the title tone of the running game loop", () -> phone.count(TITLE_TONE) == 1);
        long loops = gameLoops();
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet());
        access.pauseApp();
        // pauseApp, then startApp, as the phone calls them around an interruption; the loop count
        // afterwards must equal the count before.
        access.startApp();
        Phone.pause(200);
        assertEquals(loops, gameLoops());
    }
}
