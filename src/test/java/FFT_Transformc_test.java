/*
 * Checks FFT_Transformc.perform against a direct DFT of 16 random complex points, once with the
 * forward sign (-1) and once with the inverse (+1). Neither side scales, so each sum is compared
 * straight with the transform's output to within 1e-4.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FFT_Transformc_test {

	@Test
	public void forward_and_inverse_match_a_plain_dft(){
		int n = 16;
		Random random = new Random( 5 );
		float[][] data = new float[ n ][ 2 ];
		for( float[] d : data ){
			d[ 0 ] = random.nextFloat() - 0.5f;
			d[ 1 ] = random.nextFloat() - 0.5f;
		}
		for( int sign : new int[]{ -1 , 1 } ){
			float[][] fft = new float[ n ][];
			// Each row is cloned because perform works in place, and data must stay the DFT's
			// input for both signs.
			for( int i=0 ; i < n ; i++ ) fft[ i ] = data[ i ].clone();
			FFT_Transformc.perform( fft , sign == 1 );
			for( int k=0 ; k < n ; k++ ){
				double re = 0, im = 0;
				for( int i=0 ; i < n ; i++ ){
					double a = sign * 2 * Math.PI * i * k / n;
					re += data[ i ][ 0 ] * Math.cos( a ) - data[ i ][ 1 ] * Math.sin( a );
					im += data[ i ][ 0 ] * Math.sin( a ) + data[ i ][ 1 ] * Math.cos( a );
				}
				assertEquals( re , fft[ k ][ 0 ] , 1e-4 );
				assertEquals( im , fft[ k ][ 1 ] , 1e-4 );
			}
		}
	}
}
