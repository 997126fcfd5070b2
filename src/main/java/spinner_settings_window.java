/*
 * A settings window of labelled rows, most with a number spinner and one with a text field, each
 * initialised from a static Preferences node and falling back to the model's default. The
 * listeners write each edit straight back to the preferences, keyed by the row's id. Spinners are
 * kept in parallel vectors of controls and ids, split into double and integer kinds so values are
 * stored with the matching type. write_changes compares the preferences with a baseline of default
 * strings and prints each spinner whose value differs, then adopts that value so it is printed
 * only once. prefs must be assigned before the window is constructed, because every row reads from
 * it.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class spinner_settings_window extends JFrame2 implements ChangeListener,ActionListener{

    /**
     * Index i of spinner_vec pairs with the id at index i of spinner_name; the integer vectors
     * below follow the same pairing.
     */
    Vector<JSpinner> spinner_vec = new Vector<JSpinner>();
    Vector<String> spinner_name = new Vector<String>();
    
    Vector<JSpinner> i_spinner_vec = new Vector<JSpinner>();
    Vector<String> i_spinner_name = new Vector<String>();
    
    /**
     * Baseline value string per spinner id; it starts as the model's default and is updated by
     * write_changes.
     */
    HashMap<String,String> hash = new HashMap<String,String>();
    
    public JSpinner h_len_spinner;
    public JSpinner seed_spinner;
    
    Vector<JTextField> tf_vec = new Vector<JTextField>();
    
    static Preferences prefs;
    
    /**
     * Finds the changed spinner by identity in both lists and stores its value under its id, as a
     * double or as an int.
     */
    @Override
    public void stateChanged(ChangeEvent ce) {
        
        for( int i = 0 ; i < spinner_vec.size() ; i++ ){

            JSpinner spinner = spinner_vec.get(i);

            if( ce.getSource() == spinner ){

                double value = ((Number)spinner.getValue()).doubleValue();
                prefs.putDouble(spinner_name.get(i), value );
            }
        }

        for( int i = 0 ; i < i_spinner_vec.size() ; i++ ){

            JSpinner spinner = i_spinner_vec.get(i);

            if( ce.getSource() == spinner ){

                int value = ((Number)spinner.getValue()).intValue();
                
                prefs.putInt(i_spinner_name.get(i), value);                
            }
        }
    }    
    
    /**
     * Called when Enter is pressed in a text field; its action command is the preferences key, and
     * a changed "keys" value also refreshes the keyboard window's labels.
     */
    public void actionPerformed(ActionEvent ae) {
                
        String ac = ae.getActionCommand();

        for( int i = 0 ; i < tf_vec.size() ; i++ ){
            
            JTextField tf = tf_vec.get(i);
            
            if( tf == ae.getSource() ){
                
                prefs.put(ac, tf.getText() );
                
                if( ac.equals("keys")){
                    
                    keyboard72_app.kv_win.update_labels();
                }
            }            
        }
    }           
    
    spinner_settings_window( int x, int y, int width, int height ){
                
        super("instrument ","ins_settings",x,y,width,height);
        setVisible(true);
        
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS ));
        
        create_spinner("h_freq", "highest note freq", new SpinnerNumberModel(4000.0,0.0,24000.0,1000.0));
        
        create_spinner("h_vol", "highest note volume", new SpinnerNumberModel(80.0,-100.0,134.0,1.0));
        create_spinner("h_len", "highest note length", new SpinnerNumberModel(2,0,13,0.1));
        create_i_spinner("h_wave_length", "highest wave length", new SpinnerNumberModel(8,1,10,1));
        
        // The most recently added double spinner is the one for h_len.
        h_len_spinner = spinner_vec.get(spinner_vec.size()-1);
        
        create_spinner("len_exp", "length exponent", new SpinnerNumberModel(0.5,0,1,0.1));
        create_spinner("db_oct", "db per octave", new SpinnerNumberModel(2,0,3,0.1));
        create_i_spinner("notes_per_key", "notes per key", new SpinnerNumberModel(2,1,4,1));
        
        create_i_spinner("seed", "seed", new SpinnerNumberModel(0,Integer.MIN_VALUE,Integer.MAX_VALUE,1));
        seed_spinner = i_spinner_vec.get(i_spinner_vec.size()-1);
        
        create_text_field("keys","keys", keyboard72_panelc.keys );
        // The rows were added after the window was shown, so they are laid out here.
        validate();
    }
    
    /**
     * A spinner whose preference equals its baseline prints nothing. For example, h_freq with
     * baseline "4000.0" and a stored 5000.0 prints "h_freq,5000.0" and sets the baseline to
     * "5000.0". Because the baseline starts at the default, a value saved in an earlier session is
     * printed on the first call.
     */
    public void write_changes( PrintWriter pr )
    {
        for( int i = 0 ; i < spinner_name.size() ; i++ ){
            
            String this_name = spinner_name.get(i);
            
            String original_value = hash.get(this_name);
            
            String prefs_value = prefs.get( this_name, original_value );
            
            if( prefs_value.equals(original_value) == false ){
                
                hash.put( this_name, prefs_value );                
                pr.println( this_name + "," + prefs_value);
            }            
        }    
        
        for( int i = 0 ; i < i_spinner_name.size() ; i++ ){
            
            String this_name = i_spinner_name.get(i);
            
            String original_value = hash.get(this_name);
            
            String prefs_value = prefs.get( this_name, original_value );
            
            if( prefs_value.equals(original_value) == false ){
                
                hash.put( this_name, prefs_value );                
                pr.println( this_name + "," + prefs_value);
            }            
        }            
    }   
    
    public void create_text_field(String label_text,String prefs_id, String default_value )
    {
        JPanel p = new JPanel();
        p.setLayout( new GridLayout(1,2));
        
        p.add( new JLabel(label_text) );
        
        // The text comes from the stored preference, or from default_value if none is stored.
        JTextField tf = new JTextField( prefs.get(prefs_id,default_value) );
        
        tf.setActionCommand(prefs_id);
        tf.addActionListener(this);
        
        p.add(tf);
        
        tf_vec.add(tf);
        
        getContentPane().add(p);
        
    }    
    
    public void create_i_spinner(String id, String label_text, SpinnerNumberModel spnm)
    {
        JPanel p = new JPanel();
        p.setLayout( new GridLayout(1,2));
        
        p.add( new JLabel(label_text) );
        
        // The default is read into the baseline before setValue replaces it with the stored value,
        // so write_changes compares against the default.
        int old_value = prefs.getInt(id, spnm.getNumber().intValue() );
        hash.put( id, spnm.getNumber().toString());
        spnm.setValue( old_value );
        
        JSpinner spin = new JSpinner(spnm);

        spin.addChangeListener(this);        
        
        p.add(spin);
        
        getContentPane().add(p);
        
        i_spinner_vec.add(spin);
        
        i_spinner_name.add(id);
    }
    
    public void create_spinner(String id, String label_text, SpinnerNumberModel spnm)
    {
        JPanel p = new JPanel();
        p.setLayout( new GridLayout(1,2));
        
        p.add( new JLabel(label_text) );

        // Same order as create_i_spinner, but the value is read and stored as a double.
        double old_value = prefs.getDouble(id, spnm.getNumber().doubleValue());
        hash.put( id, spnm.getNumber().toString());
        spnm.setValue( old_value );
        
        JSpinner spin = new JSpinner(spnm);

        spin.addChangeListener(this);        
        
        p.add(spin);
        
        getContentPane().add(p);
        
        spinner_vec.add(spin);
        
        spinner_name.add(id);
    }    
}
