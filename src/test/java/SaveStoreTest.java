/*
 * Drives SaveStore through GameState's keys on a new in-memory phone, covering default options,
 * slot save and load, new game, play-time and completion accounting, and the damaged-save alert.
 * Each test starts from Phone.mainScreen, sets canvas fields directly, presses keys, and reads the
 * fields back. The helpers saved and fill use reflection to turn the slot fields into one
 * comparable string and to give them distinct values.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveStoreTest
{
	// every field of GameState that a slot save writes
	static final String[] SAVED = { "completionTime", "gameTimer", "health", "dayCounters", "roomMap", "values", "flags",
			"energy", "roomStates", "playerStats", "worldFlags", "selectedA", "selectedB", "questFlags", "eventFlags",
			"enemyTable", "enemyFlags", "npcTable", "shopFlags", "bonusFlags", "keyFlags", "bonusSlot", "mapFlags",
			"spawnTable", "keyTrack", "unlockFlags", "attackData", "guardData", "motionData", "items", "playerNames" };

	/**
	 * Joins each name with Arrays.deepToString of its value, so one assertEquals compares every
	 * element of every field. Wrapping the value in an Object array lets deepToString print int
	 * fields, nested int arrays and the String array the same way.
	 */
	static String saved( GameState canvas ) throws Exception
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < SAVED.length; i++)
		{
			Object value = GameState.class.getDeclaredField( SAVED[i] ).get( canvas );
			s.append( SAVED[i] ).append( Arrays.deepToString( new Object[] { value } ) );
		}
		return s.toString();
	}

	/**
	 * Writes consecutive numbers from n into every int of a nested int array, depth first, and
	 * returns the next unused number. For example, an int[2][2] filled from 1000 becomes
	 * {{1000,1001},{1002,1003}}, and the call returns 1004.
	 */
	static int fill( Object table, int n )
	{
		if (table instanceof int[]) for (int i = 0; i < ((int[]) table).length; i++) ((int[]) table)[i] = n++;
		else for (Object row : (Object[]) table) n = fill( row , n );
		return n;
	}

	@Test
	public void optionsStartAsDefaultsAndAVolumeStepIsSaved() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		assertEquals( "3 1 1 0" , canvas.optionVolume + " " + canvas.optionSound + " " + canvas.optionSmallScreen + " " + canvas.optionVibrate );
		assertEquals( 3 , canvas.soundPlayer.volumeIndex );
		assertTrue( canvas.soundPlayer.soundEnabled );

		// Star steps the volume from 3 to 4 and saves it. Zeroing the field and then reloading
		// proves that the 4 came from the store.
		Phone.press( Canvas.KEY_STAR );
		canvas.optionVolume = 0;
		canvas.loadOptions();
		assertEquals( 4 , canvas.optionVolume );
		assertEquals( 4 , canvas.soundPlayer.volumeIndex );
	}

	@Test
	public void aSavedSlotLoadsBackAndAnEmptyOneLoadsNewGameValues() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		assertEquals( 0 , canvas.slotUsage[0] );
		// Distinct values from 1000 upward make any field that is written to or read from the
		// wrong place change the string.
		int n = 1000;
		for (int i = 0; i < SAVED.length - 2; i++)
		{
			Field f = GameState.class.getDeclaredField( SAVED[i] );
			if (f.getType() == int.class) f.setInt( canvas , n++ );
			else n = fill( f.get( canvas ) , n );
		}
		for (int[] row : canvas.items) row[6] = n++;
		canvas.playerNames[1] = "Mimi";
		String before = saved( canvas );

		Phone.press( Canvas.KEY_NUM0 );
		assertEquals( 1 , canvas.slotUsage[0] );

		// Slot 2 was never saved, so loading it gives new-game values, such as health 106 and a
		// stock of 5 in item row 79, and zeros elsewhere. These overwrite everything filled above.
		Phone.press( Canvas.KEY_NUM2 );
		assertEquals( 1 , canvas.currentSlot );
		assertEquals( 0 , canvas.slotUsage[1] );
		assertEquals( 106 , canvas.health );
		assertEquals( 5 , canvas.items[79][6] );
		assertEquals( 29 , canvas.keyTrack[0][18][1] );
		assertEquals( 0 , canvas.roomMap[0][0] );
		assertEquals( 0 , canvas.keyFlags[7] );

		// Loading slot 1 back must restore every saved field exactly as it was before key 0.
		Phone.press( Canvas.KEY_NUM1 );
		assertEquals( 0 , canvas.currentSlot );
		assertEquals( before , saved( canvas ) );
	}

	@Test
	public void newGameResetsTheSlotAndTheDayRecord() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		canvas.health = 5;
		canvas.items[79][6] = 0;
		canvas.completionTime = 9;
		canvas.dateStamps[0] = 0;
		// Key 9 resets both the slot and its day record. The year check shows that the day record
		// is restamped with today's two-digit year.
		Phone.press( Canvas.KEY_NUM9 );
		assertEquals( 106 , canvas.health );
		assertEquals( 5 , canvas.items[79][6] );
		assertEquals( 0 , canvas.completionTime );
		assertEquals( Calendar.getInstance().get( Calendar.YEAR ) % 100 , canvas.dateStamps[0] );
	}

	@Test
	public void playTimeCountsFromTheStartAndCompletionIsKeptOnce() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		// Moving the start 300000 ms back means about three 100-second ticks have passed. The save
		// adds the ticks since the start, so 10 becomes about 13, which is why the test allows at
		// most 14.
		canvas.startTime -= 300000;
		canvas.playTime = 10;
		Phone.press( Canvas.KEY_NUM0 );
		assertEquals( 10 + canvas.lastSlotSaveTick - canvas.startTime / 100000 , canvas.playTime );
		assertTrue( canvas.playTime <= 14 );
		assertEquals( 0 , canvas.completionTime );

		// With roomMap[0][0] at 68, the next save copies the play time into completionTime.
		canvas.roomMap[0][0] = 68;
		Phone.press( Canvas.KEY_NUM0 );
		int done = canvas.playTime;
		assertEquals( done , canvas.completionTime );
		// A later save with 5 more play time must leave the first completion time unchanged. The
		// reload from slot 1 then shows completionTime still at done and playTime at done + 5.
		canvas.playTime += 5;
		Phone.press( Canvas.KEY_NUM0 );

		canvas.completionTime = canvas.playTime = 0;
		Phone.press( Canvas.KEY_NUM1 );
		assertEquals( done , canvas.completionTime );
		assertEquals( done + 5 , canvas.playTime );
	}

	@Test
	public void aDamagedSaveRaisesTheAlertAndAnyKeyDismissesIt() throws Exception
	{
		GameState canvas = Phone.mainScreen();
		Phone.press( Canvas.KEY_NUM0 );
		RecordStore rs = RecordStore.openRecordStore( "/dd2_DB0.dat" , false );
		byte[] record = rs.getRecord( 1 );
		// Changing one byte of the saved record makes the next load of slot 0 report damage.
		record[10]++;
		rs.setRecord( 1 , record , 0 , record.length );
		rs.closeRecordStore();

		Phone.press( Canvas.KEY_NUM1 );
		assertTrue( canvas.alertOn );
		// While the alert is up, a key only dismisses it. So key 3 does not open the help, and
		// text stays the finished intro.
		Phone.press( Canvas.KEY_NUM3 );
		assertFalse( canvas.alertOn );
		assertFalse( canvas.text.ready );
	}
}
