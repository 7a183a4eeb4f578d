import java.util.concurrent.CountDownLatch;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host, in the tests' own JVM, and presses its keys as the keypad does. */
class Phone
{
	static Lovepet midlet;

	/** A new start on a new phone (the host keeps RMS in memory): waits until loading is done. */
	static GameState start() throws Exception
	{
		// The host runs one MIDlet at a time.
		if (midlet != null) midlet.destroyApp( true );
		Headless.main( new String[] { "--usesystemclassloader", "Lovepet" } );
		midlet = (Lovepet) MIDletBridge.getCurrentMIDlet();
		// Waits at most 200 × 25 ms = 5 s, and returns even if the start is not finished.
		for (int i = 0; (i < 200) && !midlet.canvas.started; i++) Thread.sleep( 25 );
		return midlet.canvas;
	}

	/** A new start with the intro dialogue paged to its end. */
	static GameState mainScreen() throws Exception
	{
		GameState canvas = start();
		while (canvas.text.ready) press( -5 );
		return canvas;
	}

	/** Hands the keys to the host's display, which queues them with the paints, and waits until they are taken. */
	static void press( int... keys ) throws Exception
	{
		for (int key : keys) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
		final CountDownLatch taken = new CountDownLatch( 1 );
		// callSerially runs after the queued key events, so the countdown means they have been
		// handled.
		midlet.display.callSerially( new Runnable() { public void run() { taken.countDown(); } } );
		taken.await();
	}
}
