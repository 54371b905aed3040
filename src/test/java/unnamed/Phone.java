/*
 * Drives the emulated phone from the test thread. start() makes a new Phone the only logger
 * appender, launches the headless emulator and waits for the title screen. Keys and commands go
 * through the current MIDlet's DisplayAccess, with short sleeps so the game's own thread sees each
 * change. waitFor polls a condition until it holds or 20 seconds pass. get, set and call reach
 * private members up the class chain by reflection, and tile reads the level map that way.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs GameMIDlet in MicroEmulator's headless phone and plays it through the phone:
 * keys, soft-key commands, and the lines the stand-ins print. MicroEmulator loads the
 * game with a class loader of its own, so the game's objects are read by reflection.
 * Each start() is a new emulator with empty record stores; restart() keeps them.
 */
class Phone implements LoggerAppender {
    /**
     * The phone's digit key codes are the characters '1' to '9', 49 to 57.
     */
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53,
            KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;

    /**
     * Every message the emulator logs, in arrival order, guarded by this object's monitor.
     */
    private final List<String> lines = new ArrayList<String>();

    static Phone start() {
        Phone phone = new Phone();
        // Dropping earlier appenders means only this phone collects lines, so counts start from
        // zero.
        Logger.removeAllAppenders();
        Logger.addAppender(phone);
        Headless.main(new String[] { "unnamed.GameMIDlet" });
        phone.waitFor("the title screen", () -> phone.showing("MenuScreen"));
        return phone;
    }

    /** Leaves the game with Exit, then starts it again on the same record stores. */
    void restart() {
        exit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the restarted title screen", () -> showing("MenuScreen"));
    }

    void exit() {
        MIDlet old = midlet();
        choose("Exit");
        // Exit is complete once the current MIDlet is no longer the one shown before.
        waitFor("the game to end", () -> midlet() != old);
    }

    /** Ends a MIDlet that is still running, as the phone does when it closes the application. */
    void close() throws Exception {
        // After exit the current MIDlet is no longer a game class, so destroyApp runs only for a
        // game still open.
        if (midlet().getClass().getName().startsWith("unnamed.")) {
            MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
        }
    }

    public synchronized void append(LoggingEvent event) {
        lines.add(event.getMessage());
    }

    /**
     * Matches on contained text, so "tone of 15 bytes played" also counts a line prefixed with
     * "Sound: "; null messages are skipped.
     */
    synchronized int count(String part) {
        int n = 0;
        for (String line : lines) {
            if (line != null && line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    Displayable current() {
        DisplayAccess display = display();
        // Null while the MIDlet has no display.
        return display == null ? null : display.getCurrent();
    }

    boolean showing(String className) {
        Displayable d = current();
        // Compared by simple name, because the game's classes come from the emulator's class
        // loader and can't be named directly here.
        return d != null && d.getClass().getSimpleName().equals(className);
    }

    Object game() {
        return get(midlet(), "gameScreen");
    }

    /** New game, then 5 skips the intro. */
    Object play() {
        choose("New game");
        waitFor("the game screen", () -> showing("GameScreen"));
        Object game = game();
        // State 20 is the intro; 5 skips it, and state 0 is the level.
        waitFor("the intro", () -> getInt(game, "state") == 20);
        press(KEY_5);
        waitFor("the level", () -> getInt(game, "state") == 0);
        return game;
    }

    /** Puts Miki with her left edge on a column and her feet inside a row of the level. */
    static void place(Object game, int column, int row) {
        set(game, "playerX", column * 14 * 16);
        set(game, "playerY", (row * 14 + 10) * 16);
        // Lets the game loop take up the position set above, in 1/16 pixels: column 7, row 14 give
        // x = 1568 and y = (196 + 10) * 16 = 3296, 10 pixels into the row.
        pause(100);
    }

    static int tile(Object game, int column, int row) {
        Object map = get(game, "levelMap");
        byte[] tiles = (byte[]) call(map, map.getClass(), "getData");
        // Row-major: (4,14) on a map of C columns is byte 14 * C + 4.
        return tiles[row * (Integer) call(map, map.getClass(), "getColumns") + column];
    }

    void press(int key) {
        // 80 ms down, then 40 ms up, so the game loop sees both the press and the release before
        // the next key.
        display().keyPressed(key);
        pause(80);
        display().keyReleased(key);
        pause(40);
    }

    void hold(int key, int millis) {
        display().keyPressed(key);
        pause(millis);
        display().keyReleased(key);
    }

    void holdUntil(int key, String what, BooleanSupplier condition) {
        display().keyPressed(key);
        waitFor(what, condition);
        display().keyReleased(key);
    }

    /** Chooses the command with this label on the current screen, as its soft key or menu does. */
    void choose(String label) {
        Displayable d = current();
        // Only the first command with that label fires; the 150 ms pause lets the MIDlet act on
        // it. Without a match, the error lists the labels on screen.
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                pause(150);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + labels());
    }

    List<String> labels() {
        List<String> result = new ArrayList<String>();
        for (Command c : commands(current())) {
            result.add(c.getLabel());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Vector<Command> commands(Displayable d) {
        // Looked up from Displayable itself, so it works for any screen subclass.
        return (Vector<Command>) call(d, Displayable.class, "getCommands");
    }

    void waitFor(String what, BooleanSupplier condition) {
        // The deadline is checked only after the condition fails, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers and lambdas need not declare it.
            throw new RuntimeException(e);
        }
    }

    static Object get(Object o, String name) {
        // Starts the field search at the runtime class; get(null, c, name) reads a static field.
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class<?> c, String name) {
        try {
            return field(c, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object o, String name) {
        // Any Number, from byte to long, is narrowed to int.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks the superclasses so a private field declared in a parent is found;
        // NoSuchFieldException comes only when no class in the chain declares the name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, Class<?> c, String name, Object... args) {
        try {
            for (; c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    // Matches by name and argument count only, so the first such method
                    // getDeclaredMethods returns, walking up from c, is invoked; parameter types
                    // are not compared.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    }
                }
            }
        } catch (Exception e) {
            // Failures come out as RuntimeException, including exceptions from the invoked method,
            // which arrive wrapped in InvocationTargetException.
            throw new RuntimeException(e);
        }
        throw new RuntimeException("no method " + name);
    }
}
