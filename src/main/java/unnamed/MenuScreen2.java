package unnamed;

public class MenuScreen2 extends GameLoopCanvas {
	public void onTick(int delay){
		
	}
	
	public String toText(int index){
		return index + "";
	}

	public void hideNotify(){
		int wasRunning = (!this.started || isPaused()) ? 0 : 1;
		super.hideNotify();
		if (wasRunning != 0) {
		onLeave();
		}
	}
}
