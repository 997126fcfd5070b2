/**
 * Renders one note from a looping wavetable, stepping freq cycles per sample with linear
 * interpolation and adding into two mix buffers. While release is 0 the level holds at vol;
 * release 1 makes remaining count down, fading linearly to silence over length seconds, and
 * remaining 0 marks the player finished.
 */
public class sampleplayerc {
	char key;
	boolean show_note;
	int oct;
	int note;
	int release;
	long index;
	long remaining; // samples
	float length; // secs
	float br;
	float freq; // cycles per sample
	float vol;
	sampletablec t;
	static float sample_rate = 48000;

	sampleplayerc( float f, float v, float b, float l, sampletablec tt ){
		note( f , v , b, l, tt );
	}
	void note( float f, float v, float b, float l , sampletablec tt ){
		release = 0;
		index = 0;
		freq = f / sample_rate ;
		vol = v;
		br = b;
		length = l;
		remaining = (long) (l * sample_rate);
		t =  tt;
	}

	void play2( float[] buf_a , float[] buf_b, int n ){
		int i,j;
		// remaining × vol_slope starts at 1, since remaining starts at length × sample_rate.
		double vol_slope = 1.0 / (length * sample_rate);
		int size = t.size;
		int nch = music_playerc.num_channels;

		for( i=0 ; i < n && remaining != 0 ; i++ ){
			double f = (double) index * freq; // cycles

			double acc = 0;
			f = f - Math.floor( f );
			double li_d = f * size;
			int li = (int) (li_d);
			li_d -= li;
			li_d *= br;
			for( j=0 ; j < nch ; j++ ){

				double x = 0;
				// li + 1 is at most size, the guard entry repeating entry 0.
				double y = t.sample[ li +1 ][ j ] / 256f ;
				if( li_d > 1 ){
					x = y;
				}else{
					x = t.sample[ li ][ j ] / 256f ;
					x = x*(1-li_d) + li_d*y;
				}
				// A full-scale entry of 32767 gives 32767 / 256 / 255 ≈ 0.50 times vol.
				x = x * vol * remaining * vol_slope / 255;
				
				acc = x;
				if( j == 0 ){
					buf_a[ i ] += (float) acc;
				}
			}
			// the second buffer takes the last channel
			buf_b[ i ] += (float) acc;
			remaining -= release;
			index++;
		}
	}
}
