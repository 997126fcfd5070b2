/*
 * Modal dialog that edits the equalizer's dB limits, sample rate and window function, all read
 * from and written to the preferences node it is given. Pressing ok stores every value, sets
 * equalizerc.window_function and sets ok, while cancel only hides the dialog. Because the dialog
 * is modal, a caller's setVisible(true) returns once it is hidden, and the caller then checks ok
 * to decide whether to apply the new settings.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class equalizer_options_dialogc extends JDialog implements ActionListener{
    Preferences prefs;
    JSpinner min_spinner, max_spinner, sample_rate_spinner;
    JComboBox window_function_combobox;
    /**
     * The selected index, not the text, is stored and passed to equalizerc.window_function, so
     * reordering these entries changes what saved indices mean.
     */
    String window_function_names[]={
      "Rectangular",
      "Triangular",
      "3rd order B-Spline",
      "Parzen",
      "Welch",
      "Cosine",
      "Hanning",
      "Gaussian \u03c3 = 0.4",
      "Gaussian \u03c3 = 0.2",
      "Gaussian \u03c3 = 0.1",
    };

    /**
     * Stays false if the dialog is cancelled or closed from its title bar.
     */
    boolean ok=false;

    equalizer_options_dialogc(Frame frame, Preferences prefs_in){
        super(frame, "options", true);
        prefs=prefs_in;
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        int temp=prefs.getInt("min", -60);
        // The ranges keep min at or below 0 and max at or above 0, so min never exceeds max and 0
        // always lies inside the range.
        min_spinner=create_spinner("min", new SpinnerNumberModel(temp, -60, 0, 1));

        temp=prefs.getInt("max", 60);
        max_spinner=create_spinner("max", new SpinnerNumberModel(temp, 0, 60, 1));

        temp=prefs.getInt("sample_rate", 48000);
        sample_rate_spinner=create_spinner("sample_rate",
          new SpinnerNumberModel(temp, 8000, 192000, 100));

        JPanel p=new JPanel();
        p.setLayout(new GridLayout(1, 2));
        p.add(new JLabel("window: "));
        window_function_combobox=new JComboBox(window_function_names);
        p.add(window_function_combobox);

        temp=prefs.getInt("window_function_index", 0);
        // A stored index outside 0 to 9 makes setSelectedIndex throw.
        window_function_combobox.setSelectedIndex(temp);

        getContentPane().add(p);

        JPanel button_panel=new JPanel();
        button_panel.setLayout(new GridLayout(1, 2));
        button_panel.add(create_button("ok"));
        button_panel.add(create_button("cancel"));
        getContentPane().add(button_panel);

        pack();

    }

    public void actionPerformed(ActionEvent e) {
        String a=e.getActionCommand();

        if(a.equals("ok")){
            Number temp;
            temp=(Number)min_spinner.getValue();
            Number temp2=(Number)max_spinner.getValue();

            prefs.putInt("min", temp.intValue());
            prefs.putInt("max", temp2.intValue());

            temp=(Number)sample_rate_spinner.getValue();
            prefs.putInt("sample_rate", temp.intValue());

            setVisible(false);

            int temp_i;
            temp_i=window_function_combobox.getSelectedIndex();
            prefs.putInt("window_function_index", temp_i);
            // equalizer_windowc compares the stored index with its own copy after the dialog
            // closes to decide whether to flag a change.
            equalizerc.window_function=temp_i;

            ok=true;
        }

        if(a.equals("cancel")){
            setVisible(false);
        }
    }        

    public JButton create_button(String text){
      JButton b=new JButton(text);
      b.addActionListener(this);
      b.setActionCommand(text);
      return b;
    }

    /**
     * These spinners get no listener; their values are read only when ok is pressed.
     */
    public JSpinner create_spinner(String name, SpinnerNumberModel m){
        JPanel p=new JPanel();
        p.setLayout(new GridLayout(1, 2));
        p.add(new JLabel(name));
        JSpinner spinner=new JSpinner(m);
        p.add(spinner);
        getContentPane().add(p);
        return spinner;
    }
}
