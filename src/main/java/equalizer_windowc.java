/*
 * Equalizer window with one vertical slider per band, where each band's gain in dB is kept in
 * preferences under "band" plus the slider's index plus offset. Adding or removing sliders on the
 * left moves offset so the remaining sliders keep their keys, and the band count and offset are
 * saved so the layout returns on the next start. Slider moves and window function changes set
 * eq_changed, while get_band_db_array gives other code the current gains read back from
 * preferences. The menu adds and removes bands, opens the options dialog and toggles
 * equalizerc.eq_enabled.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class equalizer_windowc extends JFrame2 implements ActionListener, ChangeListener, Runnable{
    Vector<JSlider> freq_slider_vec;
    static Preferences prefs=Preferences.userRoot().node("equalizer3546435643456789");
    static int num_bands=prefs.getInt("num_bands", 12), offset=prefs.getInt("offset", 0);
    static boolean eq_changed=true;
    GridLayout gl;
    JMenuBar main_menu_bar;
    JCheckBoxMenuItem cbmi;
    int window_function_index;

    equalizer_windowc(int x, int y, int w, int h){
        super("equalizer", "equalizer", x, y, w, h);

        // The saved count is read here because num_bands is zeroed below.
        int temp=prefs.getInt("num_bands", 12);

        window_function_index=prefs.getInt("window_function_index", 0);
        equalizerc.window_function=window_function_index;

        freq_slider_vec=new Vector<JSlider>();

        // layout stuff
        gl=new GridLayout(1, 1);
        getContentPane().setLayout(gl);

        // first put the sliders in; add_slider counts num_bands back up
        num_bands=0;
        for(int i=0; i<temp; i++) add_slider(true);

        main_menu_bar=setup_menu();

        setJMenuBar(main_menu_bar);

        pack();
        setVisible(true);
    }

    JMenuItem createMenuItem(String name, JMenu menu, String action_command){
        JMenuItem temp=new JMenuItem(name);
        menu.add(temp);
        temp.setActionCommand(action_command);
        temp.addActionListener(this);
        return temp;
    }

    JMenuBar setup_menu(){
        JMenuBar menu_bar=new JMenuBar();

        JMenu menu;

        menu=new JMenu("equalizer");

        createMenuItem("add left", menu, "add_l");
        createMenuItem("remove left", menu, "remove_l");
        createMenuItem("add right", menu, "add_r");
        createMenuItem("remove right", menu, "remove_r");
        createMenuItem("options", menu, "options");
        cbmi=new JCheckBoxMenuItem("enabled");
        menu.add(cbmi);
        cbmi.setActionCommand("enabled");
        cbmi.addActionListener(this);
        cbmi.setSelected(true);

        menu_bar.add(menu);
        return menu_bar;
    }

    /**
     * Gains come from preferences, not from the sliders, and a missing key gives 0 dB. Example:
     * three bands with offset -1 read band-1, band0 and band1.
     */
    static int[] get_band_db_array(){
        int temp[]=new int[num_bands];

        for(int j=0; j<num_bands; j++){
            int k=j+offset;
            temp[j]=prefs.getInt("band"+k, 0);
        }

        return temp;
    }

    /**
     * Removing on the right drops the last slider. Removing on the left drops the first and raises
     * offset so the rest keep their keys, e.g. from offset 0 the slider that was at index 1 moves
     * to index 0 and still maps to band1. The removed band's gain stays in preferences, so adding
     * it back restores it.
     */
    void remove_slider(boolean b){
        if(num_bands<=0) return;
        num_bands--;
        if(b){
            getContentPane().remove(num_bands);
            freq_slider_vec.remove(num_bands);
        }else{
            getContentPane().remove(0);
            freq_slider_vec.remove(0);
            offset++;
        }
        validate();
    }

    /**
     * Adding on the left lowers offset first, so the new first slider maps to the key just below
     * the old first one, e.g. offset 0 gives band-1.
     */
    void add_slider(boolean b){
        JSlider temp_slider;
        int j=0, min, max;
        min=prefs.getInt("min", -60);
        max=prefs.getInt("max", 60);
        if(b) j=num_bands;
        else offset--;
        int m=j+offset;
        // The JSlider constructor requires min ≤ 0 ≤ max, which the values saved by the options
        // dialog satisfy; the stored gain is then clamped into range by the slider model.
        temp_slider=new JSlider(min, max, 0);
        temp_slider.setValue(prefs.getInt("band"+m, 0));
        temp_slider.setOrientation(JSlider.VERTICAL);
        temp_slider.setMajorTickSpacing(10);
        temp_slider.setMinorTickSpacing(1);
        temp_slider.setSnapToTicks(true);
        temp_slider.setPaintTicks(true);
        // The listener is added after the stored value is set, so building a slider writes nothing
        // back.
        temp_slider.addChangeListener(this);

        // The content pane holds only sliders, because the menu bar sits on the root pane, so its
        // child indices match freq_slider_vec.
        if(b){
            getContentPane().add(temp_slider);
            freq_slider_vec.add(temp_slider);
        }else{
            getContentPane().add(temp_slider, 0);
            freq_slider_vec.add(0, temp_slider);
        }

        num_bands++;
        gl.setColumns(num_bands);

        validate();
    }

    public void stateChanged(ChangeEvent e) {
        JSlider temp_slider;

        for(int i=0; i<num_bands; i++){
            temp_slider=freq_slider_vec.get(i);

            if(e.getSource()==temp_slider){
                int temp=temp_slider.getValue();

                int j=i+offset;
                prefs.putInt("band"+j, temp);
                eq_changed=true;
            }
        }
    }

    public void run(){
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        String a=e.getActionCommand();

        if(a.equals("add_l")){
            add_slider(false);
            // Left-side changes save offset as well, since the key of every slider depends on it.
            prefs.putInt("num_bands", num_bands);
            prefs.putInt("offset", offset);
        }
        if(a.equals("remove_l")){
            remove_slider(false);
            prefs.putInt("num_bands", num_bands);
            prefs.putInt("offset", offset);
        }
        if(a.equals("add_r")){
            add_slider(true);
            prefs.putInt("num_bands", num_bands);
        }
        if(a.equals("remove_r")){
            remove_slider(true);
            prefs.putInt("num_bands", num_bands);
        }
        if(a.equals("enabled")){
            boolean b=cbmi.isSelected();
            equalizerc.eq_enabled=b;
            for(int i=0; i<freq_slider_vec.size(); i++){
                JSlider slider=freq_slider_vec.get(i);
                slider.setEnabled(b);
            }
        }
        if(a.equals("options")){
            equalizer_options_dialogc dialog=new equalizer_options_dialogc(this, prefs);
            dialog.setVisible(true);
            if(dialog.ok==true){
              int temp=prefs.getInt("window_function_index", 0);
              if(window_function_index!=temp){
                  eq_changed=true;
                  window_function_index=temp;
              }

              // clamp slider values into the new min/max range
              int min=prefs.getInt("min", -60);
              int max=prefs.getInt("max", 60);
              for(int i=0; i<freq_slider_vec.size(); i++){
                  JSlider slider=freq_slider_vec.get(i);
                  int value=slider.getValue();
                  if(value<min) value=min;
                  if(value>max) value=max;
                  // setValue fires stateChanged when the value changes, which saves the clamped
                  // gain and sets eq_changed.
                  slider.setValue(value);
                  slider.setMinimum(min);
                  slider.setMaximum(max);
              }
            }
        }
    }            
}
