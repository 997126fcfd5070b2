/*
 * Starts the keyboard program. main reads the command line and hands this object to the Swing
 * event thread, where run shares one Preferences store with the settings window classes, builds
 * those windows, and then builds the main frame with its panel, menu and status bar. Menu items
 * send short action command strings back to actionPerformed, which opens the matching window or
 * toggles show-keys and sustain. The windows are kept in static fields so that static helpers such
 * as change_length and write_changes can reach them after run has finished.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintWriter;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

class keyboard72_app implements Runnable ,ActionListener,WindowListener
{
 static JFrame keyboard72_window;

 static key_volume_windowc kv_win;
 static edo_settings_window edo_win;
 static equalizer_windowc equalizer_window;
 static boolean show_keys=true;
 static JCheckBoxMenuItem show_keys_mi;
 static JCheckBoxMenuItem sustain_mi;
 static spinner_settings_window sps_win;
 static keyboard72_panelc keyboard72_panel;
 static JLabel statusBar;
 
 static void write_changes(PrintWriter pw2)
 {
  sps_win.write_changes(pw2);
 }
 
 
 /**
  * Scales the stored h_len, which is 2.0 when unset, and pushes the result into the instrument
  * window's spinner; for example, factor 0.5 with h_len 2.0 sets 1.0. It needs sps_win, so it
  * works only after run.
  */
 static void change_length(double factor)
 {
 double h_len=keyboard72_panelc.prefs.getDouble("h_len",2.0);	
 sps_win.h_len_spinner.setValue(h_len*factor);
 }
 
 
 public static void main(String[] args) throws java.lang.Exception
{
	for(int i=0; i<args.length; i++)
	{
	 // Only "-mono" is recognised, and it sets the channel count to 1 before any window exists;
	 // other arguments are ignored.
	 if(args[i].equals("-mono"))  music_playerc.num_channels=1;
	}
	
  // run then builds every Swing component on the event dispatch thread.
  SwingUtilities.invokeLater(new  keyboard72_app());
}

	public void windowActivated(WindowEvent windowEvent){}
	public void windowClosed(WindowEvent windowEvent){}
	/**
	 * Closing the main frame ends the whole process, settings windows included.
	 */
	public void windowClosing(WindowEvent windowEvent){try{System.exit(0);}catch(SecurityException e){e.printStackTrace();}}
	public void windowDeactivated(WindowEvent windowEvent){}
	public void windowDeiconified(WindowEvent windowEvent){}
	public void windowIconified(WindowEvent windowEvent){}
	public void windowOpened(WindowEvent windowEvent){}	

public void actionPerformed( ActionEvent e )
{
 String temp=e.getActionCommand();
 System.out.println(temp);
  
 // Each string must match one given in create_menu; the checks are independent, so an unknown
 // command only gets printed.
 if(temp.equals("edo")) edo_win.setVisible(true);
 if(temp.equals("eq")) equalizer_window.setVisible(true);
 if(temp.equals("ins")) sps_win.setVisible(true);
 if(temp.equals("oct_vol")) kv_win.setVisible(true);
 if(temp.equals("show_keys")) show_keys=show_keys_mi.isSelected();	
 if(temp.equals("sustain"))		
 {
  // The new sustain state is written out through keyboard72_panelc before the status text is
  // redrawn to match it.
  keyboard72_panelc.sustain_on=sustain_mi.isSelected();
  keyboard72_panelc.write_sustain();
  update_status_bar();	 
 }
}

/**
 * statusBar is null until run creates it, so this must not be called any earlier.
 */
static void update_status_bar()
{	
String status="sustain: ";

if(keyboard72_panelc.sustain_on==true) status+="on"; else status+="off";
statusBar.setText(status);
}

JCheckBoxMenuItem create_checkbox_menu_item(String name, String action_command)
{
 JCheckBoxMenuItem mI=new JCheckBoxMenuItem(name);
 mI.addActionListener(this);
 mI.setActionCommand(action_command);
 return mI;
}

JMenuItem create_menu_item(String name, String action_command)
{
 JMenuItem mI=new JMenuItem(name);
 mI.addActionListener(this);
 mI.setActionCommand(action_command);
 return mI;
}

     JMenuBar create_menu()	{
	JMenuBar mb=new JMenuBar();
    	JMenu menu=new JMenu("options");
	menu.add(create_menu_item("edo         ","edo"));
	menu.add(create_menu_item("equalizer   ","eq"));
	menu.add(create_menu_item("instrument  ","ins"));
	menu.add(create_menu_item("octave volume"   ,"oct_vol"));
	show_keys_mi=create_checkbox_menu_item("show keys"     ,"show_keys"); show_keys_mi.setSelected(show_keys);
	menu.add(show_keys_mi);
	  {
	   // The checkbox starts from keyboard72_panelc's static sustain flag, read before the panel
	   // object is created.
	   sustain_mi=create_checkbox_menu_item("sustain"     ,"sustain"); sustain_mi.setSelected(keyboard72_panelc.sustain_on);
	   menu.add(sustain_mi);
	  }
	mb.add(menu);
	return mb; }

public void run()
   {

 // One Preferences object is copied into the three window classes before any of them is built,
 // because key_volume_windowc's constructor reads prefs immediately.
 edo_settings_window.prefs=keyboard72_panelc.prefs;
 spinner_settings_window.prefs=keyboard72_panelc.prefs;
 key_volume_windowc.prefs=keyboard72_panelc.prefs;

 sps_win=new spinner_settings_window(941,39,348,135);
 kv_win=new key_volume_windowc(0,0,348,135);
 equalizer_window=new equalizer_windowc(940,487,348,221);
 edo_win=new edo_settings_window(943,377,160,128);


 keyboard72_window=new JFrame2("jordan's virtual 72edo Isomorphic keyboard","main_window",14,36,925,679);
 keyboard72_window.setJMenuBar(create_menu());
      keyboard72_panel=new keyboard72_panelc();
      keyboard72_window.addKeyListener(keyboard72_panel);

      keyboard72_window.addWindowListener(this);
   keyboard72_panel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F11"), "none");


// Created before update_status_bar runs at the end of run, which gives it its first text.
statusBar = new JLabel();

 keyboard72_window.getContentPane().add(keyboard72_panel);
 keyboard72_window.getContentPane().add(statusBar,BorderLayout.SOUTH);
 
 keyboard72_window.setVisible(true);
 
 update_status_bar();	 
 
   }  // end of run()

}
