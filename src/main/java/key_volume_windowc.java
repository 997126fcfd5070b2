/*
 * Builds a window with one label-and-spinner row for each character of the stored "keys"
 * preference, which falls back to keyboard72_panelc.keys. Each spinner's value, from -99 to 99, is
 * saved under "key_db_octave" plus its row position. Rows are only ever appended, so row i always
 * pairs the i-th label, the i-th spinner and the i-th key character. The static prefs must be
 * assigned before a window is built, because the constructor reads it at once.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class key_volume_windowc extends JFrame2 implements ChangeListener, ActionListener
{
 /**
  * Both vectors grow together in add_key, so their sizes stay equal and one index addresses a
  * whole row.
  */
 Vector<JSpinner> spinner_vec=new Vector<JSpinner>();
 Vector<JLabel> label_vec=new Vector<JLabel>();

 static Preferences prefs;  //set by keyboard72_app.java


 key_volume_windowc(int x,int y, int wid, int hi)
 {
 super("octave volume ","key_volume_settings",x,y,wid,hi);

 setVisible(true);
 getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));


 String keys=keyboard72_panelc.keys;
 int temp=prefs.get("keys",keys).length();

 for(int i=0; i<temp; i++)  add_key();

}

/**
 * The new row's position is the current spinner count, so the keys string must be longer than that
 * count or substring throws; a missing stored value starts the spinner at 0.
 */
void add_key()
{
 String keys=keyboard72_panelc.keys;
 String keys2=prefs.get("keys",keys);
 int index=spinner_vec.size();
 String temp2=keys2.substring(index,index+1);
 JPanel panel=new JPanel();
 panel.setLayout(new GridLayout(1,2));
 JLabel key_panel_label=new JLabel(temp2);
 panel.add(key_panel_label);
 label_vec.add(key_panel_label);
 JSpinner spinner;
 int temp=prefs.getInt("key_db_octave"+index,0);
 spinner=new JSpinner(new SpinnerNumberModel(temp, -99, 99, 1));
 spinner.addChangeListener(this);

 panel.add(spinner);
 getContentPane().add(panel);
 spinner_vec.add(spinner);
 // Rows are added while the window is showing, so each is laid out at once.
 validate();

 }//end of add_key

/**
 * When the keys string has grown, the missing rows are appended in order; when it has shrunk, the
 * extra rows stay as they are.
 */
public void update_labels()
{	
String keys=keyboard72_panelc.keys;
String keys2=prefs.get("keys",keys);
int length=keys2.length(); 
for(int i=0; i<length; i++)
 {
  if(i<spinner_vec.size())
  {
  String temp2=keys2.substring(i,i+1);
  label_vec.get(i).setText(temp2);
  }
  else  add_key();
 }
     
}


   public void
   stateChanged(ChangeEvent e)
    {
    // The spinner that fired is found by identity, and its position in the vector picks the
    // preference key it writes.
    for(int i=0; i<spinner_vec.size(); i++)
    {
     JSpinner spinner=spinner_vec.get(i);
     if(e.getSource()==spinner)
      {
       Number value=((Number)spinner.getValue());
       int temp=value.intValue();
       prefs.putInt("key_db_octave"+i,temp);
      }
    }
    }  // end of state change
	
	
   public void
   actionPerformed( ActionEvent e )
   {
   }

}    //end of key_volume_windowc
