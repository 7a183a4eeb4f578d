/*
 * Starts the game once through the headless host and checks that the canvas becomes the current
 * display and loading has finished; destroyApp(false) keeps the MIDlet current, while
 * destroyApp(true) ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LovepetTest
{
	@Test
	public void startShowsTheCanvasLoadsAndExitEnds() throws Exception
	{
		GameState canvas = Phone.start();
		Lovepet midlet = Phone.midlet;
		assertSame( canvas , midlet.display.getCurrent() );
		assertTrue( canvas.startTime > 0 );
		assertEquals( 1 , canvas.loadState );
		assertEquals( 1 , canvas.loadFlags[0] );

		midlet.destroyApp( false );
		assertSame( midlet , MIDletBridge.getCurrentMIDlet() );
		midlet.destroyApp( true );
		assertNotSame( midlet , MIDletBridge.getCurrentMIDlet() );
		// Clearing the field keeps the next Phone.start from calling destroyApp on this MIDlet,
		// which has already ended.
		Phone.midlet = null;
	}
}
