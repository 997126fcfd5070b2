/*
 * Drives one running keyboard program through its jobs: playing keys, writing the song file,
 * selecting notes, sustain, hiding key letters, the edo and instrument windows, per-key volume and
 * the equalizer with its options dialog. The tests run in name order and share the app, the panel,
 * the panel's statics and the stored preferences, so each one starts from the state the earlier
 * ones left; for example, k06 leaves twelve notes per octave for k07 onward, and k09 leaves band 8
 * at -20 for k10. The helpers call the panel's and windows' listeners directly on the event
 * thread, read the newest song file, paint the panel off screen and poll for changes made by other
 * threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.sound.sampled.SourceDataLine;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The keyboard's jobs, in order, on one program started as its main does, under Xvfb and with
 * PulseAudio's null sink as the sound card.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class keyboard72_app_test {
	/**
	 * Created once and started by start(); every test then reaches the same instance through the
	 * statics of keyboard72_app.
	 */
	static keyboard72_app app = new keyboard72_app();
	static keyboard72_panelc panel;

	@BeforeClass
	public static void start() throws Exception {
		// Both preference nodes are removed before the app starts, so stored window bounds,
		// sustain and bands from earlier runs cannot leak in; k01 asserts the bounds given as
		// defaults.
		Preferences.userRoot().node( "keyboard72e4359873498752389" ).removeNode();
		Preferences.userRoot().node( "equalizer3546435643456789" ).removeNode();
		// invokeAndWait returns only once app.run has finished on the event thread, so
		// keyboard72_panel is already set when the next line reads it.
		SwingUtilities.invokeAndWait( app );
		panel = keyboard72_app.keyboard72_panel;
	}

	static void edt( Runnable r ) throws Exception {
		SwingUtilities.invokeAndWait( r );
	}

	static void wait_for( BooleanSupplier condition ) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a
		// condition that never comes true fails the test.
		for( int i=0 ; i < 200 && !condition.getAsBoolean() ; i++ ) Thread.sleep( 50 );
		assertTrue( condition.getAsBoolean() );
	}

	/** Hands a key press or release to the panel's listener; returns the voices it added. */
	static List<sampleplayerc> key( int code , char c , boolean press ) throws Exception {
		// Snapshot of the voices before the event; after it, removeAll on a fresh copy leaves just
		// the voices this press added, and an empty list for a release.
		List<sampleplayerc> voices = new ArrayList<sampleplayerc>( panel.mp.players_list );
		KeyEvent e = new KeyEvent( keyboard72_app.keyboard72_window ,
			press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED , 0 , 0 , code , c );
		edt( () -> { if( press ) panel.keyPressed( e ); else panel.keyReleased( e ); } );
		List<sampleplayerc> added = new ArrayList<sampleplayerc>( panel.mp.players_list );
		added.removeAll( voices );
		return added;
	}

	/** Checks or unchecks a menu item and hands its command to the window's listener, as a click does. */
	static void menu( ActionListener listener , JCheckBoxMenuItem item , boolean selected ) throws Exception {
		edt( () -> {
			item.setSelected( selected );
			listener.actionPerformed( new ActionEvent( item , ActionEvent.ACTION_PERFORMED , item.getActionCommand() ) );
		} );
	}

	/** The song file this run writes: the newest in the working folder. */
	static List<String> song() throws Exception {
		// Song files are named song followed by a number, and sorting by name puts the newest
		// last. With no such file, names is empty and the next line throws.
		String[] names = new File( "." ).list( ( dir , name ) -> name.startsWith( "song" ) );
		Arrays.sort( names );
		return Files.readAllLines( new File( names[ names.length - 1 ] ).toPath() );
	}

	static BufferedImage grid() throws Exception {
		// Painting into an image the panel's size, on the event thread, lets the pixel checks run
		// without reading the screen.
		BufferedImage image = new BufferedImage( panel.getWidth() , panel.getHeight() , BufferedImage.TYPE_INT_RGB );
		edt( () -> panel.paint( image.getGraphics() ) );
		return image;
	}

	static int[] pixels( BufferedImage image ){
		return image.getRGB( 0 , 0 , image.getWidth() , image.getHeight() , null , 0 , image.getWidth() );
	}

	/** True where the selected note's grey square is drawn. */
	static boolean grey( BufferedImage image , int x , int y ){
		// The mask drops the alpha byte, so only the colour is compared with mid grey.
		return ( image.getRGB( x , y ) & 0xffffff ) == 0x808080;
	}

	static void move_mouse( int x , int y ) throws Exception {
		// A plain move with no buttons, modifiers or clicks, given straight to the panel's mouse
		// listener.
		edt( () -> panel.mouseMoved( new MouseEvent( panel , MouseEvent.MOUSE_MOVED , 0 , 0 , x , y , 0 , false ) ) );
	}

	@Test
	public void k01_windows_open_where_saved_and_the_status_bar_shows_sustain() throws Exception {
		JFrame main = keyboard72_app.keyboard72_window;
		for( JFrame w : new JFrame[]{ main , keyboard72_app.sps_win , keyboard72_app.kv_win ,
				keyboard72_app.equalizer_window , keyboard72_app.edo_win } ){
			assertTrue( w.isShowing() );
		}
		// With no stored position, the window takes the default bounds it was built with.
		assertEquals( new Rectangle( 14 , 36 , 925 , 679 ) , main.getBounds() );
		assertEquals( "sustain: on" , keyboard72_app.statusBar.getText() );
		// a window moved to a place reopens there
		edt( () -> main.setLocation( 200 , 300 ) );
		// The stored x is polled for rather than read at once, since it can lag behind the
		// setLocation call.
		wait_for( () -> ( (JFrame2) main ).prefs.getInt( "main_window_x" , 0 ) == 200 );
		JFrame2[] again = new JFrame2[ 1 ];
		// A new JFrame2 under the same "main_window" key reads the stored 200, 300 instead of its
		// defaults 14, 36.
		edt( () -> again[ 0 ] = new JFrame2( "again" , "main_window" , 14 , 36 , 925 , 679 ) );
		assertEquals( new Point( 200 , 300 ) , again[ 0 ].getLocation() );
	}

	@Test
	public void k02_a_key_plays_its_notes_through_the_mixer_into_the_song_file() throws Exception {
		// The z key starts two voices; each gets a t and a p line in the song, keyed by voice 0
		// and 1, and its release appends an r line in the same order.
		List<sampleplayerc> voices = key( KeyEvent.VK_Z , 'z' , true );
		assertEquals( 2 , voices.size() );
		List<String> song = song();
		assertTrue( song.containsAll( Arrays.asList( "t,0,8,0" , "t,1,8,1" ) ) );
		assertTrue( song.stream().anyMatch( line -> line.startsWith( "p,0,0," ) ) );
		assertTrue( song.stream().anyMatch( line -> line.startsWith( "p,1,1," ) ) );
		key( KeyEvent.VK_Z , 'z' , false );
		song = song();
		assertTrue( song.get( song.size() - 2 ).startsWith( "r,0," ) );
		assertTrue( song.get( song.size() - 1 ).startsWith( "r,1," ) );
		// Released voices leave the mixer's list only once they have died out, so this waits for
		// both before the next part.
		wait_for( () -> Collections.disjoint( panel.mp.players_list , voices ) );
		// a song file that cannot be created, its name being taken by a folder, leaves the keys playing
		PrintWriter song_file = keyboard72_panelc.pw;
		// Nulling the writer makes the next key press open a new song file; every name song plus a
		// millisecond time over the next five seconds is taken by a folder, so that open fails.
		keyboard72_panelc.pw = null;
		long now = System.currentTimeMillis();
		for( long t = now ; t < now + 5000 ; t++ ) new File( "song" + t ).mkdir();
		try{
			// The key still adds its two voices, and pw stays null after the failed open.
			assertEquals( 2 , key( KeyEvent.VK_Z , 'z' , true ).size() );
			key( KeyEvent.VK_Z , 'z' , false );
			assertEquals( null , keyboard72_panelc.pw );
		}finally{
			// finally removes the folders and puts the writer back, so the later tests still write
			// to this run's song file.
			for( long t = now ; t < now + 5000 ; t++ ) new File( "song" + t ).delete();
			keyboard72_panelc.pw = song_file;
		}
		wait_for( () -> panel.mp.players_list.isEmpty() );

		// a voice with sound in its table's first channel only comes out as each frame's first sample
		sampletablec table = new sampletablec( 8 );
		// Clears the second value of every frame in the table, so only its first channel has
		// sound.
		for( short[] s : table.sample ) s[ 1 ] = 0;
		sampleplayerc left = new sampleplayerc( 480 , 1 , 1 , 1 , table );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SourceDataLine line = panel.mp.output_line;
		// The equalizer switch is static and is turned off, so the captured bytes are the mixer's
		// output without the bands shaping them; it is turned back on after the capture.
		equalizerc.eq_enabled = false;
		panel.mp.players_list.add( left );
		panel.mp.output_line = (SourceDataLine) Proxy.newProxyInstance( getClass().getClassLoader() ,
			new Class<?>[]{ SourceDataLine.class } , ( proxy , method , a ) -> {
				if( out.size() < 8192 ) out.write( (byte[]) a[ 0 ] , 0 , (int) a[ 2 ] );
				return a[ 2 ];
			} );
		// 8192 bytes is 2048 frames of four bytes each.
		wait_for( () -> out.size() >= 8192 );
		panel.mp.output_line = line;
		// the mixer may write back its own count over a single cut, so the cut is repeated until it is gone
		wait_for( () -> { left.remaining = 0; return !panel.mp.players_list.contains( left ); } );
		equalizerc.eq_enabled = true;
		byte[] b = out.toByteArray();
		int peak_l = 0 , peak_r = 0;
		// Each four-byte frame holds two big-endian 16-bit samples, left then right; the low byte
		// is masked so its sign cannot spread, e.g. bytes 0x12, 0xF0 give 0x12F0.
		for( int i=0 ; i < b.length ; i += 4 ){
			peak_l = Math.max( peak_l , Math.abs( (short)( b[ i ] << 8 | b[ i + 1 ] & 0xff ) ) );
			peak_r = Math.max( peak_r , Math.abs( (short)( b[ i + 2 ] << 8 | b[ i + 3 ] & 0xff ) ) );
		}
		assertTrue( peak_l > 1000 );
		assertEquals( 0 , peak_r );
	}

	@Test
	public void k03_arrows_page_keys_and_the_mouse_select_the_note() throws Exception {
		// Starts from whatever note and edo the earlier tests left.
		int note = keyboard72_panelc.sel_note , edo = keyboard72_panelc.total_n;
		key( KeyEvent.VK_RIGHT , KeyEvent.CHAR_UNDEFINED , true );
		// Right moves by x_step with wrap-around; page down then adds one. For example, note 10,
		// x_step 7 and 12 notes give 5, then 6.
		assertEquals( ( note + keyboard72_panelc.x_step ) % edo , keyboard72_panelc.sel_note );
		key( KeyEvent.VK_PAGE_DOWN , KeyEvent.CHAR_UNDEFINED , true );
		assertEquals( ( note + keyboard72_panelc.x_step + 1 ) % edo , keyboard72_panelc.sel_note );
		// the grey square lands in the cell under the pointer
		move_mouse( 95 , 65 );
		assertTrue( grey( grid() , 105 , 75 ) );
		move_mouse( 130 , 100 );
		BufferedImage image = grid();
		assertTrue( grey( image , 135 , 105 ) );
		assertFalse( grey( image , 105 , 75 ) );
	}

	@Test
	public void k04_space_and_the_menu_toggle_sustain() throws Exception {
		// Sustain was on since k01, so space turns it off; the status bar, menu item, stored
		// preference and last song line must all agree.
		key( KeyEvent.VK_SPACE , ' ' , true );
		assertEquals( "sustain: off" , keyboard72_app.statusBar.getText() );
		assertFalse( keyboard72_app.sustain_mi.isSelected() );
		assertFalse( keyboard72_panelc.prefs.getBoolean( "sustain_on" , true ) );
		List<String> song = song();
		assertEquals( "sustain,off" , song.get( song.size() - 1 ) );
		// with sustain off, pressing a key again cuts its released notes
		List<sampleplayerc> released = key( KeyEvent.VK_X , 'x' , true );
		key( KeyEvent.VK_X , 'x' , false );
		key( KeyEvent.VK_X , 'x' , true );
		for( sampleplayerc sp : released ) assertEquals( 0 , sp.remaining );
		key( KeyEvent.VK_X , 'x' , false );

		// The app itself is the listener for its menu items.
		menu( app , keyboard72_app.sustain_mi , true );
		assertEquals( "sustain: on" , keyboard72_app.statusBar.getText() );
		assertTrue( keyboard72_panelc.prefs.getBoolean( "sustain_on" , false ) );
		song = song();
		assertEquals( "sustain,on" , song.get( song.size() - 1 ) );
	}

	@Test
	public void k05_show_keys_turns_the_key_letters_off() throws Exception {
		// Waiting for silence keeps any sounding voice out of the baseline image.
		wait_for( () -> panel.mp.players_list.isEmpty() );
		int[] no_voice = pixels( grid() );
		key( KeyEvent.VK_C , 'c' , true );
		int[] shown = pixels( grid() );
		menu( app , keyboard72_app.show_keys_mi , false );
		int[] hidden = pixels( grid() );
		menu( app , keyboard72_app.show_keys_mi , true );
		key( KeyEvent.VK_C , 'c' , false );
		assertFalse( Arrays.equals( no_voice , shown ) );
		// With letters hidden, the held key's picture equals the silent baseline, so the letters
		// were the only change the press made.
		assertArrayEquals( no_voice , hidden );
	}

	@Test
	public void k06_the_edo_window_sets_the_steps_and_the_square_size() throws Exception {
		edo_settings_window w = keyboard72_app.edo_win;
		// These settings stay in force for every later test.
		edt( () -> { w.xcb.setSelectedIndex( 0 ); w.ycb.setSelectedIndex( 1 ); w.edo_sp.setValue( 12 ); } );
		assertEquals( 12 , keyboard72_panelc.total_n );
		assertEquals( 7 , keyboard72_panelc.x_step );
		assertEquals( 4 , keyboard72_panelc.y_step );
		// the grid is drawn at a new size, and the mouse selects the note drawn under it
		edt( () -> w.spinner_vec.get( w.spinner_name.indexOf( "sq_size" ) ).setValue( 50 ) );
		move_mouse( 120 , 70 );
		assertTrue( grey( grid() , 125 , 75 ) );
		// with a y step of 0, the mouse still selects the note under it
		edt( () -> w.ysp.setValue( 0 ) );
		move_mouse( 0 , 0 );
		assertTrue( grey( grid() , 25 , 25 ) );
	}

	@Test
	public void k07_instrument_settings_take_effect_on_the_next_note() throws Exception {
		spinner_settings_window w = keyboard72_app.sps_win;
		// The first voice's volume before the change is the baseline for the ratio below.
		float vol = key( KeyEvent.VK_V , 'v' , true ).get( 0 ).vol;
		key( KeyEvent.VK_V , 'v' , false );
		edt( () -> {
			w.spinner_vec.get( w.spinner_name.indexOf( "h_vol" ) ).setValue( 70.0 );
			w.i_spinner_vec.get( w.i_spinner_name.indexOf( "notes_per_key" ) ).setValue( 3 );
		} );
		List<sampleplayerc> voices = key( KeyEvent.VK_V , 'v' , true );
		key( KeyEvent.VK_V , 'v' , false );
		// Playing the key twice more lets the frequency checks show each change is written to the
		// song once, not once per note.
		key( KeyEvent.VK_V , 'v' , true );
		key( KeyEvent.VK_V , 'v' , false );
		assertEquals( 3 , voices.size() );
		// 10^-0.5 is about 0.316, a 10 dB drop in amplitude.
		assertEquals( Math.pow( 10 , -0.5 ) , voices.get( 0 ).vol / vol , 0.01 );
		List<String> song = song();
		assertEquals( 1 , Collections.frequency( song , "h_vol,70.0" ) );
		assertEquals( 1 , Collections.frequency( song , "notes_per_key,3" ) );
		// a key that is not in the keys field plays nothing
		JTextField keys = w.tf_vec.get( 0 );
		edt( () -> { keys.setText( "zx" ); keys.postActionEvent(); } );
		// An emptied list shows the v key started no voice once it was left out of the keys field.
		assertTrue( key( KeyEvent.VK_V , 'v' , true ).isEmpty() );
		edt( () -> { keys.setText( keyboard72_panelc.keys ); keys.postActionEvent(); } );
	}

	@Test
	public void k08_six_db_on_a_key_doubles_its_notes_volume() throws Exception {
		float vol = key( KeyEvent.VK_B , 'b' , true ).get( 0 ).vol;
		key( KeyEvent.VK_B , 'b' , false );
		edt( () -> keyboard72_app.kv_win.spinner_vec.get( 4 ).setValue( 6 ) );
		float louder = key( KeyEvent.VK_B , 'b' , true ).get( 0 ).vol;
		key( KeyEvent.VK_B , 'b' , false );
		// 6 dB is a factor of 10^(6/20), about 1.995, hence the 0.05 tolerance.
		assertEquals( 2.0 , louder / vol , 0.05 );
	}

	/** The peak a tone of amplitude 0.5 comes out at, once the filter's delay has passed. */
	static double level( equalizerc eq , double freq ){
		// Feeds one second at 48000 samples per second in blocks of 128 to both channels, and
		// measures the left peak only in blocks starting after the first half second.
		float[] l = new float[ 128 ] , r = new float[ 128 ];
		double peak = 0;
		for( int i=0 ; i < 48000 ; i += 128 ){
			for( int j=0 ; j < 128 ; j++ ){
				l[ j ] = r[ j ] = (float)( 0.5 * Math.sin( 2 * Math.PI * freq * ( i + j ) / 48000 ) );
			}
			eq.filter2( l , r , 128 );
			if( i > 24000 ) for( float x : l ) peak = Math.max( peak , Math.abs( x ) );
		}
		return peak;
	}

	@Test
	public void k09_the_equalizer_bands_filter_the_mixers_output() throws Exception {
		equalizer_windowc w = keyboard72_app.equalizer_window;
		edt( () -> w.freq_slider_vec.get( 8 ).setValue( -20 ) );
		// built as the mixer builds it: a band at 0 dB passes a tone at its own level, one at -20 dB a tenth
		equalizerc eq = new equalizerc( equalizer_windowc.num_bands );
		eq.update_filter( equalizer_windowc.get_band_db_array() );
		assertEquals( 0.5 , level( eq , 375 ) , 0.01 );
		// -20 dB is a tenth of the amplitude: 0.5 becomes 0.05.
		assertEquals( 0.05 , level( eq , 3000 ) , 0.005 );
		// add and remove change the bands the mixer uses
		edt( () -> w.actionPerformed( new ActionEvent( w , 0 , "add_r" ) ) );
		// Polled because the mixer's equalizer picks up the new band count after the action
		// returns.
		wait_for( () -> panel.mp.equalizer.num_bands == 13 );
		edt( () -> w.actionPerformed( new ActionEvent( w , 0 , "remove_r" ) ) );
		wait_for( () -> panel.mp.equalizer.num_bands == 12 );
		// disabled, it passes the samples unchanged
		menu( w , w.cbmi , false );
		float[] l = { 0.25f , -0.5f } , r = { 0.125f , 0.75f };
		eq.filter2( l , r , 2 );
		menu( w , w.cbmi , true );
		assertArrayEquals( new float[]{ 0.25f , -0.5f } , l , 0 );
		assertArrayEquals( new float[]{ 0.125f , 0.75f } , r , 0 );
	}

	/** Opens the equalizer's options as its menu does; returns the dialog once it shows. */
	static equalizer_options_dialogc options() throws Exception {
		equalizer_windowc w = keyboard72_app.equalizer_window;
		// invokeLater leaves this thread free to poll for the dialog while the action that opens
		// it may not have returned.
		SwingUtilities.invokeLater( () -> w.actionPerformed( new ActionEvent( w , 0 , "options" ) ) );
		equalizer_options_dialogc[] dialog = new equalizer_options_dialogc[ 1 ];
		wait_for( () -> {
			// Looks through all windows for a showing options dialog and keeps the last one found.
			for( Window d : Window.getWindows() ){
				if( d instanceof equalizer_options_dialogc && d.isShowing() ) dialog[ 0 ] = (equalizer_options_dialogc) d;
			}
			return dialog[ 0 ] != null;
		} );
		return dialog[ 0 ];
	}

	@Test
	public void k10_equalizer_options_ok_applies_and_saves_cancel_changes_nothing() throws Exception {
		Preferences prefs = equalizer_windowc.prefs;
		equalizer_options_dialogc ok = options();
		// OK narrows the range to -10..10; band 8, left at -20 by k09, ends at -10, both on its
		// slider and in its stored value.
		edt( () -> {
			ok.min_spinner.setValue( -10 );
			ok.max_spinner.setValue( 10 );
			ok.window_function_combobox.setSelectedIndex( 6 );
			ok.actionPerformed( new ActionEvent( ok , 0 , "ok" ) );
		} );
		// An empty invokeAndWait lets events queued by the OK action run before the preferences
		// are read.
		edt( () -> {} );
		assertEquals( -10 , prefs.getInt( "min" , 0 ) );
		assertEquals( 10 , prefs.getInt( "max" , 0 ) );
		assertEquals( 6 , prefs.getInt( "window_function_index" , 0 ) );
		assertEquals( 6 , equalizerc.window_function );
		assertEquals( -10 , keyboard72_app.equalizer_window.freq_slider_vec.get( 8 ).getValue() );
		assertEquals( -10 , prefs.getInt( "band8" , 0 ) );

		equalizer_options_dialogc cancel = options();
		// Cancel must leave the stored range and window function at the values OK saved.
		edt( () -> {
			cancel.min_spinner.setValue( -30 );
			cancel.window_function_combobox.setSelectedIndex( 2 );
			cancel.actionPerformed( new ActionEvent( cancel , 0 , "cancel" ) );
		} );
		edt( () -> {} );
		assertEquals( -10 , prefs.getInt( "min" , 0 ) );
		assertEquals( 6 , prefs.getInt( "window_function_index" , 0 ) );
		assertEquals( 6 , equalizerc.window_function );
	}
}
