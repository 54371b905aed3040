/*
 * Gives a no-op tick hook and plain decimal score text; on hiding, it calls onLeave only if the
 * screen was started and unpaused just before super.hideNotify().
 */
package unnamed;

public class GameScreenBase extends GameLoopCanvas {
	public void onTick(int delay){
		
	}
	
	public String toText(int score){
		return score + "";
	}

	public void hideNotify(){
		boolean wasRunning = this.started && !isPaused();
		super.hideNotify();
		if (wasRunning) {
			onLeave();
		}
	}
}
