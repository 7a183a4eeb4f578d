/**
 * Sets the shared GameState's loadState to 4, then on a max-priority thread sets loadState to 1
 * and loadFlags[0] to 1.
 */
public class LoadingThread extends Thread {
	
	private final GameState canvas;
	
	public LoadingThread(GameState c) {
		canvas = c;
		canvas.loadState = 4;
		
		// run on a separate thread
		Thread loadingThread = new Thread( this );
		loadingThread.setPriority( Thread.MAX_PRIORITY );
		loadingThread.start();
	}

	public void run() {
		canvas.loadState = 1;
		canvas.loadFlags[0] = 1;
	}
}
