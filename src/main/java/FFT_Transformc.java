/**
 * In-place radix-2 complex FFT over data[i][0] (real part) and data[i][1] (imaginary part).
 * data.length must be a power of two. Neither direction is scaled; the callers scale.
 */
public class FFT_Transformc
{
static void perform(float[][] data, boolean inverse)
{
 int n=data.length;
 float temp;

 // bit-reversal reordering
 for(int i=1, j=0; i<n; i++)
 {
  int bit=n>>1;
  // j holds i with its bits reversed; this adds one to j from its top bit down, each set bit
  // clearing and carrying lower.
  for(; (j&bit)!=0; bit>>=1) j^=bit;
  j^=bit;
  // Swapping only when i<j exchanges each pair once, since a second swap would undo the first.
  if(i<j)
   for(int c=0; c<2; c++) {temp=data[i][c]; data[i][c]=data[j][c]; data[j][c]=temp;}
 }

 // butterflies; the inverse turns the other way round the unit circle
 for(int len=2; len<=n; len<<=1)
 {
  int half=len>>1;
  double angle=(inverse ? 2.0 : -2.0)*Math.PI/len;
  for(int k=0; k<half; k++)
  {
   double wr=Math.cos(angle*k), wi=Math.sin(angle*k);
   for(int i=k; i<n; i+=len)
   {
    float[] a=data[i], b=data[i+half];
    double tr=b[0]*wr-b[1]*wi, ti=b[0]*wi+b[1]*wr;
    b[0]=(float)(a[0]-tr); b[1]=(float)(a[1]-ti);
    a[0]=(float)(a[0]+tr); a[1]=(float)(a[1]+ti);
   }
  }
 }
} // end of perform()

} // end class
