import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A model. Its children are its elements and nothing else, each where it was put. The model is
 * edited with the mouse, saved and opened as a text file and run by a thread of its own.
 */
public class JMCADDocument extends JPanel {
  public String doc_name = "";
  public int window_x, window_y, window_w, window_h, window_visual_w, window_visual_h;
  public boolean window_max = false;
  /** The time between two ticks of the run, in ms. */
  private int step = 10;
  private boolean debug = false, visual = false;
  private String file_name;
  /** The element the next click places. */
  private JMCADObject add_obj;
  /** The output that waits for a click on an input button to be linked. */
  private JMCADObject link_obj;
  private int link_index;
  private volatile Thread calc_thread;
  JTextField tf_name = new JTextField(), tf_step = new JTextField();
  JCheckBox cb_debug = new JCheckBox();

  public JMCADDocument() {
    setLayout(null);
    addMouseListener(new MouseAdapter(){
      public void mousePressed(MouseEvent e){
        if(add_obj==null) return;
        String name = add_obj.getClass().getName();
        int n = 1;
        while(getObject(name+n)!=null) n++;
        add_obj.Id = name+n;
        add_obj.setLocation(e.getPoint());
        add(add_obj);
        add_obj = null;
        revalidate();
        repaint();
        // Back to the select tool of the editor that shows the model.
        Window w = SwingUtilities.getWindowAncestor(JMCADDocument.this);
        if(w instanceof JMCAD){
          ((JMCAD)w).b_select.doClick();
          ((JMCAD)w).b_select.setSelected(true);
        }
      }
    });
  }

  public String getFileName() {
    return file_name;
  }
  public void setFileName(String name) {
    file_name = name;
  }
  /** The element with this Id, ignoring case, or null. */
  public JMCADObject getObject(String Id) {
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++)
      if(((JMCADObject)comp[i]).Id.equalsIgnoreCase(Id)) return (JMCADObject)comp[i];
    return null;
  }
  /** The next click on the model places obj; null drops the element that waits. */
  public void Document_Add_Object(JMCADObject obj) {
    add_obj = obj;
  }
  /** Removing an element drops the links that lead into it. */
  public void remove(int index) {
    Component obj = getComponent(index);
    super.remove(index);
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) {
      Object[] out_obj = ((JMCADObject)comp[i]).out_obj;
      for(int ii=0; ii<out_obj.length; ii++)
        if(out_obj[ii]==obj) out_obj[ii] = null;
    }
  }

  /**
   * A click on a port button. A free output waits for an input to be linked to; a linked output,
   * or an input that a link feeds, is marked red (or unmarked) for the erase button.
   */
  public void Document_Link(JMCADObject obj, boolean output, int index) {
    JButton b = (JButton)(output ? obj.panel_out : obj.panel_in).getComponent(index);
    if(output && obj.out_obj[index]==null) {
      link_obj = obj;
      link_index = index;
    }
    else if(!output && link_obj!=null) {
      link_obj.out_obj[link_index] = obj;
      link_obj.out_obj_index[link_index] = index;
      link_obj = null;
    }
    else if(output || obj.isLinked(index))
      b.setBackground(b.getBackground()==Color.red ? new JButton().getBackground() : Color.red);
    repaint();
  }
  /** Shows the settings of obj, if it has any, in an OK/Cancel dialog. */
  public void Document_Edit(JMCADObject obj) {
    obj.edit_pre();
    if(obj.edit_panel!=null && JOptionPane.showConfirmDialog(this, obj.edit_panel, obj.ToolTipText,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION)
      obj.edit_post();
    revalidate();
    repaint();
  }

  /** Draws each link from its output button to its input button. */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if(visual) return;
    g.setColor(Color.blue);
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) {
      JMCADObject obj = (JMCADObject)comp[i];
      for(int ii=0; ii<obj.out_obj.length; ii++) {
        try {
          Component a = obj.panel_out.getComponent(ii);
          Component b = ((JMCADObject)obj.out_obj[ii]).panel_in.getComponent(obj.out_obj_index[ii]);
          Point pa = SwingUtilities.convertPoint(a, a.getWidth(), a.getHeight()/2, this);
          Point pb = SwingUtilities.convertPoint(b, 0, b.getHeight()/2, this);
          g.drawLine(pa.x, pa.y, pb.x, pb.y);
        } catch (Exception e) {}
      }
    }
  }
  /** Frames the selected elements in red. */
  protected void paintChildren(Graphics g) {
    super.paintChildren(g);
    g.setColor(Color.red);
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++)
      if(((JMCADObject)comp[i]).isSelected)
        g.drawRect(comp[i].getX()-2, comp[i].getY()-2, comp[i].getWidth()+3, comp[i].getHeight()+3);
  }

  /** Asks for the model's name, step and debug; a step that is not a whole number above 0 throws. */
  public void setConfig() throws Exception {
    JPanel panel = new JPanel(new GridLayout(3,2));
    tf_name.setText(doc_name);
    tf_step.setText(""+step);
    cb_debug.setSelected(debug);
    panel.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Name")));
    panel.add(tf_name);
    panel.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Step")+", "+
      ResourceBundle.getBundle("JMCAD_Internationalize").getString("ms")));
    panel.add(tf_step);
    panel.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Debug")));
    panel.add(cb_debug);
    if(JOptionPane.showConfirmDialog(this, panel, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Configuring_model"),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return;
    int s = Integer.parseInt(tf_step.getText().trim());
    if(s<=0) throw new NumberFormatException(tf_step.getText());
    doc_name = tf_name.getText();
    step = s;
    debug = cb_debug.isSelected();
  }
  public void Document_setDebug(boolean debug) {
    this.debug = debug;
  }
  public boolean Document_isDebug() {
    return debug;
  }

  /** Starts the run when the model is stopped and stops it when it runs. */
  public void Document_Calc() {
    if(Document_isCalc()) {
      Document_Calc_Stop();
      return;
    }
    final Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) ((JMCADObject)comp[i]).calc_pre();
    calc_thread = new Thread(){
      public void run(){
        long xt0 = System.currentTimeMillis();
        try{
          while(calc_thread==this) {
            long xti = System.currentTimeMillis();
            for(int i=0; i<comp.length; i++)
              if(((JMCADObject)comp[i]).isGenerator) ((JMCADObject)comp[i]).start(xt0, xti, step);
            Thread.sleep(step);
          }
        }catch (Exception e){
          e.printStackTrace();
          Document_Calc_Stop();
        }
      }
    };
    calc_thread.start();
  }
  public boolean Document_isCalc() {
    return calc_thread!=null;
  }
  /** Ends the run, waits for its thread and lets every element finish. */
  public void Document_Calc_Stop() {
    Thread thread = calc_thread;
    if(thread==null) return;
    calc_thread = null;
    try{
      if(thread!=Thread.currentThread()) thread.join();
    }catch (InterruptedException e){}
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) {
      try{
        ((JMCADObject)comp[i]).calc_post();
      }catch (Exception e){e.printStackTrace();}
    }
  }

  /**
   * Shows only the visual elements, without their ports, at their visual place and size (their
   * editor place and size while that is 0 × 0), and runs the model.
   */
  public void Document_setVisual(boolean visual) {
    this.visual = visual;
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) {
      JMCADObject obj = (JMCADObject)comp[i];
      obj.setVisible(obj.isVisual || !visual);
      obj.panel_in.setVisible(!visual);
      obj.panel_out.setVisible(!visual);
      if(visual && !(obj.size_visual_w==0 && obj.size_visual_h==0)) {
        obj.w = obj.size_visual_w;
        obj.h = obj.size_visual_h;
        obj.setBounds(obj.position_visual_x, obj.position_visual_y, obj.w, obj.h);
      }
      obj.invalidate();
      obj.validateTree();
    }
    if(visual && !Document_isCalc()) Document_Calc();
  }

  /** Writes the model parameters, then each element as a [class name] line and its own lines. */
  public void Document_Save(String name) throws IOException {
    JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
    if(frame!=null) window_max = frame.isMaximum();
    RandomAccessFile out = new RandomAccessFile(name, "rw");
    out.setLength(0);
    out.writeBytes("doc_name = "+doc_name+"\n");
    out.writeBytes("step = "+step+"\n");
    out.writeBytes("debug = "+debug+"\n");
    out.writeBytes("window_x = "+window_x+"\n");
    out.writeBytes("window_y = "+window_y+"\n");
    out.writeBytes("window_w = "+window_w+"\n");
    out.writeBytes("window_h = "+window_h+"\n");
    out.writeBytes("window_max = "+window_max+"\n");
    out.writeBytes("window_visual_w = "+window_visual_w+"\n");
    out.writeBytes("window_visual_h = "+window_visual_h+"\n");
    Component[] comp = getComponents();
    for(int i=0; i<comp.length; i++) {
      out.writeBytes("["+comp[i].getClass().getName()+"]\n");
      ((JMCADObject)comp[i]).write(out);
    }
    out.close();
    file_name = name;
  }
  /** Reads a model that Document_Save wrote; a file that cannot be read throws. */
  public static JMCADDocument Document_Open(String name) {
    JMCADDocument doc = new JMCADDocument();
    try{
      RandomAccessFile file = new RandomAccessFile(name, "r");
      String str, class_name = null;
      StringBuffer block = new StringBuffer();
      while((str=file.readLine())!=null) {
        str = str.trim();
        int eq = str.indexOf('=');
        if(str.startsWith("[") && str.endsWith("]")) {
          doc.Add_Block(class_name, block.toString());
          class_name = str.substring(1, str.length()-1);
          block.setLength(0);
        }
        else if(class_name!=null) block.append(str+"\n");
        else if(eq>0) doc.setParameter(str.substring(0, eq).trim(), str.substring(eq+1).trim());
      }
      doc.Add_Block(class_name, block.toString());
      file.close();
    }catch (IOException e){
      throw new RuntimeException(e);
    }
    // The links name their targets by Id until every element is read.
    Component[] comp = doc.getComponents();
    for(int i=0; i<comp.length; i++) {
      Object[] out_obj = ((JMCADObject)comp[i]).out_obj;
      for(int ii=0; ii<out_obj.length; ii++)
        if(out_obj[ii] instanceof String) out_obj[ii] = doc.getObject((String)out_obj[ii]);
    }
    doc.setFileName(name);
    return doc;
  }
  private void setParameter(String key, String value) {
    if(key.equals("doc_name")) doc_name = value;
    if(key.equals("step")) step = Integer.parseInt(value);
    if(key.equals("debug")) debug = Boolean.valueOf(value).booleanValue();
    if(key.equals("window_x")) window_x = Integer.parseInt(value);
    if(key.equals("window_y")) window_y = Integer.parseInt(value);
    if(key.equals("window_w")) window_w = Integer.parseInt(value);
    if(key.equals("window_h")) window_h = Integer.parseInt(value);
    if(key.equals("window_max")) window_max = Boolean.valueOf(value).booleanValue();
    if(key.equals("window_visual_w")) window_visual_w = Integer.parseInt(value);
    if(key.equals("window_visual_h")) window_visual_h = Integer.parseInt(value);
  }
  /** Creates the element of a [class name] block and hands it the block's lines. */
  private void Add_Block(String class_name, String block) {
    if(class_name==null) return;
    try{
      JMCADObject obj = (JMCADObject)Class.forName(class_name).newInstance();
      obj.parse(block);
      add(obj);
    }catch (Exception e){
      System.out.println(class_name+": "+e);
    }
  }
}
