import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * Base class of every element of a model: input buttons on the left (panel_in), the element's
 * picture in the middle (panel_c) and output buttons on the right (panel_out). Output i is linked
 * to input out_obj_index[i] of the element out_obj[i].
 */
public class JMCADObject extends JPanel {
  public String ToolTipText = "";
  public String Id = "";
  public double in[] = new double[0];
  public String in_text[] = new String[0];
  public double out[] = new double[0];
  public String out_text[] = new String[0];
  public Object out_obj[] = new Object[0];
  public int out_obj_index[] = new int[0];
  public int w, h;
  public int position_visual_x, position_visual_y, size_visual_w, size_visual_h;
  public boolean isGenerator = false, isVisual = false, isSelected = false;
  public JPanel
    panel_in  = new JPanel(),
    panel_c   = new JPanel(){
      public void paintComponent(Graphics g){
        super.paintComponent(g);
        paint_info(g);
      }
    },
    panel_out = new JPanel();
  /** The settings panel edit_pre builds; null when the element has none. */
  public JPanel edit_panel;

  public JMCADObject() {
    setLayout(new BorderLayout());
    add(panel_in, BorderLayout.WEST);
    add(panel_c, BorderLayout.CENTER);
    add(panel_out, BorderLayout.EAST);
    // A click selects or unselects the element, a drag moves it and a double click opens its
    // settings in the model that holds it.
    MouseInputAdapter mouse = new MouseInputAdapter(){
      Point press = new Point();
      public void mousePressed(MouseEvent e){
        press = e.getPoint();
      }
      public void mouseDragged(MouseEvent e){
        setLocation(getX()+e.getX()-press.x, getY()+e.getY()-press.y);
        getParent().repaint();
      }
      public void mouseClicked(MouseEvent e){
        if(e.getClickCount()==2) ((JMCADDocument)getParent()).Document_Edit(JMCADObject.this);
        else if(e.getClickCount()==1) {
          isSelected = !isSelected;
          getParent().repaint();
        }
      }
    };
    panel_c.addMouseListener(mouse);
    panel_c.addMouseMotionListener(mouse);
  }

  /**
   * Refills the port buttons from the current arrays and lays the element out at w × h. The
   * links are left as they are.
   */
  public void init() {
    panel_in.removeAll();
    panel_out.removeAll();
    panel_in.setLayout(new GridLayout(in.length, 1));
    panel_out.setLayout(new GridLayout(out.length, 1));
    panel_in.setPreferredSize(new Dimension(20, h));
    panel_out.setPreferredSize(new Dimension(20, h));
    for(int i=0; i<in.length; i++) panel_in.add(port(in_text[i], false, i));
    for(int i=0; i<out.length; i++) panel_out.add(port(out_text[i], true, i));
    setToolTipText(ToolTipText);
    panel_c.setToolTipText(ToolTipText);
    setSize(w, h);
    invalidate();
    validateTree();
    repaint();
  }
  private JButton port(String text, final boolean output, final int index) {
    JButton b = new JButton();
    b.setMargin(new Insets(0,0,0,0));
    b.setFocusable(false);
    b.setToolTipText(text);
    b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        ((JMCADDocument)getParent()).Document_Link(JMCADObject.this, output, index);
      }
    });
    return b;
  }
  /** Lays the element out at once; the elements call it from any thread. */
  protected void validateTree() {
    synchronized (getTreeLock()) {
      super.validateTree();
    }
  }

  public void paint_info(Graphics g) {}
  public void calc_pre() {}
  public void calc() {}
  public void calc_post() {}
  public void start(long xt0, long xti, long xdt) {}
  public void edit_pre() {}
  public void edit_post() {}

  /**
   * Hands each linked output on to its target's input. A target whose linked inputs all hold a
   * value computes at once and hands its own outputs on, so a value runs down the whole chain.
   */
  public void put() {
    for(int i=0; i<out_obj.length; i++) {
      if(!(out_obj[i] instanceof JMCADObject)) continue;
      JMCADObject obj = (JMCADObject)out_obj[i];
      obj.in[out_obj_index[i]] = out[i];
      if(getParent() instanceof JMCADDocument && ((JMCADDocument)getParent()).Document_isDebug())
        System.out.println(Id+"."+out_text[i]+" -> "+obj.Id+"."+obj.in_text[out_obj_index[i]]+" = "+out[i]);
      boolean ready = true;
      for(int ii=0; ii<obj.in.length; ii++)
        if(Double.isNaN(obj.in[ii]) && obj.isLinked(ii)) ready = false;
      if(ready) {
        obj.calc();
        obj.put();
      }
    }
  }
  /** Tells whether an element of the same model links into the input index. */
  public boolean isLinked(int index) {
    Component[] comp = getParent().getComponents();
    for(int i=0; i<comp.length; i++) {
      JMCADObject obj = (JMCADObject)comp[i];
      for(int ii=0; ii<obj.out_obj.length; ii++)
        if(obj.out_obj[ii]==this && obj.out_obj_index[ii]==index) return true;
    }
    return false;
  }

  /** Writes the lines common to all elements; each element adds its own keys after them. */
  public void write(RandomAccessFile out) throws IOException {
    out.writeBytes("Id = "+Id+"\n");
    out.writeBytes("location = "+getX()+", "+getY()+"\n");
    out.writeBytes("position_visual = "+position_visual_x+", "+position_visual_y+"\n");
    out.writeBytes("size_visual = "+size_visual_w+", "+size_visual_h+"\n");
    // "link = output, target Id, target input"
    for(int i=0; i<out_obj.length; i++)
      if(out_obj[i] instanceof JMCADObject)
        out.writeBytes("link = "+i+", "+((JMCADObject)out_obj[i]).Id+", "+out_obj_index[i]+"\n");
  }
  /**
   * Reads the common lines of the element's block. Each link's target is left as its Id, a
   * String, until JMCADDocument.Document_Open has read every element.
   */
  public void parse(String str) {
    StringTokenizer st = new StringTokenizer(str,"\n");
    while (st.hasMoreTokens()) {
      try {
        StringTokenizer st2 = new StringTokenizer(st.nextToken()," =,\t");
        if(!st2.hasMoreTokens()) continue;
        String s2 = st2.nextToken();
        if(s2.equalsIgnoreCase("Id")) Id = st2.nextToken();
        if(s2.equalsIgnoreCase("location"))
          setLocation(Integer.parseInt(st2.nextToken()), Integer.parseInt(st2.nextToken()));
        if(s2.equalsIgnoreCase("position_visual")) {
          position_visual_x = Integer.parseInt(st2.nextToken());
          position_visual_y = Integer.parseInt(st2.nextToken());
        }
        if(s2.equalsIgnoreCase("size_visual")) {
          size_visual_w = Integer.parseInt(st2.nextToken());
          size_visual_h = Integer.parseInt(st2.nextToken());
        }
        if(s2.equalsIgnoreCase("link")) {
          int i = Integer.parseInt(st2.nextToken());
          out_obj[i] = st2.nextToken();
          out_obj_index[i] = Integer.parseInt(st2.nextToken());
        }
      } catch(Exception ex) {error(ex);}
    }
  }

  public void error(Exception e) {
    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error:")+e,
      ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error!"), JOptionPane.ERROR_MESSAGE);
    e.printStackTrace();
  }
}
