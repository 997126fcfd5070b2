/*
 * Base frame that restores its bounds from preferences when it is built and writes them back
 * whenever it is moved or resized, so each window reopens where it was left. The frame listens to
 * its own component events, and each key is pref_name followed by _x, _y, _w or _h.
 */
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

class JFrame2 extends JFrame implements ComponentListener{
    /**
     * Window geometry for every subclass is stored under this one node, with keys prefixed by the
     * name passed as pref_name.
     */
    Preferences prefs=keyboard72_panelc.prefs.node("windows");
    String name;

    JFrame2(String title, String pref_name, int x, int y, int w, int h){
      super(title);

      name = pref_name;

      addComponentListener(this);

      // A missing key falls back to the constructor argument, so on a first run x=100 gives 100.
      int xi = prefs.getInt(name+"_x", x);
      int yi = prefs.getInt(name+"_y", y);
      int wi = prefs.getInt(name+"_w", w);
      int hi = prefs.getInt(name+"_h", h);

      System.out.println(name+" "+xi+","+yi+","+wi+","+hi);

      setBounds(xi, yi, wi, hi);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
      if (e.getComponent() == this) {
        prefs.putInt(name+"_x", this.getX());
        prefs.putInt(name+"_y", this.getY());
    }
  }

    public void componentResized(ComponentEvent e) {
        if (e.getComponent() == this) {
            prefs.putInt(name+"_w", getWidth());
            prefs.putInt(name+"_h", getHeight());
    }
  }
   public void componentShown(ComponentEvent e) {
   }
 }
