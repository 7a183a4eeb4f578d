/*
 * Saves and loads game progress between a shared GameState and MIDP record stores: an options
 * store, a day store per slot and a save store per slot, each read from and written to record 1.
 * The handleOptions, accessDayRecord and accessSaveSlot methods pick a branch from a mode
 * argument. Loads copy decoded ints into GameState fields. Saves pack those fields into a byte
 * buffer with writeInt, writeIntArray, writeIntMatrix and writeIntCube, each of which stores
 * big-endian ints and returns the offset after them. Slot data goes through scrambleBlock on save
 * and unscrambleBlock on load, and a slot save then updates the day record, whose play-time count
 * depends on the tick stamped just before. Records hold no field tags, so read and write orders
 * must match field by field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public class SaveStore
{
	/**
	 * Mode values that handleOptions, accessDayRecord and accessSaveSlot compare against their
	 * mode argument to choose a save, load or reset branch.
	 */
	int MODE_SAVE = 0;
	int MODE_LOAD = 1;
	int MODE_RESET = 2;
	int MAX_SLOTS = 6;
	int SAVE_INTERVAL = 5000;
	int MAX_ITEMS = 40;
	int MIN_LEVEL = 5;
	int BASE_UNIT = 10;
	int MAX_TIMER = BASE_UNIT * 20;
	int HALF_VALUE = 50;
	int MAX_VALUE = 100;
  String FILE_EXTENSION = ".dat";
	final byte TAG_ZERO = 0;
	final byte TAG_ONE = 1;
	final byte TAG_TWO = 2;
	final byte TAG_THREE = 3;
	final byte TAG_FOUR = 4;
	/**
	 * Every store method assigns its own prefix before opening a store, so the value passed to the
	 * constructor is replaced on first use.
	 */
	String recordPrefix = "";
	/**
	 * Shared state that saves read from and that loads and resets write into; most methods
	 * dereference it directly.
	 */
	GameState state;
	
	SaveStore(String recordPrefix, GameState state)
	{
		this.state = state;
		this.recordPrefix = recordPrefix;
	}
	
	//handle slot management: 1 for each slot that holds a record, else 0
	public int[] getSlotUsage()
	{
		// Opens the slot stores /dd2_DB0.dat and /dd2_DB1.dat, which creates any that are missing,
		// and marks a slot 1 when its store holds at least one record; entries 2 and 3 of the
		// result stay 0.
		int slotIndex = 0;
    recordPrefix = "/dd2_DB";
    
		int[] slotValues = new int[4];
		
		try
		{
			for(slotIndex = 0; slotIndex < 2; slotIndex++)
			{
				RecordStore rs = RecordStore.openRecordStore(recordPrefix + slotIndex + FILE_EXTENSION, true);
				
				if (rs.getNumRecords() == 0 )
					slotValues[slotIndex] = 0;
				else
					slotValues[slotIndex] = 1;
				
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop, and the entries filled so far are returned with the rest
			// left 0.
			e.printStackTrace();
		}
		
		return(slotValues);
	}
	
	//handle options
	public byte[] handleOptions(int mode)
	{
    recordPrefix = "/option";
		// Option bytes in the order volume, sound, small screen, vibrate; the defaults, the save
		// and the load all use this order, and the array is returned to the caller.
		byte[] optionValues = new byte[4];
		
    try
		{
      // The store is created on first open, so on a device with no options yet the defaults branch
      // runs, whatever the mode is.
      RecordStore rs= RecordStore.openRecordStore(recordPrefix + FILE_EXTENSION, true);
			
			if (rs.getNumRecords() == 0 ) {
        //no stored options yet; write the defaults
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Defaults are stored and returned but not copied into state, even when the caller asked
        // for a load.
        optionValues[0]=3;
    		optionValues[1]=1;
        
        //narrow screens default to the small screen option
        if (state.screenWidth < 240) {
          // Example: a width of 176 gives 1 and a width of 240 gives 0.
          optionValues[2]=1;
        } else {
          optionValues[2]=0;
        }
        
        optionValues[3]=0;
        dos.write(optionValues, 0, optionValues.length);
        
        //add the record if none exists, else overwrite it
        if (rs.getNumRecords() == 0) {
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        } else {
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
      } else if (mode == MODE_SAVE) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
        
        // The byte cast keeps only the low eight bits, so only values from -128 to 127 come back
        // unchanged on load.
        optionValues[0]=(byte)(state.optionVolume);
        optionValues[1]=(byte)(state.optionSound);
        optionValues[2]=(byte)(state.optionSmallScreen);
        optionValues[3]=(byte)(state.optionVibrate);
        dos.write(optionValues, 0, optionValues.length);
        
        //add the record if none exists, else overwrite it
        if (rs.getNumRecords() == 0) {
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        } else {
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
      } else if (mode == MODE_LOAD) {
        // Record 1 is the ID MIDP gives the first record added to an empty store.
        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
        DataInputStream dis = new DataInputStream(bais);
        
        // A single read; if the record is shorter than four bytes, the remaining entries stay 0.
        dis.read(optionValues, 0, optionValues.length);
      
        int index = 0;
        
        state.optionVolume=optionValues[index];
        state.optionSound=optionValues[++index];
        state.optionSmallScreen=optionValues[++index];
        state.optionVibrate=optionValues[++index];
      }
      
      //close record out
      rs.closeRecordStore();
      rs = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
    }
		
		return(optionValues);
	}
	
	//handle day data
	public int[] accessDayRecord(int mode, int val)
	{
    recordPrefix = "/dd2_Day";
		// Filled only when an existing record is loaded: ten date stamps, both day counters, play
		// time and a fixed 0. In every other case, including a failure, all fourteen entries are
		// 0.
		int[] dayData = new int[14]; //data elements for ui display

    //open day data if it exists
    RecordStore rs = null;
    try
		{
			//open day record store
			rs= RecordStore.openRecordStore(recordPrefix + val + FILE_EXTENSION, true);
			
      //create date record object
      byte[] buffer = new byte[16 * 4];
      
      //decide behavior based on mode passed from GameState
      if (mode == 99) {
      
      } else if (MODE_LOAD == mode) {
        // Cleared first so a new record starts with no completion time; an existing record
        // restores the stored value below.
        state.completionTime = 0;
        
        //if no existing record then set up fresh date information
        if (rs.getNumRecords() == 0) {
          state.completionTime = 0;
          
          //setup date information in GameState
          Calendar date = Calendar.getInstance();
          // Indices 0-4 and 5-9 get the same current values: the last two digits of the year, the
          // zero-based month, the day of the month, the twelve-hour hour and the minute.
          state.dateStamps[0]=date.get(Calendar.YEAR) % 100;
          state.dateStamps[1]=date.get(Calendar.MONTH);
          state.dateStamps[2]=date.get(Calendar.DATE);
          state.dateStamps[3]=date.get(Calendar.HOUR);
          state.dateStamps[4]=date.get(Calendar.MINUTE);
          state.dateStamps[5]=date.get(Calendar.YEAR) % 100;
          state.dateStamps[6]=date.get(Calendar.MONTH);
          state.dateStamps[7]=date.get(Calendar.DATE);
          state.dateStamps[8]=date.get(Calendar.HOUR);
          state.dateStamps[9]=date.get(Calendar.MINUTE);
        } else {
          ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          
          dis.read(buffer, 0, buffer.length);
          
          int index = 0;
          
          for (int t = 0; t < 10; t++) {
            state.dateStamps[t]=readInt(buffer, index);
            index += 4;
          }
          
          //gather generic system stats
          for (int t = 0; t < 2; t++) {
            state.dayCounters[t]=readInt(buffer, index);
            index += 4;
          }
          
          state.playTime=readInt(buffer, index);
          index += 4;
          state.dayScore=readInt(buffer, index);
          index += 4;
          // Completion time is the last int read; the sixteenth slot is not read.
          state.completionTime=readInt(buffer, index);
          
          //build data returned to the caller
          for (int t = 0; t < 10; t++) {
            dayData[t] = state.dateStamps[t];
          }
          
          dayData[10] = state.dayCounters[0];
          dayData[11] = state.dayCounters[1];
          dayData[12] = state.playTime;
          // Day score is loaded into state but not returned, and entry 13 is always 0 here.
          dayData[13] = 0;
        }
      } else if (MODE_RESET == mode) {
        state.completionTime = 0;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        //write out int values
        int index = 0;
        // The record is built from the current stamps, counters, play time and score before the
        // stamps are refreshed below, so the stored record keeps the earlier stamps while state
        // gets the current time. Completion time is not written, so its slot holds 0.
        index = writeIntArray(index, state.dateStamps, buffer);
        index = writeIntArray(index, state.dayCounters, buffer);
        index = writeInt(index, state.playTime, buffer);
        index = writeInt(index, state.dayScore, buffer);
        
        //write data to output stream
        dos.write(buffer, 0, buffer.length);
        
        //setup date information in GameState
        Calendar date = Calendar.getInstance();
        state.dateStamps[0]=date.get(Calendar.YEAR) % 100;
        state.dateStamps[1]=date.get(Calendar.MONTH);
        state.dateStamps[2]=date.get(Calendar.DATE);
        state.dateStamps[3]=date.get(Calendar.HOUR);
        state.dateStamps[4]=date.get(Calendar.MINUTE);
        state.dateStamps[5]=date.get(Calendar.YEAR) % 100;
        state.dateStamps[6]=date.get(Calendar.MONTH);
        state.dateStamps[7]=date.get(Calendar.DATE);
        state.dateStamps[8]=date.get(Calendar.HOUR);
        state.dateStamps[9]=date.get(Calendar.MINUTE);
        
        //add the record if none exists, else overwrite it
        if (rs.getNumRecords() == 0) {
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        } else {
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
        
      } else if (MODE_SAVE == mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        //add the ticks elapsed since the last day save to the play time
        if (state.lastSlotSaveTick == 0) {
          // A tick is milliseconds divided by 100000, that is 100 seconds. A slot save stamps this
          // field before calling here; this branch covers a day save that had no slot save before
          // it.
          state.lastSlotSaveTick = (System.currentTimeMillis() / 100000);
        }
        // The first save of a session counts from the start.
        if (state.lastDaySaveTick == 0) {
          state.lastDaySaveTick = state.startTime / 100000;
        }
        
        // Example: startTime 1,000,000 gives tick 10, and a slot save at 1,650,000 ms gives tick
        // 16, so elapsed is 6 and play time grows by 6.
        int elapsed = (int)(state.lastSlotSaveTick - state.lastDaySaveTick);
        state.playTime += elapsed;
        // Completion time is captured once. The first save with roomMap[0][0] of at least 68
        // copies the running play time, and later saves keep that value because it is no longer 0.
        if ((state.roomMap[0][0] >= 68) && (state.completionTime == 0)) { state.completionTime = state.playTime; }
        
        //reset trigger values
        state.lastDaySaveTick = (System.currentTimeMillis() / 100000);
        
        // Keeps the stored play time at 1 or more even when the elapsed ticks summed to zero or
        // less.
        if (state.playTime <= 0) { state.playTime = 1; }
        
        //write out int values
        int index = 0;
        index = writeIntArray(index, state.dateStamps, buffer);
        index = writeIntArray(index, state.dayCounters, buffer);
        index = writeInt(index, state.playTime, buffer);
        index = writeInt(index, state.dayScore, buffer);
        index = writeInt(index, state.completionTime, buffer);
        
        //write data to output stream
        dos.write(buffer, 0, buffer.length);
        
        //add the record if none exists, else overwrite it
        if (rs.getNumRecords() == 0) {
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        } else {
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
      }
      
      //close record out
      rs.closeRecordStore();
      rs = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// closes the store that a failed read or write left open
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) { }
    }
    
		// Runs after the try, so a load state of 1 becomes 2 even when the store access failed.
		if (state.dayLoadState == 1) {
      state.dayLoadState = 2;
    }

    return(dayData);
	}
	
	//handle saved data
	public void accessSaveSlot(int mode, int val)
	{
    // Uses the same store names that getSlotUsage checks, so a slot saved here shows as used
    // there.
    recordPrefix = "/dd2_DB";

		//open save data if it exists
    
    RecordStore rs = null;
    try
		{
			//open save record store
			rs= RecordStore.openRecordStore(recordPrefix + val + FILE_EXTENSION, true);
			
      //create data record object
      byte[] buffer = new byte[16 * 16 * 18];
      
      // An empty store takes the first-play values from resetState instead of being decoded.
      if (MODE_LOAD == mode) {
        //if no existing record then start from initial values
        if (rs.getNumRecords() == 0) {
          //reset to init values
          resetState();
        } else {
          ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          
          // The verify flag 1 passed to unscrambleBlock raises an alert on a checksum mismatch,
          // but decoding continues with the restored bytes either way.
          dis.read(buffer, 0, buffer.length);

          //unscramble and verify game state data
          buffer = unscrambleBlock(buffer, 1);
          
          int index = 0;
          
          //skip the leading header value
          index += 4;
          state.completionTime=readInt(buffer, index);
          index += 4;
          state.gameTimer=readInt(buffer, index);
          index += 4;
          state.health=readInt(buffer, index);
          index += 4;
          // From here the field order mirrors the save branch exactly. Adding, removing or
          // resizing any field shifts every later offset and breaks the loading of existing
          // records.
          for (int t = 0; t < state.dayCounters.length; t++) {
            state.dayCounters[t]=readInt(buffer, index);
            index += 4;
          }
          
          //gather room map data
          for (int t = 0; t < state.roomMap.length; t++) {
            // Each row is read using the width of row 0, the same layout writeIntMatrix produces,
            // so the tables must be rectangular.
            for (int u = 0; u < state.roomMap[0].length; u++) {
              state.roomMap[t][u]=readInt(buffer, index);
              index += 4;
            }
          }
          
          for (int t = 0; t < state.values.length; t++) {
            state.values[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.flags.length; t++) {
            state.flags[t]=readInt(buffer, index);
            index += 4;
          }
          
          state.energy=readInt(buffer, index);
          index += 4;
          
          for (int t = 0; t < state.roomStates.length; t++) {
            for (int u = 0; u < state.roomStates[0].length; u++) {
              state.roomStates[t][u]=readInt(buffer, index);
              index += 4;
            }
          }
          
          for (int t = 0; t < state.playerStats.length; t++) {
            for (int u = 0; u < state.playerStats[0].length; u++) {
              state.playerStats[t][u]=readInt(buffer, index);
              index += 4;
            }
          }
          
          for (int t = 0; t < state.worldFlags.length; t++) {
            state.worldFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          //assign selected item from index position data
          state.selectedA = readInt(buffer, index);
          index += 4;
           
          state.selectedB = readInt(buffer, index);
          index += 4;
           
          for (int t = 0; t < state.questFlags.length; t++) {
            state.questFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.eventFlags.length; t++) {
            state.eventFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.enemyTable.length; t++) {
            for (int u = 0; u < state.enemyTable[0].length; u++) {
              state.enemyTable[t][u]=readInt(buffer, index);
              index += 4;
            }
          }
          
          for (int t = 0; t < state.enemyFlags.length; t++) {
            state.enemyFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.npcTable.length; t++) {
            for (int u = 0; u < state.npcTable[0].length; u++) {
              state.npcTable[t][u]=readInt(buffer, index);
              index += 4;
            }
          }
          
          for (int t = 0; t < state.shopFlags.length; t++) {
            state.shopFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.bonusFlags.length; t++) {
            state.bonusFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.keyFlags.length; t++) {
            state.keyFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          state.bonusSlot=readInt(buffer, index);
          index += 4;
          
          for (int t = 0; t < state.mapFlags.length; t++) {
            state.mapFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          for (int t = 0; t < state.spawnTable.length; t++) {
            for (int u = 0; u < state.spawnTable[0].length; u++) {
              state.spawnTable[t][u]=readInt(buffer, index);
              index += 4;
            }
          } 
          
          for (int t = 0; t < state.keyTrack.length; t++) {
            for (int u = 0; u < state.keyTrack[0].length; u++) {
              for (int w = 0; w < state.keyTrack[0][0].length; w++) {
                state.keyTrack[t][u][w]=readInt(buffer, index);
                index += 4;
              }
            }
          }
          
          for (int t = 0; t < state.unlockFlags.length; t++) {
            state.unlockFlags[t]=readInt(buffer, index);
            index += 4;
          }
          
          //attack data load
          for (int t = 0; t < state.attackData.length; t++) {
            for (int u = 0; u < state.attackData[0].length; u++) {
              state.attackData[t][u]=readInt(buffer, index);
              index += 4;
            }
          }

          for (int t = 0; t < state.guardData.length; t++) {
            for (int u = 0; u < state.guardData[0].length; u++) {
              state.guardData[t][u]=readInt(buffer, index);
              index += 4;
            }
          }

          for (int t = 0; t < state.motionData.length; t++) {
            for (int u = 0; u < state.motionData[0].length; u++) {
              state.motionData[t][u]=readInt(buffer, index);
              index += 4;
            }
          }

          //item stock data load
          for (int t = 0; t < state.items.length; t++) {
            // Only column 6 of each item row is stored; the other item columns keep their current
            // values on load.
            state.items[t][6]=readInt(buffer, index);
            index += 4;
          }
          
          // The name is stored as a byte-length prefix followed by raw bytes, decoded with the
          // platform default charset that getBytes used when saving.
          int nameSize = readInt(buffer, index);
          index += 4;
          
          //user header data load
          state.playerNames[1]=new String(buffer, index, nameSize);
          index += nameSize;

        }
      } else if (MODE_RESET == mode) {
        resetState();
      } else if (MODE_SAVE == mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        //compile item stock counts
        int itemStock[] = new int[state.items.length];
        // Copies column 6 of each item row into a flat array so writeIntArray can store it.
        for (int t = 0; t < itemStock.length; t++) { itemStock[t] = state.items[t][6]; }
        
        //write out int values
        int index = 0;
        
        // A leading header int; the load skips these four bytes without checking them.
        index = writeInt(index, 10, buffer);
        index = writeInt(index, state.completionTime, buffer);
        index = writeInt(index, state.gameTimer, buffer);
        index = writeInt(index, state.health, buffer);
        index = writeIntArray(index, state.dayCounters, buffer);
        index = writeIntMatrix(index, state.roomMap, buffer);
        index = writeIntArray(index, state.values, buffer);
        index = writeIntArray(index, state.flags, buffer);
        index = writeInt(index, state.energy, buffer);
        index = writeIntMatrix(index, state.roomStates, buffer);
        index = writeIntMatrix(index, state.playerStats, buffer);
        index = writeIntArray(index, state.worldFlags, buffer);
        index = writeInt(index, state.selectedA, buffer);
        index = writeInt(index, state.selectedB, buffer);
        index = writeIntArray(index, state.questFlags, buffer);
        index = writeIntArray(index, state.eventFlags, buffer);
        index = writeIntMatrix(index, state.enemyTable, buffer);
        index = writeIntArray(index, state.enemyFlags, buffer);
        index = writeIntMatrix(index, state.npcTable, buffer);
        index = writeIntArray(index, state.shopFlags, buffer);
        index = writeIntArray(index, state.bonusFlags, buffer);
        index = writeIntArray(index, state.keyFlags, buffer);
        index = writeInt(index, state.bonusSlot, buffer);
        index = writeIntArray(index, state.mapFlags, buffer);
        index = writeIntMatrix(index, state.spawnTable, buffer);
        index = writeIntCube(index, state.keyTrack, buffer);
        index = writeIntArray(index, state.unlockFlags, buffer);
        index = writeIntMatrix(index, state.attackData, buffer);
        index = writeIntMatrix(index, state.guardData, buffer);
        index = writeIntMatrix(index, state.motionData, buffer);
        index = writeIntArray(index, itemStock, buffer);
        
        //variable size data calls
        String playerName = state.playerNames[1];
        // Uses the byte length, not the character count, because a character can take more than
        // one byte in the default charset.
        int nameSize = playerName.getBytes().length;
        // putInt does not return an offset, so the index is moved forward by hand here and in the
        // byte loop below.
        putInt(nameSize, buffer, index); index += 4;
        
        byte[] nameBytes = playerName.getBytes();
        for (int t = 0; t < nameSize; t++) {
          buffer[index] = nameBytes[t];
          index++;
        }
        
        //scramble game state data and append checksums
        buffer = scrambleBlock(buffer);
        
        // Only the scrambled buffer is written, so each slot record is exactly 4608 bytes.
        dos.write(buffer, 0, buffer.length);
        
        //add the record if none exists, else overwrite it
        if (rs.getNumRecords() == 0) {
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        } else {
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
        
        //fire off state save calls
        state.lastSlotSaveTick = (System.currentTimeMillis() / 100000);
        // lastSlotSaveTick must be stamped before this call, because the day save adds the ticks
        // between lastDaySaveTick and that stamp to play time. The call uses state.dayRecordMode
        // and state.currentSlot, not this method's arguments.
        accessDayRecord(state.dayRecordMode, state.currentSlot);
      }
      
      //close record out
      rs.closeRecordStore();
      rs = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// closes the store that a failed read or write left open
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) { }
    }
	}
	
	/**
	 * The write helpers share one contract: store big-endian ints from index and return the offset
	 * after them, so calls chain as index = write...(index, ...). Example: writeInt(8, v, buf)
	 * fills buf[8..11] and returns 12.
	 */
	public int writeInt(int index, int data, byte[] buffer)
	{
		putInt(data, buffer, index);
		index += 4;
		
		return(index);
	}
	
	/**
	 * Writes array.length ints in order; an empty array writes nothing and returns index
	 * unchanged.
	 */
	public int writeIntArray(int index, int[] array, byte[] buffer)
	{
		for (int t = 0; t < array.length; t++)
		{
			putInt(array[t], buffer, index);
			index += 4;
		}
		
		return(index);
	}
	
	/**
	 * Writes rows in order, each with the length of row 0, so a matrix round-trips only when it is
	 * rectangular; a matrix with no rows writes nothing.
	 */
	public int writeIntMatrix(int index, int[][] matrix, byte[] buffer)
	{
		for (int t = 0; t < matrix.length; t++)
		{
			for (int u = 0; u < matrix[0].length; u++)
			{
				putInt(matrix[t][u], buffer, index);
				index += 4;
			}
		}
		
		return(index);
	}
	
	/**
	 * The same layout one level deeper: w changes fastest, then u, then t, matching the triple
	 * loop that loads keyTrack.
	 */
	public int writeIntCube(int index, int[][][] cube, byte[] buffer)
	{
		for (int t = 0; t < cube.length; t++)
		{
			for (int u = 0; u < cube[0].length; u++)
			{
				for (int w = 0; w < cube[0][0].length; w++)
				{
					putInt(cube[t][u][w], buffer, index);
					index += 4;
				}
			}
		}
		
		return(index);
	}
	
	/**
	 * Big-endian decode; masking each byte with 0xFF stops sign extension. Example: bytes FF FF FF
	 * FE give -2, and 00 00 01 00 give 256.
	 */
	private int readInt(byte[] data, int position)
  {
    return (data[position] & 0xFF) << 24
        | (data[position + 1] & 0xFF) << 16
        | (data[position + 2] & 0xFF) << 8
        | (data[position + 3] & 0xFF);
  }
  
	/**
	 * The inverse of readInt, writing the most significant byte first; 256 becomes 00 00 01 00. It
	 * needs four bytes of room from position.
	 */
	public void putInt(int value, byte[] data, int position) {
    data[position++] = (byte)((value >> 24) & 0xff);
    data[position++] = (byte)((value >> 16) & 0xff);
    data[position++] = (byte)((value >> 8) & 0xff);
    data[position++] = (byte)(value & 0xff);
  }
  
  //shuffle bytes in blocks of eight and append eight checksum sums
  public byte[] scrambleBlock(byte[] data) {
    // In each eight-byte group starting at b, output bytes b to b+7 take input bytes b+7, b+4,
    // b+1, b+5, b+2, b+6, b+3 and b. The loop test runs only at group starts, so the length minus
    // 32 must be a multiple of eight, as 4576 is.
    byte[] scrambled = new byte[data.length];
    
    // Int sums wrap on overflow; unscrambleBlock wraps the same way, so matching sums still agree.
    int[] sums = new int[8];
    
    for (int t = 0; t < data.length - 4 * 8; t++) {
      scrambled[t] = data[t + 7];
      t++;
      scrambled[t] = data[t + 3];
      t++;
      scrambled[t] = data[t - 1];
      t++;
      scrambled[t] = data[t + 2];
      t++;
      scrambled[t] = data[t - 2];
      t++;
      scrambled[t] = data[t + 1];
      t++;
      scrambled[t] = data[t - 3];
      t++;
      scrambled[t] = data[t - 7];
    }
    
    //sum the plain data into eight checksums
    for (int t = 0; t < data.length - 4 * 8; t += 4) {
      // Each pass covers 32 bytes: sums[k] adds the int at offset 4k within that group, so it
      // totals every eighth int starting from int k. A 4608-byte buffer takes 143 passes over its
      // first 4576 bytes.
      sums[0] += readInt(data, t);
      t += 4;
      sums[1] += readInt(data, t);
      t += 4;
      sums[2] += readInt(data, t);
      t += 4;
      sums[3] += readInt(data, t);
      t += 4;
      sums[4] += readInt(data, t);
      t += 4;
      sums[5] += readInt(data, t);
      t += 4;
      sums[6] += readInt(data, t);
      t += 4;
      sums[7] += readInt(data, t);
    }
    
    //append final eight checksum values
    int t = data.length - 8 * 4;
    
    // The last 32 bytes of the output hold the eight sums; whatever the input held there is
    // dropped.
    putInt(sums[0], scrambled, t);
    t += 4;
    
    putInt(sums[1], scrambled, t);
    t += 4;
    
    putInt(sums[2], scrambled, t);
    t += 4;
    
    putInt(sums[3], scrambled, t);
    t += 4;
    
    putInt(sums[4], scrambled, t);
    t += 4;
    
    putInt(sums[5], scrambled, t);
    t += 4;
    
    putInt(sums[6], scrambled, t);
    t += 4;
    
    putInt(sums[7], scrambled, t);
    t += 4;
    
    return(scrambled);
  }
  
  //undo the byte shuffle and verify the appended checksums
  public byte[] unscrambleBlock(byte[] data, int verify) {
    // The last 32 bytes of the result stay 0, because the stored sums are only compared, not
    // copied.
    byte[] plain = new byte[data.length];
    
    int[] sums = new int[8];
    int[] storedSums = new int[8];
    
    for (int t = 0; t < data.length - 4 * 8; t++) {
      // Each assignment undoes its counterpart in scrambleBlock: byte b goes back to b+7, byte b+1
      // to b+4, and so on, so scrambling then unscrambling returns the first 4576 bytes unchanged.
      plain[t + 7] = data[t];
      t++;
      plain[t + 3] = data[t];
      t++;
      plain[t - 1] = data[t];
      t++;
      plain[t + 2] = data[t];
      t++;
      plain[t - 2] = data[t];
      t++;
      plain[t + 1] = data[t];
      t++;
      plain[t - 3] = data[t];
      t++;
      plain[t - 7] = data[t];
    }
    
    //sum the restored data into eight checksums
    for (int t = 0; t < data.length - 4 * 8; t += 4) {
      // Sums are taken over the restored bytes, so they match the stored ones only when the
      // permutation was undone and the data is unchanged.
      sums[0] += readInt(plain, t);
      t += 4;
      sums[1] += readInt(plain, t);
      t += 4;
      sums[2] += readInt(plain, t);
      t += 4;
      sums[3] += readInt(plain, t);
      t += 4;
      sums[4] += readInt(plain, t);
      t += 4;
      sums[5] += readInt(plain, t);
      t += 4;
      sums[6] += readInt(plain, t);
      t += 4;
      sums[7] += readInt(plain, t);
    }
    
    //read the stored eight checksum values
    int t = data.length - 8 * 4;
    
    storedSums[0] = readInt(data, t);
    t += 4;
    
    storedSums[1] = readInt(data, t);
    t += 4;
    
    storedSums[2] = readInt(data, t);
    t += 4;
    
    storedSums[3] = readInt(data, t);
    t += 4;
    
    storedSums[4] = readInt(data, t);
    t += 4;
    
    storedSums[5] = readInt(data, t);
    t += 4;
    
    storedSums[6] = readInt(data, t);
    t += 4;
    
    storedSums[7] = readInt(data, t);
    t += 4;
    
    //run check values
    //raise an alert when any checksum does not match
    if ((verify == 1) && ((sums[0] != storedSums[0]) || (sums[1] != storedSums[1]) || (sums[2] != storedSums[2]) || (sums[3] != storedSums[3]) || (sums[4] != storedSums[4]) || (sums[5] != storedSums[5]) || (sums[6] != storedSums[6]) || (sums[7] != storedSums[7]))) {
      state.setAlert(true, 4, 0, 100, 0);
    }
    
    return(plain);
  }
  
	/**
	 * Called when an empty slot is loaded and for MODE_RESET. It rewrites state in place and
	 * touches no record store, so a reset slot keeps its stored data until the next save.
	 */
	public void resetState()
	{
		//reset buffers to init values for an empty save profile
		state.resetTable(state.roomMap);
		state.resetTable(state.values);
		state.resetTable(state.playerStats);
		state.resetTable(state.worldFlags);
		state.resetTable(state.questFlags);
		state.resetTable(state.roomStates);
		state.resetTable(state.eventFlags);
		state.resetTable(state.enemyTable);
		state.resetTable(state.enemyFlags);
		state.resetTable(state.npcTable);
		state.resetTable(state.shopFlags);
		state.resetTable(state.bonusFlags);
		state.resetTable(state.keyFlags);
		
		//reset bonus slot
		state.bonusSlot=0;
		
		state.resetTable(state.mapFlags);
		state.resetTable(state.spawnTable);
		state.resetTable(state.keyTrack);
		state.resetTable(state.unlockFlags);
		state.resetTable(state.attackData);
		state.resetTable(state.guardData);
		state.resetTable(state.motionData);
		
		//reset item holder with counts set to 0
		for (int t = 0; t < state.items.length; t++)
		{
			// Clears columns 3, 4 and 6 of each item row and leaves the others as they are.
			state.items[t][3] = 0;
			state.items[t][4] = 0; //amount counter
			state.items[t][6] = 0;
		}
		
		//reset base values, empty save slots are assumed to be
		//first play
		state.completionTime = 0;
		state.gameTimer = 0;
		state.health = 106;
    
		state.dayCounters[0] = 0;
		state.dayCounters[1] = 0;
		
		state.values[4] = 30;
		state.values[6] = 100;
		
		//reset base properties, based on screen size
    if (state.screenWidth > 200) { state.flags[state.idxHead] = -32; } else { state.flags[state.idxHead] = -64; }
    // Example: a width of 240 gives head -32 and body 120; a width of 176 gives -64 and 88.
    state.flags[state.idxBody] = state.screenWidth / 2;
    //setup head and body coordinates
    state.flags[state.idxLegs] = 0;
    // Example: a height of 320 gives arms 188 and legs 0; a height of 220 gives arms 140 and legs
    // -72.
    if (state.screenHeight > 250) {
      state.flags[state.idxArms] = 47 * 4;
    } else {
      state.flags[state.idxArms] = 35 * 4;
      state.flags[state.idxLegs] = -18 * 4;
    }
		
		state.energy = 3;
		state.selectedA = 1;
		state.selectedB = 2;
    
    if (state.keyTrack != null) {
      state.keyTrack = new int[6][26][2];
    }
    
    // Sets keyTrack[0][17] and keyTrack[0][18] to the pair 1, 29.
    for (int i=0; i<2; i++) {
      state.keyTrack[0][17+i][0] = 1;
      state.keyTrack[0][17+i][1] = 29;
    }
    
    // Only row 0 of playerStats gets starting values; the other rows keep what resetTable left.
    state.playerStats[0][0] = 20;
    state.playerStats[0][1] = 20;
    state.playerStats[0][2] = 20;
    state.playerStats[0][3] = 100000;
    state.playerStats[0][4] = 1;
    state.playerStats[0][5] = 0;
    state.playerStats[0][6] = 0;
    
    //starting item stock
    state.items[79][6] = 5;
    // Starting stock goes in column 6, the column the save stores. Index 104 means items needs at
    // least 105 rows.
    state.items[88][6] = 10;
    state.items[89][6] = 10;
    state.items[90][6] = 10;
    state.items[91][6] = 10;
    state.items[92][6] = 10;
    state.items[93][6] = 10;
    state.items[104][6] = 2;
    
    state.eventCounter = 0;
    state.guardData[2][0] = 0;
  }
}
