/*
 * Plays notes from a computer keyboard on a grid of total_n steps per octave, draws that grid, and
 * logs what is played to a song file. Arrow keys, page keys or the mouse move sel_note. A key from
 * the configured key string then plays sel_note through play_note, which builds or reuses a sample
 * table per layer and hands it to the music_playerc thread. Players live in mp.players_list, which
 * the audio thread also prunes, and paintComponent labels the cells of players still sounding.
 * Settings come from a shared Preferences node, and records reach the song file only after init_pw
 * has opened it.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class keyboard72_panelc extends JPanel 
	implements 	
		MouseListener,
		MouseMotionListener, 
		MouseWheelListener ,
		KeyListener{
	/**
	 * Settings are read once at class load; the fields ending in 2 start as defaults, and for
	 * total_n, x_step and y_step they then hold the last value written to the song file.
	 */
	static Preferences prefs = Preferences.userRoot().node( "keyboard72e4359873498752389" );
	static int total_n2 = 72;
	static int total_n = prefs.getInt( "edo" , total_n2 ) ;
	static int x_step2 = 42;
	static int x_step = prefs.getInt( "x_step" , x_step2 ) ;
	static int y_step2 = 23;
	static int y_step = prefs.getInt( "y_step" , y_step2 ) ;

	static int sq_size2 = 30;
	static int sq_size = prefs.getInt( "sq_size" , sq_size2 ) ;

	/**
	 * Index of the selected note, kept in 0 to total_n − 1 by the modular updates in keyPressed
	 * and mouseMoved.
	 */
	static int sel_note = 0;
	static PrintWriter pw;
	
	static long last_note_time;
	music_playerc mp = new music_playerc();
	/**
	 * Indexed by oct = key index × 4 + layer, so with up to four layers per key the 640 slots
	 * cover 160 keys.
	 */
	static sampletablec[] ins_table = new sampletablec[ 128 * 5 ];
	static String keys="zxcvbnm,./;'";
	static boolean sustain_on = prefs.getBoolean("sustain_on", true);
	
	keyboard72_panelc(){
		mp.start();
		addMouseListener( this );
		addMouseMotionListener( this );
		addMouseWheelListener( this );
	}

	int get_dz( String e ){
		int dz=0;
		if( e.equals("Page Up") == true ) dz=-1;
		if( e.equals("Page Down") == true ) dz=+1;
		return dz;
	}

	int get_dy( String e ){
		int dy=0;
		if( e.equals("Up") == true ) dy=-1;
		if( e.equals("Down") == true ) dy=+1;
		return dy;
	}

	int get_dx( String e ){
		int dx=0;
		if( e.equals("Left") == true ) dx=-1;
		if( e.equals("Right") == true ) dx=+1;
		return dx;
	}

	/**
	 * Releases are dropped until a note or table has opened the file, since this method does not
	 * call init_pw.
	 */
	public void write_release(int oct){
		if( pw == null ) return;
		long tnew = System.currentTimeMillis();
		long dtime = tnew - last_note_time;
		last_note_time = tnew;
		pw.println("r," + oct + "," + dtime);
	}

	public void write_ins( int oct , sampletablec t ){
		init_pw();
		if( pw == null ) return;
		pw.println("t," + oct + "," + t.size + "," + t.seed );
	}

	/**
	 * The file record needs an open file, but the preference is stored on every call.
	 */
	public static void write_sustain(){
		if( pw != null ){
		
			if( sustain_on ){
				pw.println("sustain,on" );
			}else{
				pw.println("sustain,off" );
			}
		}
		prefs.putBoolean("sustain_on", sustain_on );
	}
	static void toggle_sustain(){
		sustain_on = !sustain_on;
		write_sustain();
		keyboard72_app.sustain_mi.setSelected( sustain_on );
		keyboard72_app.update_status_bar();
	}

	/**
	 * Opens the song file lazily on the first note or table, named from the current time; opened
	 * in append mode with autoflush, and its first line records the sustain state. When it cannot be
	 * created, pw stays null, nothing is written and the notes still play.
	 */
	public void init_pw(){
		if( pw == null ){
			last_note_time = System.currentTimeMillis();
				try{
					String filename = "song" + last_note_time ;
					pw = new PrintWriter(new FileOutputStream( filename , true), true);
					write_sustain();
				}catch( Exception ee ){
					ee.printStackTrace();
				}
			}
	}

	public void write_note( sampleplayerc sp ){
		init_pw();
		if( pw == null ) return;
		keyboard72_app.write_changes( pw );
		// Only changed values are logged; since total_n2 starts at 72, an edo preference of 53 is
		// logged before the first note.
		if( total_n2 != total_n ){
			total_n2 = total_n;
			pw.println("edo," + total_n );
		}

		if( x_step2 != x_step ){
			x_step2 = x_step;
			pw.println("x_step," + x_step );
		}
		if( y_step2 != y_step ){
			y_step2 = y_step;
			pw.println("y_step," + y_step );
		}

		long tnew = System.currentTimeMillis();
		long dtime = tnew - last_note_time;
		last_note_time = tnew;
		// freq is cycles per sample, so 0.0416667 × 48000 gives 2000 Hz.
		float freq2 = sp.freq * sampleplayerc.sample_rate;
		pw.println("p," + sp.oct + "," + sp.oct + "," + freq2 + "," + sp.vol + "," + sp.length + "," + dtime );
	}
	/**
	 * Returns null without playing if a player with the same oct is still held, or if the volume,
	 * length or base-frequency preference turns sound off.
	 */
	sampleplayerc play_note( int oct , float freq , char key ){
		for( int i=0 ; i < mp.players_list.size() ; i++ ){
			sampleplayerc ss = mp.players_list.get( i );
			if( oct == ss.oct && ss.release == 0 ) return null;
		}
		sampletablec t = ins_table[ oct ];

		if( prefs.getDouble( "h_vol" , 65 ) <= -99 ) return null;
		if( prefs.getDouble( "h_len" , 65 ) == 0.0 ) return null;
		if( prefs.getDouble( "h_freq" , 3000 ) == 0.0 ) return null;

		// Each layer gets its own seed from the seed preference, so the layers of one key get
		// different tables.
		long seed = prefs.getInt( "seed" , 0 ) * 34623852905857L + oct;
		int tsize = prefs.getInt( "h_wave_length" , 8 );
		int size0=0;
		if( t != null ){
			size0 = t.size;
		}
		// Table length doubles per key: with h_wave_length 8, key index 1 (oct 4 to 7) uses 16
		// entries; a size change builds, randomizes and logs a new table.
		if( size0 != tsize << (oct>>2) ){
			t = new sampletablec( tsize << (oct>>2) );
			ins_table[ oct ] = t;
			t.randomize( seed );
			write_ins( oct , t );
		}
		// music_playerc halves the pitch for each total_n added, so each key index is one octave
		// lower: sel_note 10 on key index 2 with total_n 72 gives about 154.
		float new_freq = freq + (oct>>2) * total_n;
		sampleplayerc sp = mp.play_note( new_freq , t );
		sp.key = key;
		// Truncation drops the random fraction added in keyPressed, giving the grid note used for
		// labels.
		sp.note = (int) freq;
		sp.oct = oct;
		// Per-key gain in dB as a factor: 6 dB gives about 2.0.
		float dvol = prefs.getInt( "key_db_octave" + (oct>>2) , 0 );
		sp.vol *= (float) Math.exp( Math.log(10) * dvol / 20 );
		write_note( sp );
		// A changed seed preference re-randomizes the table in place, and the new player holds
		// this same table object.
		if( seed != t.seed ){
			t.randomize( seed );
			write_ins( oct , t );
		}
		return sp;
	}

	@Override
	public void keyPressed( KeyEvent e ){
		int keyCode = e.getKeyCode();
		char key = e.getKeyChar();

		String es = KeyEvent.getKeyText( keyCode );
		int i;
		int dx=get_dx( es );
		int dy=get_dy( es );
		int dz=get_dz( es );
		String keys = prefs.get( "keys" , keyboard72_panelc.keys );
		int nok = prefs.getInt("notes_per_key" , 2 );
		
		// Without sustain, pressing a key cuts its own notes that are still decaying.
		if( sustain_on == false ){
			for( i=0 ; i < mp.players_list.size() ; i++ ){
				sampleplayerc sp = mp.players_list.get( i );
				if( key == sp.key & sp.release != 0 ){
					sp.remaining = 0;
				}
			}
		}

		if( key == ' ' ){
			toggle_sustain();
		}
		// Every position holding this character plays; with the default keys and two layers, 'x'
		// (index 1) plays oct 4 and 5, and only layer 1 is labelled.
		for( int ki=0 ; ki < keys.length() ; ki++ ){
			if( key == keys.charAt( ki ) ){
				for( int n=1 ; n <= nok ; n++ ){
					sampleplayerc sp = play_note( (ki << 2) + n - 1 , sel_note + (float) Math.random() , key );
					if( sp != null ) sp.show_note = n == 1;
				}
			}
		}

		// Adding total_n before the remainder keeps the result in range: sel_note 0 with Left,
		// x_step 42 and total_n 72 gives (0 − 42 + 72) % 72 = 30.
		sel_note = ( sel_note + dx * x_step + total_n ) % total_n ;
		sel_note = ( sel_note + dy * y_step + total_n ) % total_n ;
		sel_note = ( sel_note + dz + total_n ) % total_n ;
		repaint();
	}



	@Override
	public void keyReleased( KeyEvent e ){
		// Every player with this character starts its decay and gets its own release record.
		char key = e.getKeyChar();

		int i;
		for( i=0 ; i < mp.players_list.size() ; i++ ){
			sampleplayerc sp = mp.players_list.get( i );
			if( key == sp.key ){
				sp.release = 1;
				write_release( sp.oct );
			}
		}
	}

	@Override
	public void keyTyped( KeyEvent e ){
	}
	
	long gcd(long nn , long mm ){
		long r = nn % mm;
		while( r != 0 ){
			nn = mm;
			mm = r;
			r = nn % mm;
		}
		return mm;
		
	}
	/**
	 * Notes reachable from the grid origin differ by multiples of gcd(x_step, y_step, total_n), so
	 * the remainder keeps the grid in the same coset as sel_note. total_n is the first divisor, so a
	 * step of zero is never one.
	 */
	int get_offset(){
		long offset = sel_note % gcd( y_step , gcd( x_step , total_n ) );
		return (int)offset;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
	}

	@Override
	public void mouseClicked( MouseEvent e ){
	}

	@Override
	public void mouseEntered( MouseEvent e ){
	}

	@Override
	public void mouseExited( MouseEvent e ){
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Maps the cell under the pointer to a note the same way paintComponent lays out the grid,
		// and repaints only when the selection changes.
		int x = e.getX();
		int y = e.getY();
		int sq_size = prefs.getInt( "sq_size" , sq_size2 );
		int xx = x / sq_size;
		int yy = y / sq_size;
		int old_sel_note = sel_note;
		int ofs = get_offset();
		sel_note = xx * x_step % total_n;
		sel_note = ( sel_note + ofs + yy * y_step ) % total_n ;
		if( sel_note != old_sel_note ){
			repaint();
		}
	}

	@Override
	public void mouseDragged( MouseEvent e ){
	}

	@Override
	public void mousePressed( MouseEvent e ){
	}

	@Override
	public void mouseReleased( MouseEvent e ){
	}

	float clip( double x ){
		if( x < 0 ) return 0;
		if( x > 1 ) return 1;
		return (float) x;
	}
	Color get_key_color( int note ){
		// Sines 120 degrees apart walk a colour wheel over the octave, amplified and clipped: note
		// 0 gives cc 0.35 and about red 1, green 0, blue 0.66.
		double cc = (double) note / total_n + 0.35;
		float red = clip( Math.sin( cc * Math.PI * 2 ) * 1.5 + 0.5 );
		float green = clip( Math.sin( cc * Math.PI * 2  + Math.PI * 2/3 ) * 1.5 + 0.5 );
		float blue = clip( Math.sin( cc * Math.PI * 2 + Math.PI * 4/3 ) * 1.5 + 0.5 );
		return new Color(red,green,blue);
	}
	Color get_selection_color( int note ){
		// Each cell holding sel_note is marked, so the selection can appear several times.
		if( note == sel_note ){
			return new Color(0.5f,0.5f,0.5f);
		}
		return null;
	}
	
	@Override
	protected void paintComponent( Graphics g ){
		super.paintComponent( g );
		int panel_w = getWidth();
		int panel_h = getHeight();

		int ngrid_x = panel_w / sq_size;
		int ngrid_y = panel_h / sq_size;
		int i,j;
		int ofs = get_offset();
		// A snapshot, since the audio thread removes players while this paints.
		Object[] vs = mp.players_list.toArray();

		// One extra column and row fill partly visible cells at the right and bottom edges.
		for( i=0 ; i <= ngrid_x ; i++ ){
			for( j=0 ; j <= ngrid_y ; j++ ){
				int note = (int)((ofs + (long) i * x_step + (long) j * y_step) % total_n );

				String str = "";
				if( keyboard72_app.show_keys )
					for( int k=0 ; k < vs.length ; k++ ){
						sampleplayerc sp = (sampleplayerc) vs[k];
						if( note == sp.note & sp.show_note ){
							str+= sp.key ;
						}
					}
				g.setColor( get_key_color( note ) );
				g.fillRect( sq_size * i , sq_size * j , sq_size , sq_size );
				g.setColor( Color.black );
				g.drawRect( sq_size * i , sq_size * j , sq_size , sq_size );
				g.drawString( str , sq_size * i + 2 , sq_size * (j+1) - 2 );

				Color selection_color = get_selection_color( note );
				if( selection_color != null ){
					g.setColor( selection_color );
					g.fillRect( sq_size * i + sq_size/4 , sq_size * j + sq_size/4 , sq_size/2 , sq_size/2 );
				}
			}
		}
	}
}
