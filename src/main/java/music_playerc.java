/*
 * Mixes all active players into a 16-bit stereo stream on its own thread. play_note, called by the
 * keyboard panel, turns a note index into pitch, level and decay length and appends a player to
 * players_list. run repeatedly clears 128-frame buffers, lets each player add its samples, applies
 * the equalizer, drops players whose remaining count is zero, then clips, packs and writes the
 * block to the line, whose blocking write paces the loop.
 */
import java.io.PrintWriter;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class music_playerc extends Thread{
	SourceDataLine output_line;
	long last_note_time;
	boolean is_running = true;
	PrintWriter pw = null;

	Vector<sampleplayerc> players_list = new Vector<sampleplayerc>();
	equalizerc equalizer;
	
	static Preferences prefs = keyboard72_panelc.prefs;

	static int num_channels = 2;
	music_playerc(){
		output_line = createline();
	}
	/**
	 * 48 kHz from sampleplayerc, 16-bit signed big-endian; run's byte packing relies on this
	 * format.
	 */
	public SourceDataLine createline(){
		float sample_rate = sampleplayerc.sample_rate;
		int sample_size_bits = 16;
		boolean big_endian=true;
		boolean signed=true;
		AudioFormat audioformat = new AudioFormat( sample_rate , sample_size_bits , num_channels , signed , big_endian );
		SourceDataLine line= null;
		DataLine.Info info = new DataLine.Info( SourceDataLine.class , audioformat , 32768 );
			try{
				line = (SourceDataLine) AudioSystem.getLine( info );
				line.open( audioformat );
			}catch( LineUnavailableException e1 ){
				e1.printStackTrace();
			}catch( Exception e ){
				e.printStackTrace();
			}
			line.start();
		return line;
	}


	public sampleplayerc play_note( float freq , sampletablec t ){
		double ln2 = Math.log( 2 );
		double db_oct = prefs.getDouble( "db_oct" , 2 );
		// Level rises db_oct dB per octave of note index: freq 72, total_n 72, h_vol 80 and db_oct
		// 2 give 82 dB, so vol = 10^(−3/20) ≈ 0.71.
		double ln_vol_span = (double) freq / keyboard72_panelc.total_n * db_oct;
		double db_vol = prefs.getDouble( "h_vol" , 80 );
		db_vol += ln_vol_span;
		double db_ref = 85;
		// Attenuation in dB relative to a reference sound level set by the user: Da = 20 × log10( P / Pr ).
		double vol = Math.exp( Math.log( 10 ) * ( db_vol - db_ref ) / 20 );

		// Each total_n added halves the pitch: freq 72 gives 0.5, so decay_freq is 2000 Hz and,
		// with len 2 and len_exp 0.5, the decay lasts 2 / 0.707 ≈ 2.8 s.
		double wave_length = Math.exp( ln2 * -((double) freq / keyboard72_panelc.total_n) );
		double len = prefs.getDouble( "h_len" , 2 );
		double len_exponent = prefs.getDouble( "len_exp" , 0.5 );

		float decay_len_sec = (float) (len / Math.exp( Math.log( wave_length ) * len_exponent ) );

		double base_freq = prefs.getDouble( "h_freq" , 4000 );
		float decay_freq = (float) (base_freq*wave_length);

		sampleplayerc sp = new sampleplayerc( decay_freq , (float) vol , 1, decay_len_sec , t );

		players_list.add( sp );
		return sp;
	}

	static int numcliping=0;
	static int numclipsamples=0;
	
	
	/**
	 * Counts samples pushed past ±1 over windows of 50000 calls, after which both counters
	 * restart.
	 */
	public static double clip( double x ){
		double y = x;
		if( y > 1 ){
			y = 1;
			numcliping++;
		}
		if( y < -1 ){
			y = -1;
			numcliping++;
		}
		numclipsamples++;
		if( numclipsamples >= 50000 ){
			numclipsamples=0;
			numcliping=0;
		}
		return y;
	}
	/**
	 * run calls this before filter2 because equalizer starts null; a set eq_changed flag
	 * re-applies the band gains once and is then cleared.
	 */
	void eq_filter(){
		int num_bands = equalizer_windowc.num_bands;
		if( equalizer == null ){
			equalizer = new equalizerc( num_bands );
			int[] ii = equalizer_windowc.get_band_db_array();
			equalizer.update_filter( ii );
		}
		if( equalizer.num_bands != num_bands ){
			equalizer = new equalizerc( num_bands );
			int[] ii = equalizer_windowc.get_band_db_array();
			equalizer.update_filter( ii );
		}
		if( equalizer_windowc.eq_changed ){
			int[] ii = equalizer_windowc.get_band_db_array();
			equalizer.update_filter( ii );
			equalizer_windowc.eq_changed = false;
		}
	}
	/**
	 * Rounds up with probability equal to the fractional part: 2.3 becomes 3 about three times in
	 * ten.
	 */
	static short dither( double d){
		double a = Math.floor( d );
		if( d - a > Math.random() ){
			a++;
		}
		return (short) a;
	}

	@Override
	public void run(){
		int n = 128;
		float[] buf0 = new float[ n ];
		float[] buf_l = new float[ n ];
		float[] buf_r = new float[ n ];

		byte[] buf = new byte[ n * 2 * 2 ];
		is_running = true;
		while( is_running ){
				for( int j=0 ; j < n ; j++ ){
					buf0[ j ] = 0;
					buf_l[ j ] = 0;
					buf_r[ j ] = 0;
				}
			for( int i=0 ; i < players_list.size() ; i++ ){
				sampleplayerc sp = players_list.get( i );
				sp.play2( buf_l , buf_r, n );
			}


			eq_filter();
			equalizer.filter2( buf_l , buf_r, n );

			boolean remove_flag = false;
			for( int i=0 ; i < players_list.size() ; i++ ){
				sampleplayerc sp = players_list.get( i );
				// A removal shifts the next player into index i, so the same index is re-checked
				// until it holds a live player or the list ends.
				while( sp.remaining == 0 ){
					players_list.remove( i );
					remove_flag = true;
					if( i >= players_list.size() ){
						break;
					}
					sp = players_list.get( i );
				}
			}
			// Repaints so labels of finished notes leave the grid.
			if( remove_flag == true ){
				keyboard72_app.keyboard72_panel.repaint();
			}
			
			int nch = num_channels;

			for( int j=0 ; j < n ; j++){
				int a2 = (int)( clip(buf_l[j]) * 32500 );
				int b2 = (int)( clip(buf_r[j]) * 32500 );
				if( nch >= 2 ){
					// Left is the first sample of each frame and right the second, each high
					// byte first.
					buf[ j * nch * 2 + 3] = (byte) ( b2 & 0xff );
					buf[ j * nch * 2 + 2] = (byte) ( b2 >> 8 );
				}
				buf[ j * nch * 2 + 1] = (byte) ( a2 & 0xff );
				buf[ j * nch * 2 + 0] = (byte) ( a2 >> 8 );
			}
			output_line.write( buf , 0 , n * nch * 2 );
		}
	}

}
