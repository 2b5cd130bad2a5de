import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The content of the about dialog: the program's picture and what it does.
 */
public class JMCADAbout extends JPanel {
  public JMCADAbout() {
    super(new BorderLayout(10, 10));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel(new ImageIcon(JMCAD.class.getResource("about.png"))), BorderLayout.WEST);
    add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("About_text")), BorderLayout.CENTER);
  }
}
