import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * Does what a user does: answers the option panes the code under test shows, from a thread of
 * its own, and uses the mouse.
 */
public class User {
  /** The message of the last pane answered. */
  static volatile Object message;

  /**
   * Each step is, in turn, a Runnable that runs while the next pane shows (to fill its fields) or
   * the value that answers it.
   */
  static void answer(final Object... steps) {
    Thread thread = new Thread(() -> {
      try{
        JOptionPane last = null;
        for(Object step : steps) {
          JOptionPane pane = null;
          for(int i=0; i<400 && (pane==null || pane==last); i++) {
            Thread.sleep(50);
            pane = find();
          }
          final JOptionPane shown = pane;
          if(step instanceof Runnable) SwingUtilities.invokeAndWait((Runnable)step);
          else {
            SwingUtilities.invokeAndWait(() -> {
              message = shown.getMessage();
              shown.setValue(step);
            });
            last = shown;
          }
        }
      }catch (Exception e){e.printStackTrace();}
    });
    thread.setDaemon(true);
    thread.start();
  }
  /** Runs each test on the event dispatch thread, where the editor's handlers run. */
  static TestRule on_edt() {
    return (base, description) -> new Statement(){
      public void evaluate() throws Throwable {
        final Throwable[] failed = {null};
        SwingUtilities.invokeAndWait(() -> {
          try{
            base.evaluate();
          }catch (Throwable t){failed[0] = t;}
        });
        if(failed[0]!=null) throw failed[0];
      }
    };
  }
  /** Sends the mouse event id (MouseEvent.MOUSE_PRESSED, ...) to c at x, y. */
  static void mouse(Component c, int id, int x, int y, int clicks) {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false));
  }
  static JOptionPane find() {
    for(Window w : Window.getWindows())
      if(w.isShowing()) {
        JOptionPane pane = find(w);
        if(pane!=null) return pane;
      }
    return null;
  }
  private static JOptionPane find(Container c) {
    for(Component comp : c.getComponents()) {
      if(comp instanceof JOptionPane && comp.isShowing()) return (JOptionPane)comp;
      if(comp instanceof Container) {
        JOptionPane pane = find((Container)comp);
        if(pane!=null) return pane;
      }
    }
    return null;
  }
}
