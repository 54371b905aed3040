/*
 * Returns fixed layout sizes and positions for a 176 by 144 screen. Every getter returns a
 * constant, and the class holds no state.
 */
package unnamed;

public class Metrics {
	public int getDigitWidth() {
		return 8;
	}

	public int getPlayerWidth() {
		return 14;
	}

	/**
	 * ScriptedSprite steps through the first lord frames by this width and then steps by
	 * getLordWidth for the narrower frames after them.
	 */
	public int getLordFrameOffset() {
		return 40;
	}

	public int getLordWidth() {
		return 31;
	}

	public int getTileWidth() {
		return 14;
	}

	public int getTileHeight() {
		return 14;
	}

	public int getVisibleColumns() {
		return 14;
	}

	public int getVisibleRows() {
		return 12;
	}

	public int getCounterX() {
		return 4;
	}

	public int getCounterY() {
		return 131;
	}

	public int getTimerX() {
		return 144;
	}

	public int getTimerY() {
		return 2;
	}

	public int getLivesX() {
		return 158;
	}

	public int getLivesY() {
		return 130;
	}

	public int getTimerDigitWidth() {
		return 16;
	}

	public int getGameOverX() {
		return 59;
	}

	public int getGameOverY() {
		return 57;
	}

	public int getScreenWidth() {
		return 176;
	}

	public int getScreenHeight() {
		return 144;
	}

	public int getPlayerPanelX() {
		return 5;
	}

	public int getPanelStep() {
		return 8;
	}

	public int getPieceWidth() {
		return 11;
	}

	public int getPieceHeight() {
		return 11;
	}

	public int getCellWidth() {
		return 25;
	}

	public int getCellHeight() {
		return 25;
	}

	public int getPanelWidth() {
		return 10;
	}

	public int getLordPanelX() {
		return 161;
	}
}
