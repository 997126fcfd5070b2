/**
 * Overlap-add FFT equalizer. With num_bands = n the working FFT block is 2^(n+1) samples and each
 * input block is 2^n samples, zero-padded to the full FFT size.
 */
public class equalizerc
{
float[][] FFT_data;               //Audio Buffer used for the FFT transforms
float[][] FFT_data2;              //Audio Buffer used for the FFT transforms
float[] filter_gain;

float[][] buffer_in;              //Buffer for incoming audio samples
float[][] buffer_out;             //Output buffer
int       index=0;                  //Index pointer for inserting incoming samples into the input buffer
int     num_bands;
static boolean eq_enabled=true;

static int window_function=0;
static int  Rectangular_WINDOW=0;
static int  Triangular_WINDOW=1;
static int  Order3_Spline_WINDOW=2;
static int  Parzen_WINDOW=3;
static int  Welch_WINDOW=4;
static int  Cosine_WINDOW=5;
static int  Hanning_WINDOW=6;
static int  Gaussian_WINDOW=7;

equalizerc(int num_bands)
{
//Construction-Time: num_bands sets the resolution of the filter

 FFT_data   = new float[1 << (num_bands + 1)][2];  //  size a power of 2  note: the first size is 1 << num_bands + 1
 FFT_data2  = new float[1 << (num_bands)][2];      //  size a power of 2  note: the first size is 1 << num_bands
 // Only bins 0..length/2 of the filter are kept, because the response is applied symmetrically.
 // For n = 9 that is 513 entries.
 filter_gain   = new float[(1 << num_bands)+1 ];           //  half the size of FFT_data, plus one

 buffer_in  = new float[1 << (num_bands)][2];
 // Twice the input block, so the tail of one filtered block can be added to the head of the next.
 buffer_out = new float[1 << (num_bands + 1)][2];

 this.num_bands=num_bands;
} // end of constructor

/**
 * Gain for bin i, interpolated between octave points: n = floor(log2 i) picks db_values[n] and
 * db_values[n+1]. For i = 6, n = 2 and the fraction is about 0.585. i must be at least 1 and
 * db_values needs index n+1.
 */
public float get_vol(int i, int[] db_values)
{
 float f=i;
 float ret=0;
 int n=(int)(Math.log(f)/ Math.log(2.0));

 f=(float)(Math.log(f)/ Math.log(2.0));
 f=f-n;
 ret=get_db_value(db_values[n+1] )*(f) +get_db_value(db_values[n])*(1.0f-f);
 return ret;
}

/**
 * Converts decibels to a linear amplitude, 10^(dB/20). 0 gives 1.0 and 20 gives 10.0.
 */
public float get_db_value(float in)
{
 float out=(float)Math.exp(  Math.log(10.0)*(in/20.0)    );
 return out;
}

/**
 * Tapers only the real part of the filter's impulse response, from index 1 to length/4 and
 * mirrored at length - i. Index 0 stays unscaled. Values past the window are expected to be zero
 * already, which update_filter ensures.
 */
void apply_window_function()
{
 float temp;
 int length=FFT_data.length;

  if(window_function==Triangular_WINDOW)
   for(int i=1; i<=(length>>2);i++)
    {
     temp=1.0f-((float) i/(length>>2 ));
     FFT_data[i][0] *=temp;
     FFT_data[length-i][0] *=temp;
    }

 if(window_function==Order3_Spline_WINDOW)
  for(int i=1; i<=(length>>2);i++)
   {
    temp=((float) i/(length>>2 ));
    if (temp<1.0/3.0)   {temp=(temp*3.0f+1.0f)/2.0f; temp=(temp-(temp*temp)+0.5f)*(4.0f/3.0f);}
    else {temp=(1.0f-temp); temp=(temp*temp*3.0f)/2.0f;}
    FFT_data[i][0] *=temp;
    FFT_data[length-i][0] *=temp;
   }

 if(window_function==Parzen_WINDOW)
  for(int i=1; i<=(length>>2);i++)
  {
   temp=((float) i/(length>>2 ));
   if(temp < 0.5        ) {temp=1.0f- (6*temp*temp*(1.0f-temp ));}
             else {temp=2*((1.0f-temp )*(1.0f-temp )*(1.0f-temp ));}
   FFT_data[i][0] *=temp;
   FFT_data[length-i][0] *=temp;
  }

 if(window_function==Welch_WINDOW)
  for(int i=1; i<=(length>>2);i++)
  {
   temp=((float) i/(length>>2 ));
   temp=1.0f-(temp*temp);
   FFT_data[i][0] *=temp;
   FFT_data[length-i][0] *=temp;
  }

 if(window_function==Cosine_WINDOW)
  for(int i=1; i<=(length>>2);i++)
  {
   temp=(float)Math.cos( (((float)i*Math.PI)/((length>>2)*2)) );
   FFT_data[i][0] *=temp;
   FFT_data[length-i][0] *=temp;
  }

 if(window_function==Hanning_WINDOW)
  for(int i=1; i<=(length>>2);i++)
  {
   temp=(float)Math.cos( (((float)i*Math.PI)/((length>>2)*2)) );
   temp=temp*temp;
   FFT_data[i][0] *=temp;
   FFT_data[length-i][0] *=temp;
  }


 // Three Gaussian widths share slots 7 to 9. A smaller dev gives a narrower taper.
 if(window_function==Gaussian_WINDOW)   apply_gaussian_window_function(0.4f);
 if(window_function==Gaussian_WINDOW+1) apply_gaussian_window_function(0.2f);
 if(window_function==Gaussian_WINDOW+2) apply_gaussian_window_function(0.1f);
}

/**
 * Gaussian taper in units of length/4. With dev 0.4 the last index gets exp(-0.5 * 2.5^2), about
 * 0.044.
 */
void apply_gaussian_window_function(float dev)
{
 int length=FFT_data.length;
 float temp;
 for(int i=1; i<=(length>>2);i++)
 {
   temp=i/dev;
   temp=temp/(length>>2);
   temp=(float)Math.exp(-(temp*temp)*0.5) ;
   FFT_data[i][0] *=temp;
   FFT_data[length-i][0] *=temp;
  }
}

/**
 * Builds filter_gain in stages. The desired magnitude is sampled per bin, inverse-transformed into a
 * short impulse response, zero-padded to the double-length buffer, windowed, and transformed
 * forward. Run it before filtering, because filter_gain starts as all zeros and would silence the
 * output.
 */
void update_filter(int[] db_values)
{
  int length=FFT_data.length;
  int length2=FFT_data2.length;

for(int i=0; i<length2; i++) FFT_data2[i][0]=0;
for(int i=0; i<length2; i++) FFT_data2[i][1]=0;

// The response is mirrored so the inverse transform gives a real, even impulse response.
for(int i=1; i<(length2>>1); i++){FFT_data2[i][0]=get_vol(i,db_values); FFT_data2[length2-i][0]=get_vol(i,db_values);}
if(num_bands>0) FFT_data2[length2>>1][0]=get_db_value(db_values[num_bands-1]);
// Bin 0 has no octave, since log2(0) is undefined, so it copies bin 1.
FFT_data2[0][0]=FFT_data2[1][0];

FFT_Transformc.perform(FFT_data2,true);

// Divided by length2 for this unscaled inverse transform, and by length for the unscaled forward and
// inverse pair that filter1 and filter2 run, so 0 dB passes the input at its own level.
for(int i=0; i<length2; i++) FFT_data2[i][0]/=length2;
for(int i=0; i<length2; i++) FFT_data2[i][0]/=length;
for(int i=0; i<length2; i++) FFT_data2[i][1]=0.0f;

for(int i=0; i<length; i++)
{
  FFT_data[i][0]=0.0f;
  FFT_data[i][1]=0.0f;
}
// Keeps the first and last length2/2 taps, the two-sided impulse response around index 0, and
// leaves the middle zero.
for(int i=0; i<length; i++)
{
    if((i<(length2>>1))  | (i>=(length-(length2>>1))) )
     FFT_data[i][0]=((FFT_data2[i&(length2-1)][0]));
}

apply_window_function();

FFT_Transformc.perform( FFT_data , false );

// Only the real part is kept. The response is treated as zero-phase.
for(int i=0; i<=(length>>1); i++){ filter_gain[i]=FFT_data[i][0]; }

} // end function


/**
 * Processes one mono buffer in place, delaying it by one block. index wraps over the full FFT
 * length, and the input is stored in the two columns of buffer_in as two halves.
 */
void filter1(float[] buffer,int buffer_len)
{
 if(eq_enabled==false) return;
 int length=FFT_data.length;

 for(int i=0;i<buffer_len;i++)
  {
   // length must be a power of two for this mask to wrap.
   index= (index+1)&(length-1);

   if(index==0)
   {
    for(int i2=0; i2<length; i2++)
    {
     FFT_data[i2][0]=0.0f;
     FFT_data[i2][1]=0.0f;
    }
    // The block is centred at length/4, which leaves room for the two-sided impulse response on
    // both sides.
    for(int i2=0; i2<( length>>1);i2++)   FFT_data[i2+(length>>2)][0]=buffer_in[i2][0];
    for(int i2=0; i2<( length>>1);i2++)   FFT_data[i2+(length>>2)][1]=buffer_in[i2][1];


    FFT_Transformc.perform( FFT_data , false  );

    // Bin 0 and bin length/2 have no mirror bin, so they are scaled outside the loop.
    FFT_data[ 0 ][0]=FFT_data[ 0 ][0]*filter_gain[ 0 ];
    FFT_data[ 0 ][1]=FFT_data[ 0 ][1]*filter_gain[ 0 ];
    for(int i2=1; i2<(length>>1); i2++)
    {
     FFT_data[ i2 ][0]=FFT_data[ i2 ][0]*filter_gain[ i2 ];
     FFT_data[ i2 ][1]=FFT_data[ i2 ][1]*filter_gain[ i2 ];
     FFT_data[ length-i2 ][0]=FFT_data[ length-i2 ][0]*filter_gain[ i2 ];
     FFT_data[ length-i2 ][1]=FFT_data[ length-i2 ][1]*filter_gain[ i2 ];
    }
    FFT_data[ length>>1 ][0]=FFT_data[ length>>1 ][0]*filter_gain[ length>>1 ];
    FFT_data[ length>>1 ][1]=FFT_data[ length>>1 ][1]*filter_gain[ length>>1 ];

    FFT_Transformc.perform( FFT_data , true  );

    // overlap-add the filtered block into the output buffer
    int offset=(length>>1);
    for(int i2=0; i2<(length>>1); i2++) {  buffer_out[i2][0]=buffer_out[i2][1];}
    for(int i2=0; i2<(length>>1); i2++) {  buffer_out[i2+offset][0]=buffer_out[i2+offset][1]+FFT_data[i2][0]; buffer_out[i2][1]=FFT_data[i2+offset][0]+FFT_data[i2][1]; buffer_out[i2+offset][1]=FFT_data[i2+offset][1];}

   } //  new number crunching call

   // index & (half-1) picks the row and index / half picks the column, so samples fill column 0
   // and then column 1.
   buffer_in[index&((length>>1)-1)][index/(length>>1)]=buffer[i];
   //note buffer_out in the output and buffer_in is the input buffer
   buffer[i]=buffer_out[index][0];
  } //  end  for each sample
} //end of filter1()


/**
 * Stereo in place. Column 0 is ch1 and column 1 is ch2, both carried in one complex FFT as the
 * real and imaginary parts. A null channel is skipped.
 */
void filter2(float[] ch1,  float[] ch2,  int buffer_len)
{
 if(eq_enabled==false) return;
 int length=FFT_data.length;

 for(int i=0;i<buffer_len;i++)
  {
   // Wraps every half FFT length, which is one input block.
   index= (index+1)&((length>>1)-1);

   if(index==0)
   {
    for(int i2=0; i2<length; i2++)
    {
     FFT_data[i2][0]=0.0f;
     FFT_data[i2][1]=0.0f;
    }
    for(int i2=0; i2<( length>>1);i2++)   FFT_data[i2+(length>>2)][0]=buffer_in[i2][0];
    for(int i2=0; i2<( length>>1);i2++)   FFT_data[i2+(length>>2)][1]=buffer_in[i2][1];


    FFT_Transformc.perform( FFT_data , false  );

    FFT_data[ 0 ][0]=FFT_data[ 0 ][0]*filter_gain[ 0 ];
    FFT_data[ 0 ][1]=FFT_data[ 0 ][1]*filter_gain[ 0 ];
    for(int i2=1; i2<(length>>1); i2++)
    {
     FFT_data[ i2 ][0]=FFT_data[ i2 ][0]*filter_gain[ i2 ];
     FFT_data[ i2 ][1]=FFT_data[ i2 ][1]*filter_gain[ i2 ];
     FFT_data[ length-i2 ][0]=FFT_data[ length-i2 ][0]*filter_gain[ i2 ];
     FFT_data[ length-i2 ][1]=FFT_data[ length-i2 ][1]*filter_gain[ i2 ];
    }
    FFT_data[ length>>1 ][0]=FFT_data[ length>>1 ][0]*filter_gain[ length>>1 ];
    FFT_data[ length>>1 ][1]=FFT_data[ length>>1 ][1]*filter_gain[ length>>1 ];

    FFT_Transformc.perform( FFT_data , true  );
    // Overlap-add: the previous block's tail plus the new block's head becomes the output for the
    // next block period.
    for(int i2=0; i2<(length>>1); i2++) {  buffer_out[i2][0]=buffer_out[i2+(length>>1)][0]+FFT_data[i2][0]; buffer_out[i2][1]=buffer_out[i2+(length>>1)][1]+FFT_data[i2][1];}
    for(int i2=0; i2<(length>>1); i2++) {  buffer_out[i2+(length>>1)][0]=FFT_data[i2+(length>>1)][0]; buffer_out[i2+(length>>1)][1]=FFT_data[i2+(length>>1)][1];}

   } //  new number crunching call

   if(ch1 != null) { buffer_in[index][0]=ch1[i]; ch1[i]=buffer_out[index][0]; }
   if(ch2 != null) { buffer_in[index][1]=ch2[i]; ch2[i]=buffer_out[index][1]; }

  } //  end  for each sample
} //end of filter2()


} // end class
