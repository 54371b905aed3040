/*
 * Runs a fixed-rate game canvas. Each run() call is one frame: it measures wall time since the
 * previous frame, folds that time into a five-slot moving average, passes the smoothed step and
 * the clamped running total to update(), repaints while this canvas is on screen, then sleeps out
 * the rest of the 20 ms target. The paint, key, update and enter/leave hooks are empty here and do
 * nothing unless overridden. Sound and vibration flags persist in record 1 of the "AppData" record
 * store and are mirrored into static menu commands shared by every instance. setMidlet must
 * precede setupCommands, which must precede saveSettings and refreshCommands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import javay.microedition.lcdui.encode;

public class GameLoopCanvas extends encode implements Runnable, CommandListener {

	/**
	 * Starts true, so run() skips frames until start() or resume() clears it.
	 */
	private boolean paused = true;
	/**
	 * Allocated only when the platform does not double-buffer; pai_m then paints into it and
	 * copies it to the screen with one drawImage.
	 */
	private Image backBuffer;

	protected GameMIDlet midlet;

	boolean started = false;

	/**
	 * Each slot adds up the deltas of the advanceTime calls since it was last zeroed. Slots are
	 * zeroed in rotation, so the slot that is read holds the last five frames.
	 */
	private int[] frameTimes = new int[5];
	/**
	 * Smoothed per-frame step in ms, handed to update().
	 */
	private int frameTime = 20;
	private int frameIndex;
	private int targetFrameTime;
	/**
	 * Upper bound on one frame's delta, so a long stall, such as the gap after a pause, advances
	 * the game by at most 500 ms.
	 */
	private int maxFrameStep = 500;
	/**
	 * Running sum of clamped deltas, passed to update() as elapsed time.
	 */
	private int totalElapsed;

	static Command newGameCommand;
	static Command continueCommand;
	static Command helpCommand;
	static Command aboutCommand;
	static Command exitCommand;
	static Command backCommand;
	static Command soundOnCommand;
	static Command soundOffCommand;
	static Command vibrateOnCommand;
	static Command vibrateOffCommand;

	static Command highScoresCommand;
	static Command okCommand;
	/**
	 * Persisted flags where 1 means on: index 1 is sound and index 2 is vibration. Index 0 is
	 * stored but not read in this class.
	 */
	static byte[] settings = { 1, 1, 1 };
	/**
	 * Records which sound command variant is on the menu, so refreshCommands knows which one to
	 * remove.
	 */
	byte soundState;
	byte vibrateState;
	static boolean continueEnabled = false;
	private long lastTime;

	public GameLoopCanvas() {
		this.targetFrameTime = 20;
		if (!isDoubleBuffered()) {
			this.backBuffer = Image.createImage(getWidth(), getHeight());
		}
	}

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void setupCommands(Object object) throws Exception {
		// The commands are static and built once; later calls only add the existing commands.
		if (newGameCommand == null) {
			try {
				RecordStore store = RecordStore.openRecordStore("AppData", true);
				// A new store gets the defaults written as record 1. Otherwise record 1 replaces
				// the array, and saveSettings later overwrites that same record.
				if (store.getNumRecords() == 0) {
					store.addRecord(GameLoopCanvas.settings, 0, GameLoopCanvas.settings.length);
				} else {
					GameLoopCanvas.settings = store.getRecord(1);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Haptics.setVibrationEnabled(settings[2] == 1);
			vibrateState = settings[2];

			SoundManager.setSoundEnabled(settings[1] == 1);
			soundState = settings[1];
			okCommand = new Command(this.midlet.getString(4), Command.OK, 1);
			backCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
			newGameCommand = new Command(this.midlet.getString(10), Command.SCREEN, 2);
			continueCommand = new Command(this.midlet.getString(0), Command.SCREEN, 1);
			helpCommand = new Command(this.midlet.getString(1), Command.SCREEN, 3);
			highScoresCommand = new Command(this.midlet.getString(2), Command.SCREEN, 4);
			// The on and off variants differ only in the second joined string; setup adds exactly
			// one command of each pair.
			soundOnCommand = new Command(this.midlet.getString(14) + this.midlet.getString(12), Command.SCREEN, 5);
			soundOffCommand = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 5);
			vibrateOnCommand = new Command(this.midlet.getString(15) + this.midlet.getString(12), Command.SCREEN, 6);
			vibrateOffCommand = new Command(this.midlet.getString(15) + this.midlet.getString(13), Command.SCREEN, 6);
			aboutCommand = new Command(this.midlet.getString(11), Command.SCREEN, 7);
			exitCommand = new Command(this.midlet.getString(3), Command.EXIT, 8);
		}
		addCommand(newGameCommand);
		addCommand(helpCommand);
		addCommand(highScoresCommand);
		if (settings[1] == 1) {
			addCommand(soundOnCommand);
		} else {
			addCommand(soundOffCommand);
		}
		soundState = settings[1];

		if (settings[2] == 1) {
			addCommand(vibrateOnCommand);
		} else {
			addCommand(vibrateOffCommand);
		}
		vibrateState = settings[2];
		if (aboutCommand != null) {
			addCommand(aboutCommand);
		}
		addCommand(exitCommand);
	}

	public void paintContent(Graphics g) {
	}

	public void onKeyPressed(int keyCode, int action) {
	}

	public void onKeyReleased(int keyCode, int action) {
	}

	public void onKeyRepeated(int keyCode, int action) {
	}

	/**
	 * Resets timing and stamps lastTime, so the first frame's delta is measured from now rather
	 * than from an older time.
	 */
	public void start() {
		refreshCommands();
		started = true;
		paused = false;
		resetTiming();
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Seeds the slots with multiples of the target: slot j receives 5 - j additions, so with a
	 * target of 20 they become 100, 80, 60, 40, 20. Early averages then act as if earlier frames
	 * had run at the target rate.
	 */
	private void resetTiming() {
		totalElapsed = 0;
		frameIndex = 0;
		this.frameTimes = new int[this.frameTimes.length];
		for (int i = this.frameTimes.length - 1; i >= 0; i--) {
			for (int j = i; j >= 0; j--) {
				this.frameTimes[j] += this.targetFrameTime;
			}
		}
		this.frameTime = this.targetFrameTime;
	}

	/**
	 * Adds the clamped delta to every slot, then reads the slot at frameIndex, which was zeroed
	 * five calls earlier. It divides that slot by the slot count, zeroes it and moves on. After
	 * warm-up, deltas of 10, 20, 30, 40 and 50 leave 150 in the slot that is read, which gives 30.
	 */
	private void advanceTime(int deltaMs) {
		if (deltaMs > this.maxFrameStep) {
			deltaMs = this.maxFrameStep;
		}
		this.totalElapsed += deltaMs;
		for (int i = 0; i < this.frameTimes.length; i++) {
			this.frameTimes[i] += deltaMs;
		}
		int smoothed = this.frameTimes[this.frameIndex] / this.frameTimes.length;
		this.frameTimes[this.frameIndex] = 0;
		this.frameIndex = (++this.frameIndex % this.frameTimes.length);
		this.frameTime = smoothed;
	}

	public void pause() {
		if (!this.paused) {
			this.paused = true;
		}

	}

	/**
	 * Re-stamps lastTime so the time spent paused is not counted as one frame.
	 */
	public void resume() {
		if (this.paused) {
			this.paused = false;
			refreshCommands();
			this.lastTime = System.currentTimeMillis();
		}
	}

	public void stop() {
		this.started = false;
		this.paused = false;
	}

	public void onDestroy() {
	}

	/**
	 * Opens the store without creating it, so it relies on setupCommands having created the store
	 * and record 1. Failures are only printed.
	 */
	public void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("AppData", false);
			store.setRecord(1, settings, 0, settings.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void update(int deltaMs, int elapsedMs) {
	}

	public boolean isPaused() {
		return this.paused;
	}

	public boolean isDone() {
		return true;
	}

	/**
	 * Before start() or after stop(), the canvas is only cleared to white.
	 */
	public void pai_m(Graphics g) {
		if (this.started) {
			if (this.backBuffer != null) {
				paintContent(this.backBuffer.getGraphics());
				g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				paintContent(g);
			}
		} else {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	protected void keyPressed(int keyCode) {
		onKeyPressed(keyCode, getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		onKeyReleased(keyCode, getGameAction(keyCode));
	}

	protected void keyRepeated(int keyCode) {
		onKeyRepeated(keyCode, getGameAction(keyCode));
	}

	public void hideNotify() {
		// Pauses only a running game that is really off screen.
		if ((this.started) && (!isPaused()) && (!isShown())) {
			pause();
		}
	}

	public void showNotify() {
		// Any started game that is paused resumes when shown again, whatever paused it.
		if ((this.started) && (isPaused())) {
			resume();
		}
	}

	/**
	 * Does one frame per call and does not loop itself. The sleep is the target minus the time
	 * this frame took: a 20 ms target with an 8 ms frame sleeps 12 ms, and a frame over budget
	 * does not sleep.
	 */
	public void run() {
		try {
			if (!isPaused()) {
				long now = System.currentTimeMillis();
				advanceTime((int) (now - this.lastTime));
				this.lastTime = now;
				update(this.frameTime, this.totalElapsed);
				// Skips drawing while another Displayable is current. serviceRepaints makes the
				// paint finish here, so painting time counts against the frame budget.
				if (Display.getDisplay(this.midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				}
				long wait = this.targetFrameTime - (System.currentTimeMillis() - now);
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps a toggle command only when its setting has changed since the command was last added,
	 * keeping exactly one variant of each pair on the menu.
	 */
	void refreshCommands() {
		if (soundState != settings[1]) {
			if (soundState == 1) {
				removeCommand(soundOnCommand);
			} else {
				removeCommand(soundOffCommand);
			}
			if (settings[1] == 1) {
				addCommand(soundOnCommand);
			} else {
				addCommand(soundOffCommand);
			}
			soundState = settings[1];
		}
		if (vibrateState != settings[2]) {
			if (vibrateState == 1) {
				removeCommand(vibrateOnCommand);
			} else {
				removeCommand(vibrateOffCommand);
			}
			if (settings[2] == 1) {
				addCommand(vibrateOnCommand);
			} else {
				addCommand(vibrateOffCommand);
			}
			vibrateState = settings[2];
		}
		// Continue is always removed and is added back only while continueEnabled is set.
		removeCommand(continueCommand);
		if (continueEnabled)
			addCommand(continueCommand);
	}

	public static void setContinueEnabled(boolean continueEnabled) {
		GameLoopCanvas.continueEnabled = continueEnabled;
	}

	public void onLeave() {
	}

	public void onEnter() {
	}

	public void commandAction(Command command, Displayable displayable) {
	}
}
