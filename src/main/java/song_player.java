/*
 * Plays notes described by comma-separated command lines from standard input. Each line is split
 * into trimmed fields and handled by its first field: "t" builds or reseeds an instrument table,
 * "p" advances time and then starts a voice, and "r" advances time and then releases a voice. Time
 * advances only through play2, which renders the active voices into shared float stereo buffers,
 * runs the equalizer, converts the result to 16-bit little-endian frames and writes them to an
 * audio line or to standard output. main must set the sample rate and allocate the buffers before
 * any rendering.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class song_player {
    
    /**
     * Stereo mix buffers for one chunk, allocated in main with sample_rate + 1 entries; play2
     * never asks for more than sample_rate samples at once, so a chunk always fits.
     */
    static float[] left_buf;
    static float[] right_buf;
    
    /**
     * Interleaved output frames of 4 bytes each: left low, left high, right low, right high.
     */
    static byte[] out_data;

    /**
     * Stays null when "-" is given, and play then writes raw PCM to standard output.
     */
    static SourceDataLine output_line = null;

    static long last_note_time;
    static boolean is_running = true;
    
    /**
     * Voices being rendered, in start order; players_map keeps only the latest voice for each
     * voice id, while a replaced voice stays in this list until it finishes.
     */
    static Vector<sampleplayerc> players_list;
    static HashMap<String,sampletablec> ins_map;
    static HashMap<String,sampleplayerc> players_map;
    
    static equalizerc equalizer;
    
    /**
     * The format matches the layout of out_data: signed 16-bit, two channels, little-endian, at
     * the current sample rate.
     */
    public static SourceDataLine createline() {
        
        // 16 bit signed little endian stereo
        AudioFormat format = new AudioFormat(
                sampleplayerc.sample_rate, 16, 2, true, false );
        SourceDataLine line = null;
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, 32768);
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format);
        } catch (LineUnavailableException ex) {
            ex.printStackTrace();
        }catch( Exception ex){
            ex.printStackTrace();
        }
        line.start();
        return line;
    }
    
    /**
     * Splits a duration into whole-second chunks so each fits the buffers; at 44100 Hz, 2.5 s
     * plays 44100, 44100 and then 22050 samples.
     */
    static void play2( double seconds ){
        
        while( seconds > 1.0 ){
            
            play((int)sampleplayerc.sample_rate );
            seconds -= 1.0;
        }
        
        play( (int)(seconds * sampleplayerc.sample_rate ) );
    }
    
    /**
     * Scales a sample in the range -1..1 to 16 bits and saturates outside it; 1.2 becomes 39320.4
     * and is limited to 32767, while -1.0 gives -32767.
     */
    public static short clip( double d ){

        d *= 32767.0;
        
         if( d > 32767.0 ) return 32767;
         if( d < -32768.0 ) return -32768;
         
         return (short)d;
    }
    
    static void play( int length ){
     
        // Starts the chunk from silence before each voice renders into the buffers.
        for( int i = 0 ; i < length ; i++ ){
            
            left_buf[i] = 0;
            right_buf[i] = 0;
        }
        
        for( int vn = 0 ; vn < players_list.size() ; vn++ ){
            
            players_list.get(vn).play2( left_buf, right_buf, length );
            
        }
                    
        // Makes sure the equalizer exists and matches the window's bands before it filters this
        // chunk.
        eq_filter();
        equalizer.filter2(left_buf, right_buf, length);        
        
        // Voices whose remaining count reached zero during this chunk stop being rendered.
        for( int vn = 0 ; vn < players_list.size() ; vn++ ){
        
            if( players_list.get(vn).remaining == 0 ){
            
                players_list.remove(vn);
            }
        }
        
        // Each channel's short is stored low byte first; -2 (0xFFFE) becomes 0xFE followed by
        // 0xFF.
        for( int i = 0 ; i < length ; i++ ){

            {
            short si = clip( left_buf[i] );

            out_data[i*4+0] = (byte)(si & 0xff);
            out_data[i*4+1] = (byte)(si >> 8);
            }

            {
            short si = clip( right_buf[i] );

            out_data[i*4+2] = (byte)(si  & 0xff);
            out_data[i*4+3] = (byte)(si  >> 8);
            }    
        }
        
        if( output_line == null ) {
            
            System.out.write( out_data, 0, length * 4 );
            
        }else{
            
            output_line.write(out_data, 0, length * 4 );        
        }
    }


    /**
     * Creates the equalizer on first use, rebuilds it when the band count changes, and reloads the
     * band gains when the window flags a change, clearing the flag so gains load once per change.
     */
    static void eq_filter()
    {
        int num_bands = equalizer_windowc.num_bands;
        
        if( equalizer == null ){
        
            equalizer = new equalizerc(num_bands);
            int[] band_db = equalizer_windowc.get_band_db_array();            
            equalizer.update_filter(band_db);
        }

        if( equalizer.num_bands != num_bands ){
            
            equalizer = new equalizerc(num_bands);
            int[] band_db = equalizer_windowc.get_band_db_array();            
            equalizer.update_filter(band_db);            
        }
        
        if( equalizer_windowc.eq_changed ) {

            int[] band_db = equalizer_windowc.get_band_db_array();
            equalizer.update_filter(band_db);
            equalizer_windowc.eq_changed = false;
        }        
    }
    
    /**
     * Options: "-sr <rate>" sets the sample rate and "-" disables the audio line; both take effect
     * before the line and buffers are created, because both depend on the rate.
     */
    public static void main(String args[]) throws Exception {
        
        boolean sustain = true;
        
        boolean use_audio = true;
        
        for( int i = 0 ; i < args.length ; i++ ){
            
            if( ( i < args.length - 1 ) && args[i].equals("-sr")){
                i++;
                try{
                    sampleplayerc.sample_rate = Float.parseFloat(args[i]);
                }catch( NumberFormatException e ){
                    System.err.println("invalid sr arg " + args[i]);
                }
            }
            
            if( args[i].equals("-") ) use_audio = false;
        }
        
        if( use_audio ) output_line = createline();
        
        // One extra sample beyond a second leaves room for a full one-second chunk from play2.
        int buf_size = (int)(sampleplayerc.sample_rate + 1);
        
        left_buf = new float[buf_size];
        right_buf = new float[buf_size];
        
        out_data = new byte[buf_size * 4];

        players_list = new Vector<sampleplayerc>();
        players_map = new HashMap<String,sampleplayerc>();
        ins_map = new HashMap<String,sampletablec>();
             
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        
        String line = reader.readLine();
         
        while( line != null ){
                            
            String[] split = line.split(",");
            
            for( int i = 0 ; i < split.length ; i++ ){

                split[i] = split[i].trim();
            }
            
            String c = split[0];
                        
            // substring skips "print" and the comma after it; a bare "print" prints an empty line.
            if( c.equals("print"))System.err.println(line.substring(Math.min(6, line.length())) );

            if( c.equals("sustain")){

                if( split[1].equals("off") ) sustain = false;
                if( split[1].equals("on")) sustain = true;
            }
            
            // t,<instrument>,<table size>,<seed>
            if( c.equals("t") ){
                
                // An existing table for the instrument is resized rather than replaced, so voices
                // already using it keep the same object; the table is then randomized from the
                // seed in the fourth field.
                sampletablec tab = ins_map.get(split[1]);
                
                int size = Integer.parseInt(split[2]);
                if( tab == null ) {
                    
                    tab = new sampletablec(size);
                    ins_map.put(split[1],tab);
                }else{
                    
                    tab.resize(size);
                }
                
                tab.randomize(Long.parseLong(split[3]));
            }
            
            // Fields: voice id, instrument, frequency, volume, length, delay in milliseconds. The
            // delay is rendered first, so the note starts after it; a delay of 250 renders 0.25 s,
            // or 11025 samples at 44100 Hz.
            if( c.equals("p") ){
                
                play2( Double.parseDouble(split[6]) * 0.001);

                sampletablec table = ins_map.get(split[2]);
                
                // An unknown instrument gets a new 128-entry table, which is not randomized here.
                if( table == null ){
                
                    table = new sampletablec(128);
                    ins_map.put(split[2], table);
                }

                float freq = Float.parseFloat(split[3]);
                float vol = Float.parseFloat(split[4]);
                float len = Float.parseFloat(split[5]);
                
                sampleplayerc player = players_map.get(split[1]);
                
                // The previous voice on this id is released; with sustain off its remaining count
                // is also zeroed, so it is dropped at the end of the next chunk.
                if( player != null ){
                    
                    player.release = 1;
                    if( sustain == false ) player.remaining = 0;
                }                
                
                player = new sampleplayerc(freq,vol,1.0f,len,table);
                
                players_map.put(split[1],player);
                
                players_list.add(player);                
            }
            
            // Fields: voice id, then delay in milliseconds; the delay is rendered before the voice
            // is released, and an unknown id only advances time.
            if( c.equals("r") ){

                play2( Double.parseDouble(split[2]) * 0.001);                
                
                sampleplayerc player = players_map.get(split[1]);

                if( player != null ){

                    player.release = 1;
                }                                
            }
            
            line = reader.readLine();        
        }
        
        // After input ends, releases the voices still held and keeps rendering one-second chunks
        // until every voice has finished.
        for( sampleplayerc player : players_list ) player.release = 1;
        // At 44100 Hz each pass renders one 44100-sample chunk.
        while( players_list.size() > 0 ){
            
            play2(1.0);
        }
        
    }    
}
