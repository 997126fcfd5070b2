/*
 * Settings window whose spinners edit the tuning (edo), the x and y steps and the square size.
 * Each spinner starts from preferences, and on every change its value is stored, copied into the
 * matching static field of keyboard72_panelc and followed by a repaint of the keyboard panel.
 * Changing edo also recomputes both steps from the intervals chosen in the two combo boxes.
 * stateChanged finds the spinner that fired through two parallel vectors filled by create_spinner.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class edo_settings_window extends JFrame2 implements ChangeListener, ActionListener{
    /**
     * Parallel to spinner_name: the spinner at index i has its preference key and role at index i
     * of spinner_name.
     */
    Vector<JSpinner> spinner_vec;
    Vector<String> spinner_name;
    JSpinner edo_sp, xsp, ysp;

    double interval_float[]={1.5, 1.25, 5.0/3.0, 4.0/3.0, 8.0/5.0, 6.0/5.0};
    String interval_string[]={"3/2", "5/4", "5/3", "4/3", "8/5", "6/5"};
    JComboBox xcb, ycb;

    static Preferences prefs;

    edo_settings_window(int x, int y, int w, int h){
        super("edo", "edo", x, y, w, h);

        spinner_vec=new Vector<JSpinner>();
        spinner_name=new Vector<String>();

        setVisible(true);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        int temp1, temp;

        temp1=keyboard72_panelc.total_n2;
        edo_sp=create_spinner("edo", "edo", new SpinnerNumberModel(temp1, 5, 1200, 1));

        temp=keyboard72_panelc.x_step2;
        xsp=create_spinner("x_step", "x step", new SpinnerNumberModel(temp, 0, 255, 1));

        temp=keyboard72_panelc.y_step2;
        ysp=create_spinner("y_step", "y step", new SpinnerNumberModel(temp, 0, 255, 1));

        xcb=create_combobox("x interval", interval_string);

        ycb=create_combobox("y interval", interval_string);

        // Combo selections are not stored, so every start uses 3/2 for x and 5/4 for y.
        ycb.setSelectedIndex(1);

        temp=keyboard72_panelc.sq_size2;
        // The sq_size spinner is not kept in a field; stateChanged recognises it by its name
        // alone.
        create_spinner("sq_size", "sq size", new SpinnerNumberModel(temp, 4, 100, 1));

        pack();
    }

    public void actionPerformed(ActionEvent e) {
    }

    public JButton create_button(String text){
      JButton b=new JButton(text);
      b.addActionListener(this);
      b.setActionCommand(text);
      return b;
    }

    public JComboBox create_combobox(String text, String a[]){
        JPanel p=new JPanel();
        p.setLayout(new GridLayout(1, 2));
        p.add(new JLabel(text));
        JComboBox cb=new JComboBox(a);
        p.add(cb);
        getContentPane().add(p);
        return cb;
    }

    public JSpinner create_spinner(String name, String text, SpinnerNumberModel m){
        JPanel p=new JPanel();
        p.setLayout(new GridLayout(1, 2));
        p.add(new JLabel(text));
        // A stored value replaces the model's initial value, which was taken from
        // keyboard72_panelc.
        m.setValue(prefs.getInt(name, m.getNumber().intValue()));
        JSpinner spinner=new JSpinner(m);
        spinner.addChangeListener(this);
        p.add(spinner);
        getContentPane().add(p);
        spinner_vec.add(spinner);
        spinner_name.add(name);
        return spinner;
    }

    public void stateChanged(ChangeEvent e) {
        JSpinner spinner;

        for(int i=0; i<spinner_vec.size(); i++){
            spinner=spinner_vec.get(i);

            if(e.getSource()==spinner){

                String name=spinner_name.get(i);
                int temp=((Number)spinner.getValue()).intValue();

                prefs.putInt(spinner_name.get(i), temp);

                if(name.equals("edo")){
                    int edo=temp;

                    int k;
                    // The combo index selects the ratio from interval_float, whose order matches
                    // interval_string. Example: edo 12 with 3/2 gives log2(1.5)·12 ≈ 7.02, rounded
                    // to 7, and 5/4 on y gives about 3.86, rounded to 4.
                    k=xcb.getSelectedIndex();

                    // number of edo steps closest to the chosen just interval
                    int x_temp=(int)Math.round(Math.log(interval_float[k])*
                        edo/Math.log(2));

                    k=ycb.getSelectedIndex();

                    int y_temp=(int)Math.round(Math.log(interval_float[k])*
                        edo/Math.log(2));
                        
                    // Setting these spinners fires their own change events when the value differs,
                    // so this method runs again for x_step and y_step, which stores and applies
                    // the new steps.
                    xsp.setValue(x_temp);
                    ysp.setValue(y_temp);

                    keyboard72_panelc.total_n=temp;
                }

                if(name.equals("x_step")){
                    keyboard72_panelc.x_step=temp;
                }
                if(name.equals("y_step")){
                    keyboard72_panelc.y_step=temp;
                }
                if(name.equals("sq_size")){
                    keyboard72_panelc.sq_size=temp;
                }

                // Repaints after any spinner change so the keyboard shows the new values.
                keyboard72_app.keyboard72_panel.repaint();
            }
        }
    }
}
