import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: holds the state that SaveStore saves and loads, starts loading, the music and
 * the texts, and repaints itself from its own thread.
 */
public class GameState extends Canvas implements Runnable
{
	//--------------------------------------------
	// start and loading
	long                 startTime;
	// 4 while LoadingThread runs, 1 once it is done
	int                  loadState;
	/**
	 * run() starts the game only once loadFlags[0] is 1 and loadState is 1.
	 */
	int[]                loadFlags = new int[1];
	// true once the options, slot 1, the music and the intro dialogue are set up after loading
	boolean              started;

	int                  screenWidth, screenHeight;
	Font                 font;

	SaveStore            saveStore;
	SoundPlayer          soundPlayer;
	// the dialogue or help text showing, if any
	ScrollText           text;

	//--------------------------------------------
	// options, in the order SaveStore stores them
	int                  optionVolume, optionSound, optionSmallScreen, optionVibrate;

	// current save slot (0 or 1) and which slots hold a save
	int                  currentSlot;
	/**
	 * Filled from SaveStore.getSlotUsage(); entries 0 and 1 are slots 1 and 2, and 1 means the
	 * slot holds a save.
	 */
	int[]                slotUsage = new int[4];

	//--------------------------------------------
	// day record; its layout in SaveStore needs 10 stamps and 2 counters
	int[]                dateStamps = new int[10];
	int[]                dayCounters = new int[2];
	int                  playTime, dayScore, completionTime;
	// 100-second ticks of the last slot save and the last day save
	long                 lastSlotSaveTick, lastDaySaveTick;
	// mode of the day record access that a slot save makes: SaveStore.MODE_SAVE
	int                  dayRecordMode = 0;
	int                  dayLoadState;

	//--------------------------------------------
	// slot data, sized so that all of it fits one save record
	int                  gameTimer, health, energy, selectedA, selectedB, bonusSlot, eventCounter;
	int[][]              roomMap = new int[4][4];
	int[]                values = new int[8];
	// indexes into flags
	final int            idxHead = 0, idxBody = 1, idxLegs = 2, idxArms = 3;
	int[]                flags = new int[4];
	int[][]              roomStates = new int[4][4];
	int[][]              playerStats = new int[2][7];
	int[]                worldFlags = new int[8];
	int[]                questFlags = new int[8];
	int[]                eventFlags = new int[8];
	int[][]              enemyTable = new int[4][4];
	int[]                enemyFlags = new int[8];
	int[][]              npcTable = new int[4][4];
	int[]                shopFlags = new int[8];
	int[]                bonusFlags = new int[8];
	int[]                keyFlags = new int[8];
	int[]                mapFlags = new int[8];
	int[][]              spawnTable = new int[4][4];
	int[][][]            keyTrack = new int[6][26][2];
	int[]                unlockFlags = new int[8];
	int[][]              attackData = new int[4][4];
	int[][]              guardData = new int[3][4];
	int[][]              motionData = new int[4][4];
	// item rows; column 6 is the stock count
	int[][]              items = new int[105][7];
	// speaker names of the dialogue; entry 1 is the player's name, saved with the slot
	String[]             playerNames = { "Lovepet", "Player" };

	//--------------------------------------------
	boolean              alertOn;
	int                  alertType, alertA, alertB, alertC;

	//--------------------------------------------
	// Texts: "@" ends a page, a leading "/A0" picks the speaker name A (= playerNames[0]).
	static final String  INTRO = "/A0Hello! I am your Lovepet, and I live in this phone.@"
			+ "/B0Hello, little one. What shall we do?@"
			+ "/A0Save me often, and come back to play every day!";
	static final String  HELP = "Keys: 1 and 2 pick a save slot and load it, 0 saves it.@"
			+ "9 starts a new game in the current slot. * steps the volume.@"
			+ "5 or fire shows the next page, 4 the one before, # closes the help.";

	//--------------------------------------------
	public GameState( Lovepet midlet )
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_SMALL );

		// SaveStore gets this canvas so it can read and write the fields below directly.
		saveStore = new SaveStore( "" , this );
		soundPlayer = new SoundPlayer();

		new LoadingThread( this );
		// The repaint thread starts last, once font, saveStore and soundPlayer are set, because
		// run() and paint() use them.
		new Thread( this ).start();
	}

	//--------------------------------------------
	// repaint loop; sets the game up once loading is done
	public void run()
	{
		while (true)
		{
			// Runs once. Options come first so the music starts with the stored volume. The slot
			// loads before the intro text so the text gets the saved player name. started is set
			// last, so paint() and keyPressed() keep to the loading state until all of it is in
			// place.
			if ((started == false) && (loadState == 1) && (loadFlags[0] == 1))
			{
				loadOptions();
				loadSlot( 0 );
				text = new ScrollText( INTRO , 8 , 40 , screenWidth - 16 , 3 , font , true , playerNames );
				started = true;
			}
			// serviceRepaints() blocks until paint() is done, so with the 50 ms sleep the screen
			// redraws at most about 20 times a second.
			repaint();
			serviceRepaints();
			try { Thread.sleep( 50 ); } catch (InterruptedException e) { }
		}
	}

	//--------------------------------------------
	// loads the options (defaults on a first start) and hands them to the sound player
	void loadOptions()
	{
		byte[] options = saveStore.handleOptions( saveStore.MODE_LOAD );
		optionVolume = options[0];
		optionSound = options[1];
		optionSmallScreen = options[2];
		optionVibrate = options[3];
		playMusic();
	}

	void playMusic()
	{
		soundPlayer.volumeIndex = optionVolume;
		// Only the value 1 turns sound on; any other value turns it off.
		soundPlayer.soundEnabled = (optionSound == 1);
		soundPlayer.play( "intro" , true );
	}

	// makes a slot current and loads it, then its day record
	void loadSlot( int slot )
	{
		// The slot record loads before its day record, and usage is read again so the main screen
		// shows whether the slot is saved.
		currentSlot = slot;
		saveStore.accessSaveSlot( saveStore.MODE_LOAD , slot );
		saveStore.accessDayRecord( saveStore.MODE_LOAD , slot );
		slotUsage = saveStore.getSlotUsage();
	}

	//--------------------------------------------
	public void setAlert( boolean on, int type, int a, int b, int c )
	{
		alertOn = on;
		alertType = type;
		alertA = a;
		alertB = b;
		alertC = c;
	}

	/**
	 * Zeroes in place, so anyone holding the same array sees the reset.
	 */
	public void resetTable( int[] table )
	{
		for (int i = 0; i < table.length; i++) table[i] = 0;
	}

	public void resetTable( int[][] table )
	{
		for (int i = 0; i < table.length; i++) resetTable( table[i] );
	}

	public void resetTable( int[][][] table )
	{
		for (int i = 0; i < table.length; i++) resetTable( table[i] );
	}

	//--------------------------------------------
	protected void keyPressed( int key )
	{
		// Keys go to one place only, in this order: the alert, then a ready text, then the main
		// screen. A key that dismisses the alert does nothing else.
		if (alertOn)
		{
			alertOn = false;
		}
		else if ((text != null) && text.ready)
		{
			text.handleKey( key );
		}
		else if (started)
		{
			switch (key)
			{
			case KEY_STAR:
				// Volume cycles 0 to 4, so 4 steps back to 0. It is saved at once, and the music
				// restarts at the new level.
				optionVolume = (optionVolume + 1) % 5;
				saveStore.handleOptions( saveStore.MODE_SAVE );
				playMusic();
				break;
			case KEY_NUM1:
			case KEY_NUM2:
				// KEY_NUM1 and KEY_NUM2 are consecutive codes, so this gives slot 0 or 1.
				loadSlot( key - KEY_NUM1 );
				break;
			case KEY_NUM0:
				saveStore.accessSaveSlot( saveStore.MODE_SAVE , currentSlot );
				slotUsage = saveStore.getSlotUsage();
				break;
			case KEY_NUM9:
				// The slot and its day record are reset together.
				saveStore.accessSaveSlot( saveStore.MODE_RESET , currentSlot );
				saveStore.accessDayRecord( saveStore.MODE_RESET , currentSlot );
				break;
			case KEY_NUM3:
				text = new ScrollText( HELP , 8 , 40 , screenWidth - 16 , 3 , font , false , playerNames );
				break;
			}
		}
	}

	//--------------------------------------------
	protected void paint( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0 , 0 , getWidth() , getHeight() );
		g.setFont( font );
		g.setColor( 0xFFFFFF );
		if (started == false)
		{
			g.drawString( "Loading..." , screenWidth / 2 , screenHeight / 2 , Graphics.TOP | Graphics.HCENTER );
		}
		else if ((text != null) && text.ready)
		{
			text.render( g );
		}
		else
		{
			int h = font.getHeight();
			String[] lines = {
					"Lovepet: " + playerNames[1],
					(currentSlot == 0 ? "> " : "  ") + "Slot 1: " + (slotUsage[0] == 1 ? "saved" : "empty"),
					(currentSlot == 1 ? "> " : "  ") + "Slot 2: " + (slotUsage[1] == 1 ? "saved" : "empty"),
					"First day " + stamp( 0 ),
					"Last day  " + stamp( 5 ),
					"Play time " + playTime + "  Done at " + completionTime,
					"Volume " + optionVolume + "  Sound " + optionSound,
					"1/2 load  0 save  9 new",
					"3 help  * volume"
			};
			for (int i = 0; i < lines.length; i++) g.drawString( lines[i] , 4 , 4 + i * h , Graphics.TOP | Graphics.LEFT );
		}
		// Drawn last so the alert covers whichever screen is under it.
		if (alertOn)
		{
			g.setColor( 0x995156 );
			g.fillRect( 8 , screenHeight / 2 - 20 , screenWidth - 16 , 40 );
			g.setColor( 0xFFFFFF );
			g.drawString( "Save data is damaged" , screenWidth / 2 , screenHeight / 2 - 16 , Graphics.TOP | Graphics.HCENTER );
			g.drawString( "Press any key" , screenWidth / 2 , screenHeight / 2 , Graphics.TOP | Graphics.HCENTER );
		}
	}

	// day stamp at i as year/month/day hour:minute (the month is stored zero-based)
	String stamp( int i )
	{
		// Reads i to i + 4, so i may be at most 5. A stored month of 0 prints as 1.
		return dateStamps[i] + "/" + (dateStamps[i + 1] + 1) + "/" + dateStamps[i + 2] + " " + dateStamps[i + 3] + ":" + dateStamps[i + 4];
	}
}
