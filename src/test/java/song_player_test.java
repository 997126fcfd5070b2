import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import org.junit.Test;

public class song_player_test {

	/** Largest sample of either channel between the two times in seconds. */
	static int peak( byte[] pcm , double from , double to ){
		int peak = 0;
		// Each second is 48000 frames of 4 bytes; stepping by 2 takes both channels' samples.
		for( int i = (int)( from * 48000 ) * 4 ; i < (int)( to * 48000 ) * 4 && i < pcm.length ; i += 2 ){
			// Little-endian here, unlike the mixer's line in the keyboard test.
			peak = Math.max( peak , Math.abs( (short)( ( pcm[ i ] & 0xff ) | ( pcm[ i + 1 ] << 8 ) ) ) );
		}
		return peak;
	}

	static byte[] render( String song ) throws Exception {
		// With the argument "-", the song is read from standard input and the PCM written to
		// standard output.
		System.setIn( new ByteArrayInputStream( song.getBytes() ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut( new PrintStream( out ) );
		try{
			song_player.main( new String[]{ "-" } );
		}finally{
			// Standard output is restored even if main throws, so later output is not captured.
			System.setOut( stdout );
		}
		return out.toByteArray();
	}

	@Test( timeout = 20000 )
	public void p1_renders_a_song_to_pcm_on_standard_output() throws Exception {
		// Removing the saved equalizer settings renders with the defaults, not those another run
		// saved.
		Preferences.userRoot().node( "equalizer3546435643456789" ).removeNode();
		byte[] pcm = render( "t,0,8,1\nt,1,16,2\nprint,two notes\np,0,0,440,0.5,0.2,0\nr,0,100\n"
			+ "p,1,1,660,0.5,0.2,2000\nr,1,100\n" );
		// the first note, the rest of two seconds, then the second note, all one block late
		assertTrue( peak( pcm , 0.1 , 0.3 ) > 1000 );
		assertEquals( 0 , peak( pcm , 0.5 , 2.15 ) );
		assertTrue( peak( pcm , 2.2 , 2.4 ) > 1000 );
		// a note the song never releases fades once the input ends
		pcm = render( "p,0,0,440,0.5,0.2,0\n" );
		assertTrue( peak( pcm , 0.1 , 0.2 ) > 1000 );
	}
}
