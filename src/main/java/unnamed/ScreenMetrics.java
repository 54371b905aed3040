/*
 * Returns fixed display sizes and a maximum name length.
 */
package unnamed;

public class ScreenMetrics {

	public int getMaxNameLength() {
		return 8;
	}
	
	public int getScreenWidth() {
		return 176;
	}
	
	public int getScreenHeight() {
		return 144;
	}
	
}
