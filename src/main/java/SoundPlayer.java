/*
 * Plays named resources from /res/sound with one Player at a time, loading a MIDI file for names
 * in soundNames and a WAV file otherwise. play stops any current player before creating the next
 * one, and only stops playback when sound is disabled or volumeIndex is 0. volumeIndex selects the
 * level applied from volumeLevels.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	
	boolean soundEnabled, musicEnabled;
	int[] volumeLevels;
	
	Player player;
	String currentSound;
	int volumeIndex;
	byte[] buffer;
	String[] soundNames;
	boolean isMidi;
	boolean looping;
	
	public SoundPlayer() {
		soundEnabled = musicEnabled = true;
		volumeLevels = new int[] { 0, 20, 35, 50, 80 };
		
		player = null;
		volumeIndex = 0;
		buffer = new byte[2];
		soundNames = new String[] {
				"101",
				"100",
				"102",
				"103",
				"104",
				"105",
				"106",
				"150",
				"202",
				"500",
				"501",
				"502",
				"e_30",
				"e_31",
				"intro"
		};
		
		looping = false;
	}

	
	void play(String name, boolean doLoop)
	{
		isMidi = false;
		
		for ( int i = 0; i < soundNames.length; i++ ) {
			if ( name.equals( soundNames[i] ) ) {
				isMidi = true;
				break;
			}
		}
		
		if ( soundEnabled ) {
			volumeLevels[0] = 0;
		} else {
			stop(); return;   // sound off
		}
		
		// Index 0 maps to level 0, so nothing is played and what plays stops; volumeIndex starts at 0 until changed.
		if (volumeIndex == 0) { stop(); return; }   // volume off
		
		try
		{
			looping              = doLoop;
			currentSound         = name;
			stop();
			
			if ( isMidi ) {
				player = Manager.createPlayer( getClass().getResourceAsStream( "/res/sound/" + name + ".mid" ) , "audio/midi" );
			} else {
				player = Manager.createPlayer( getClass().getResourceAsStream( "/res/sound/" + name + ".wav" ) , "audio/x-wav" );
			}
			
			// Realizing and prefetching before start acquires the player's resources up front, so
			// the volume control is available and start has less to do.
			player.realize();
			player.prefetch(); 
			
			if ( player != null )
			{
				((VolumeControl) player.getControl( "VolumeControl" )).setLevel( volumeLevels[volumeIndex] );
				// A loop count of -1 repeats without end; 1 plays the sound once.
				if ( doLoop )
				player.setLoopCount( -1 );
				else player.setLoopCount( 1 );
				player.start();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	public void stop() {
		try {
			// Releases the player fully and clears the reference so the next play creates a fresh
			// one; with no player this does nothing.
			if ( player != null ) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}    
	}
}
