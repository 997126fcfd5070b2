/*
 * Holds one waveform cycle per channel as shorts, with a guard entry at index size copying entry 0
 * so interpolation can read one past the end. A new table is a linear ramp; randomize overwrites
 * it with seeded noise, the same seed giving the same table.
 */
import java.util.Random;

public class sampletablec {

	short[][] sample; //  sample[i][j]
	int size;
	long seed;
	double exponent;
	sampletablec( int n ){
		resize( n );
	}

	void resize( int n ){
		size = n;
		int nch = music_playerc.num_channels;
		sample = new short[ n + 1 ][ nch ];
		for( int i=0 ; i < n ; i++){
			// Ramp from −32767 to 32767: for n 8, entry 0 is −32767 and entry 7 is 32767.
			double x = (double) i / ( n-1 );
			x = x * 2 - 1;
			for( int j=0 ; j < nch ; j++ ){
				sample[ i ][ j ] = (short) (x * 32767 );
			}
		}
		for( int j=0 ; j < nch ; j++){
			sample[ n ][ j ] = sample[ 0 ][ j ];
		}
	}
	
	public static short clip( double x ){
		double y = x;
		if( y > 1 ){
			y = 1;
		}
		if( y < -1 ){
			y = -1;
		}
		
		return (short)(y * 32766 );
	}
	
	
	void randomize( long seed ){

		int nch = music_playerc.num_channels;
		this.seed = seed;

		Random random = new Random( seed );

		for( int j=0 ; j < nch ; j++ ){
			double acc = 0;
			for( int i=0 ; i < size ; i++ ){
				double r = random.nextFloat() - 0.5;
				double fac = 1.0 / (i+1);
				// Keeps i/(i+1) of the running value and adds a new value in [−0.5, 0.5), then
				// scales by 1/√(i+1).
				acc = acc * (1-fac) + r;
				sample[ i ][ j ] = clip( acc * Math.sqrt(fac) );
			}
			sample[ size ][ j ] = sample[ 0 ][ j ];
		}

	}

}
