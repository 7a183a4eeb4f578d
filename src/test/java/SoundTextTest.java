/*
 * Checks SoundPlayer and ScrollText as the canvas uses them: intro music and volume steps, the
 * intro dialogue's speaker switching, help paging and closing, word wrap and page breaks, and the
 * choice between MIDI and WAV. The tests press keys through Phone and read a text's pages,
 * pageRanges and flags directly, waiting where the repaint loop moves the text forward.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTextTest
{
	// until the repaint loop has shown the whole page
	static void waitForPageEnd( ScrollText text ) throws Exception
	{
		int last = text.pages.length - 1;
		// Polls every 25 ms for at most 200 rounds, about five seconds. It returns either way, so
		// a timeout shows up in the assertions that follow.
		for (int i = 0; (i < 200) && !(text.atPageEnd && (text.pageRanges[last][1] > text.pageRanges[last][2])); i++) Thread.sleep( 25 );
	}

	@Test
	public void introMusicPlaysAtTheOptionVolumeAndVolumeZeroStopsIt() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		Player first = canvas.soundPlayer.player;
		assertEquals( Player.STARTED , first.getState() );
		assertEquals( 3 , canvas.soundPlayer.volumeIndex );

		// A volume step starts the music again with a new Player rather than keeping the old one.
		Phone.press( Canvas.KEY_STAR );
		assertEquals( 4 , canvas.soundPlayer.volumeIndex );
		assertEquals( Player.STARTED , canvas.soundPlayer.player.getState() );
		assertNotSame( first , canvas.soundPlayer.player );
		canvas.soundPlayer.soundEnabled = false;
		canvas.soundPlayer.play( "intro" , true );
		assertNull( canvas.soundPlayer.player );
		assertEquals( 20 , canvas.soundPlayer.volumeLevels[1] );

		// The step wraps from 4 to 0 (modulo 5). playMusic turns sound back on from optionSound,
		// yet volume 0 still leaves no player.
		Phone.press( Canvas.KEY_STAR );
		assertEquals( 0 , canvas.soundPlayer.volumeIndex );
		assertNull( canvas.soundPlayer.player );
	}

	@Test
	public void introDialogueTakesTheSpeakerFromItsHeadersThenTheMainScreenShows() throws Exception
	{
		// Phone.start rather than mainScreen, so the intro dialogue is still showing.
		GameState canvas = Phone.start();
		ScrollText intro = canvas.text;
		assertTrue( intro.ready && intro.showNames );
		assertEquals( 0 , intro.nameIndex );
		// Key 5 shows the rest of the current page at once, which the last line's range check
		// confirms.
		Phone.press( Canvas.KEY_NUM5 );
		assertTrue( intro.pageRanges[intro.pages.length - 1][1] > intro.pageRanges[intro.pages.length - 1][2] );
		// Raw key -4 moves to the next page, whose /B0 header switches nameIndex to 1. The
		// dialogue words follow the page's first three chars.
		Phone.press( -4 );
		assertEquals( 1 , intro.nameIndex );
		assertEquals( "Hello, little one." , new String( intro.pages[0] , 3 , 18 ) );
		// Four more presses page past the end and close the dialogue.
		Phone.press( -5 , -5 , -5 , -5 );
		assertFalse( intro.ready );

		// With the dialogue closed, key 3 reaches the main-screen switch and opens a new help
		// text.
		Phone.press( Canvas.KEY_NUM3 );
		assertNotSame( intro , canvas.text );
	}

	@Test
	public void helpTextGoesForwardBackAndCloses() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		Phone.press( Canvas.KEY_NUM3 );
		ScrollText help = canvas.text;
		assertTrue( help.ready && !help.showNames );
		waitForPageEnd( help );
		// Each key waits for the page end first. Then -5 moves to the second help page, and key 4
		// goes back to the first.
		Phone.press( -5 );
		assertTrue( new String( help.pages[0] ).startsWith( "9 starts" ) );
		waitForPageEnd( help );
		Phone.press( Canvas.KEY_NUM4 );
		assertTrue( new String( help.pages[0] ).startsWith( "Keys:" ) );
		// # closes the help, so key 2 afterwards reaches the main screen and selects slot 2.
		Phone.press( Canvas.KEY_POUND );
		assertFalse( help.ready );
		Phone.press( Canvas.KEY_NUM2 );
		assertEquals( 1 , canvas.currentSlot );

		// the text stops after 55 pages
		help = new ScrollText( GameState.HELP , 8 , 40 , 100 , 3 , canvas.font , false , canvas.playerNames );
		// Calls advance directly, without the repaint loop. The 200 calls only bound the loop.
		for (int i = 0; (i < 200) && help.ready; i++) help.advance();
		assertFalse( help.ready );
	}

	@Test
	public void textWrapsInsideItsWidthAndBreaksPagesAtTheSeparatorAndTheLineCount() throws Exception
	{
		GameState canvas = Phone.start();
		// With width 60 and two lines per page, the long first part spans several pages, and each
		// line must measure under 60 pixels.
		ScrollText text = new ScrollText( "one two three four five six seven eight nine ten@short@end" , 0 , 0 , 60 , 2 , canvas.font , true , canvas.playerNames );
		assertEquals( 2 , text.pages.length );
		for (int i = 0; i < 2; i++) assertTrue( canvas.font.charsWidth( text.pages[i] , 0 , text.pages[i].length ) < 60 );
		String shown = new String( text.pages[0] ) + new String( text.pages[1] );
		text.advance();
		text.advance();
		assertEquals( 2 , text.pages.length );
		shown += new String( text.pages[0] ) + new String( text.pages[1] );
		// The lines shown across the pages must form a prefix of the first part, with words kept
		// in order.
		assertTrue( "one two three four five six seven eight nine ten".startsWith( shown ) );
		while (!"short".equals( new String( text.pages[0] ) ))
		{
			text.advance();
			text.advance();
		}
		// "short" comes after the first separator and fits on a single line.
		assertEquals( 1 , text.pages.length );
		text.advance();
		text.advance();
		assertEquals( "end" , new String( text.pages[0] ) );
		// a separator at the end
		assertEquals( "end" , new String( new ScrollText( "end@" , 0 , 0 , 60 , 2 , canvas.font , true , canvas.playerNames ).pages[0] ) );
	}

	@Test
	public void namesInTheListPlayAsMidiAndOthersAsWav() throws Exception
	{
		Phone.start();
		SoundPlayer sound = new SoundPlayer();
		sound.volumeIndex = 2;
		// Names in SoundPlayer's list play as MIDI, here "intro", while "chime" falls back to WAV.
		sound.play( "intro" , false );
		assertTrue( sound.isMidi );
		assertNotNull( sound.player );
		sound.play( "chime" , false );
		assertFalse( sound.isMidi );
		sound.stop();
	}
}
