/*
 * Drives one shared editor window the way its user would. The window is built once on the event
 * dispatch thread while System.out is captured, so its startup banner can be checked. Every test
 * then runs on that thread through User's rule. The tests reach the private desktop pane by
 * reflection and take the active model from the selected internal frame. Because the editor is
 * static, frames pile up across tests, so each test opens its own model with NewFrame and relies
 * on the new frame becoming selected. Answers to option panes are queued with User.answer before
 * the call that shows the pane, since such a call blocks until the pane closes.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;

/**
 * The editor window, driven as its user drives it.
 */
public class JMCADTest {
  /**
   * Holds the files the save, open and close tests write; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Moves each test body onto the event dispatch thread; the Runnable steps of User.answer still
   * run while a modal pane is up, because the pane keeps pumping events on that thread.
   */
  @Rule public TestRule edt = User.on_edt();
  static JMCAD jmcad;
  /**
   * Everything the editor printed to System.out while it was being built.
   */
  static String printed;

  /**
   * Class setup runs outside the rules, so it dispatches to the event thread itself.
   */
  @BeforeClass
  public static void start() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Output is redirected before construction so the banner lands in bytes, and the finally block
    // restores System.out even if the constructor throws.
    System.setOut(new PrintStream(bytes));
    try{
      SwingUtilities.invokeAndWait(() -> jmcad = new JMCAD());
    }finally{
      System.setOut(out);
    }
    printed = bytes.toString();
  }
  static JDesktopPane desktop() throws Exception {
    // The desktop field is private, so setAccessible is needed before it can be read.
    Field field = JMCAD.class.getDeclaredField("desktop");
    field.setAccessible(true);
    return (JDesktopPane)field.get(jmcad);
  }
  static JMCADDocument doc() throws Exception {
    // Takes the model as the first component of the selected frame's content pane; with no frame
    // selected, getSelectedFrame returns null and this throws.
    return (JMCADDocument)desktop().getSelectedFrame().getContentPane().getComponent(0);
  }
  /** Places the element picked in the Elements menu at x, y of the model. */
  static JMCADObject place(JMCADObject element, int x, int y) throws Exception {
    // Add_Object arms the element, and the press on the model drops it; the tree test shows a
    // press at 40, 50 leaving the element at exactly that point.
    jmcad.Add_Object(element);
    User.mouse(doc(), MouseEvent.MOUSE_PRESSED, x, y, 1);
    return element;
  }

  @Test
  public void startShowsMenusToolbarAndElements() {
    assertTrue(printed.contains("JMCAD v 07.085"));
    assertTrue(printed.contains("Default Localization: "));
    JMenuBar bar = jmcad.getJMenuBar();
    String menus = "";
    // Each menu title is followed by a space, so the expected string ends with one.
    for(int i=0; i<bar.getMenuCount(); i++) menus += bar.getMenu(i).getText()+" ";
    assertEquals("File Elements Run Window Help ", menus);
    assertEquals(4, bar.getMenu(1).getItemCount());
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)jmcad.tree_menu.getModel().getRoot();
    assertEquals("Generators", root.getChildAt(0).toString());
    assertEquals("Rectangular impulses", root.getChildAt(0).getChildAt(0).toString());
    assertEquals("Sum OUT=IN0+IN1+...+INn", root.getChildAt(1).getChildAt(0).toString());
    int buttons = 0;
    // The toolbar is taken to be the first component of the window's content pane.
    JToolBar toolbar = (JToolBar)jmcad.getContentPane().getComponent(0);
    for(int i=0; i<toolbar.getComponentCount(); i++)
      if(toolbar.getComponent(i) instanceof javax.swing.AbstractButton) {
        buttons++;
        assertNotNull(((javax.swing.AbstractButton)toolbar.getComponent(i)).getToolTipText());
      }
    assertEquals(11, buttons);
  }

  @Test
  public void newModelIsAnEmptyCascadedFrame() throws Exception {
    jmcad.NewFrame();
    JInternalFrame first = desktop().getSelectedFrame();
    jmcad.NewFrame();
    JInternalFrame second = desktop().getSelectedFrame();
    assertTrue(second.getTitle().startsWith("Model #"));
    assertNotEquals(first.getTitle(), second.getTitle());
    assertEquals(0, doc().getComponentCount());
    // Each new model frame cascades 30 pixels to the right of the one before it.
    assertEquals(30, second.getX()-first.getX());
  }

  @Test
  public void elementPickedInTheTreeIsPlacedByAClick() throws Exception {
    jmcad.NewFrame();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)jmcad.tree_menu.getModel().getRoot();
    DefaultMutableTreeNode sums = (DefaultMutableTreeNode)root.getChildAt(1).getChildAt(0);
    // Selecting the tree node arms the Sum for placing, which turns the select tool off.
    jmcad.tree_menu.setSelectionPath(new TreePath(sums.getPath()));
    assertFalse(jmcad.b_select.isSelected());
    User.mouse(doc(), MouseEvent.MOUSE_PRESSED, 40, 50, 1);
    assertEquals(1, doc().getComponentCount());
    JMCADObject sum = (JMCADObject)doc().getComponent(0);
    assertTrue(sum instanceof _sums);
    // The Id is the class name plus a counter that starts at 1 in a fresh model.
    assertEquals("_sums1", sum.Id);
    assertEquals(new Point(40, 50), sum.getLocation());
    // Once the element is placed, the select tool is turned back on.
    assertTrue(jmcad.b_select.isSelected());
    // The select tool drops nothing more: a second click places nothing.
    User.mouse(doc(), MouseEvent.MOUSE_PRESSED, 200, 50, 1);
    assertEquals(1, doc().getComponentCount());
  }

  @Test
  public void clicksSelectMoveAndLink() throws Exception {
    jmcad.NewFrame();
    JMCADObject wave = place(new _rectangular_wave(), 10, 10);
    JMCADObject sum = place(new _sums(), 200, 10);
    User.mouse(sum.panel_c, MouseEvent.MOUSE_CLICKED, 5, 5, 1);
    assertTrue(sum.isSelected);
    // The drag moves the element by its offset from the press, (25-5, 15-5) = (20, 10), so (200,
    // 10) becomes (220, 20).
    User.mouse(sum.panel_c, MouseEvent.MOUSE_PRESSED, 5, 5, 1);
    User.mouse(sum.panel_c, MouseEvent.MOUSE_DRAGGED, 25, 15, 1);
    assertEquals(new Point(220, 20), sum.getLocation());
    ((JButton)wave.panel_out.getComponent(0)).doClick();
    ((JButton)sum.panel_in.getComponent(0)).doClick();
    // Clicking an output button and then an input button links them; output 0 of the wave now
    // feeds input 0 of the sum.
    assertSame(sum, wave.out_obj[0]);
    assertEquals(0, wave.out_obj_index[0]);
  }

  @Test
  public void eraseRemovesSelectedElementsAndMarkedLinks() throws Exception {
    jmcad.NewFrame();
    JMCADDocument doc = doc();
    JMCADObject wave = place(new _rectangular_wave(), 10, 10);
    JMCADObject sum = place(new _sums(), 150, 10);
    JMCADObject wave2 = place(new _rectangular_wave(), 10, 150);
    JMCADObject scope = place(new _oscillograph_multi(), 300, 10);
    JMCADObjectTest.link(doc, wave, 0, sum, 0);
    JMCADObjectTest.link(doc, sum, 0, scope, 0);
    JMCADObjectTest.link(doc, wave2, 0, scope, 1);
    // Marks the sum for erasing directly, without a click.
    sum.isSelected = true;
    JButton in1 = (JButton)scope.panel_in.getComponent(1);
    // Clicking an input that a link feeds marks that link, and the button turns red.
    in1.doClick();
    assertSame(java.awt.Color.red, in1.getBackground());
    jmcad.b_erase_actionPerformed(null);
    // Of the four elements, only the selected sum goes.
    assertEquals(3, doc.getComponentCount());
    assertNull(sum.getParent());
    // Erasing the sum clears the wave's link into it, and erasing the marked link clears wave2's
    // output even though the scope stays.
    assertNull(wave.out_obj[0]);
    assertNull(wave2.out_obj[0]);
    assertNotSame(java.awt.Color.red, in1.getBackground());
    // An input that no link feeds is not marked.
    in1.doClick();
    assertNotSame(java.awt.Color.red, in1.getBackground());
  }

  @Test
  public void settingsApplyOnOkAndABadNumberChangesNothing() throws Exception {
    jmcad.NewFrame();
    final _rectangular_wave wave = (_rectangular_wave)place(new _rectangular_wave(), 10, 10);
    // The Runnable fills the settings fields while the pane shows, and 0 presses its first option;
    // the double click below is what opens the pane.
    User.answer((Runnable)() -> { wave.tf_a.setText("300"); wave.tf_c.setText("2.5"); }, 0);
    User.mouse(wave.panel_c, MouseEvent.MOUSE_CLICKED, 5, 5, 2);
    assertEquals(300, wave.a);
    assertEquals(2.5, wave.c, 0);
    // Here 0 answers twice: once to accept the bad settings, then to close the error pane, whose
    // message User.message keeps.
    User.answer((Runnable)() -> { wave.tf_a.setText("400"); wave.tf_b.setText("x"); }, 0, 0);
    doc().Document_Edit(wave);
    // Neither valid field is applied when another field fails to parse, so a stays 300.
    assertEquals(300, wave.a);
    assertTrue(User.message.toString().contains("NumberFormatException"));

    final _oscillograph_multi scope = (_oscillograph_multi)place(new _oscillograph_multi(), 100, 100);
    // Picking index 2 in the inputs list gives the scope four inputs.
    User.answer((Runnable)() -> scope.list_inputs.setSelectedIndex(2), 0);
    doc().Document_Edit(scope);
    assertEquals(4, scope.in.length);
    assertEquals(4, scope.panel_in.getComponentCount());
    java.awt.Component row0 = scope.edit_panel.getComponent(0), row2 = scope.edit_panel.getComponent(2);
    // The edit rows are laid out one below another at a shared width.
    assertTrue(row2.getY()>row0.getY()+row0.getHeight());
    assertEquals(row0.getWidth(), row2.getWidth());
  }

  @Test
  public void runAndDebugTogglesFollowEachModel() throws Exception {
    jmcad.NewFrame();
    JInternalFrame first = desktop().getSelectedFrame();
    JMCADDocument doc = doc();
    // Run and debug state belongs to each model, and the toggles are refreshed from the model
    // whose frame becomes selected.
    jmcad.b_start.doClick();
    assertTrue(doc.Document_isCalc());
    assertTrue(jmcad.b_start.isSelected());
    jmcad.b_debug.doClick();
    assertTrue(doc.Document_isDebug());
    jmcad.NewFrame();
    assertFalse(jmcad.b_start.isSelected());
    first.setSelected(true);
    assertTrue(jmcad.b_start.isSelected());
    assertTrue(jmcad.b_debug.isSelected());
    jmcad.b_start.doClick();
    assertFalse(doc.Document_isCalc());
    assertFalse(jmcad.b_start.isSelected());
  }

  @Test
  public void saveThenOpenInANewFrameAtItsBounds() throws Exception {
    jmcad.NewFrame();
    place(new _sums(), 30, 40);
    // These frame bounds are saved with the model and are restored when it is opened.
    desktop().getSelectedFrame().setBounds(60, 70, 500, 300);
    String name = new File(folder.getRoot(), "saved.jmcad").getPath();
    doc().setFileName(name);
    jmcad.b_save_actionPerformed(null);
    assertTrue(new File(name).exists());
    // Opening adds a new frame rather than reusing the one that was saved.
    jmcad.Open_Document(name);
    JInternalFrame frame = desktop().getSelectedFrame();
    assertEquals(new java.awt.Rectangle(60, 70, 500, 300), frame.getBounds());
    assertEquals(name, doc().getFileName());
    assertEquals("_sums1", ((JMCADObject)doc().getComponent(0)).Id);
  }

  @Test
  public void helpListsTheElementsAndOpensTheirPages() throws Exception {
    // The help window is found among the showing frames by the start of its title.
    jmcad.b_help_actionPerformed(null);
    String text = null;
    for(Frame f : Frame.getFrames())
      if(f.isShowing() && f.getTitle().startsWith("Help. The menu and elements."))
        text = ((javax.swing.JTextPane)((javax.swing.JScrollPane)((javax.swing.JFrame)f).getContentPane().getComponent(0)).getViewport().getView()).getText();
    assertNotNull(text);
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)jmcad.tree_menu.getModel().getRoot();
    for(int i=0; i<root.getChildCount(); i++)
      for(int ii=0; ii<root.getChildAt(i).getChildCount(); ii++) {
        // Each leaf of the element tree holds a toggle button, whose tooltip must appear in the
        // help text and whose action command names a page under help/.
        JToggleButton element = (JToggleButton)((DefaultMutableTreeNode)root.getChildAt(i).getChildAt(ii)).getUserObject();
        assertTrue(text.contains(element.getToolTipText()));
        // The action command is the failure message, so a missing page names its element.
        assertNotNull(element.getActionCommand(), JMCAD.class.getResource("help/"+element.getActionCommand()+".html"));
      }
  }

  @Test
  public void aboutShowsItsPanel() {
    // Queued before about() because that call blocks on its pane until it is answered.
    User.answer(0);
    jmcad.about();
    assertTrue(User.message instanceof JMCADAbout);
  }

  @Test
  public void closeAsksToSaveAndCancelKeepsTheModel() throws Exception {
    jmcad.NewFrame();
    JInternalFrame frame = desktop().getSelectedFrame();
    // Answer 2 cancels the save question, so exit leaves the frame open.
    User.answer(2);
    jmcad.exit();
    assertFalse(frame.isClosed());
    // Answer 1 closes the frame without saving.
    User.answer(1);
    frame.doDefaultCloseAction();
    assertTrue(frame.isClosed());
    // Yes saves the model that closes, not the one that is active.
    jmcad.NewFrame();
    JInternalFrame closing = desktop().getSelectedFrame();
    File closing_file = new File(folder.getRoot(), "closing.jmcad");
    doc().setFileName(closing_file.getPath());
    jmcad.NewFrame();
    File active_file = new File(folder.getRoot(), "active.jmcad");
    doc().setFileName(active_file.getPath());
    // Answer 0 saves, and it writes the file of the closing frame; the active frame's file is
    // never created.
    User.answer(0);
    closing.doDefaultCloseAction();
    assertTrue(closing.isClosed());
    assertTrue(closing_file.exists());
    assertFalse(active_file.exists());
  }

  @Test
  public void singleWindowShowsOneModelCentred() throws Exception {
    // A saved model that, once opened, holds four elements.
    JMCADDocument doc = JMCADDocumentTest.model();
    doc.doc_name = "pump";
    doc.window_w = 400;
    doc.window_h = 300;
    String name = new File(folder.getRoot(), "single.jmcad").getPath();
    doc.Document_Save(name);
    try{
      JMCAD.main(new String[]{"-single", name});
    }finally{
      // isSingle is static, so it is reset even if main throws, keeping later tests out of single
      // mode.
      JMCAD.isSingle = false;
    }
    JMCAD single = null;
    for(Frame f : Frame.getFrames())
      if(f.getTitle().endsWith(name+" - pump")) single = (JMCAD)f;
    assertNotNull(single);
    assertFalse(single.isResizable());
    assertEquals(4, ((JMCADDocument)single.getContentPane().getComponent(0)).getComponentCount());
    java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920 by 1080 screen, a 400 by 300 window is centred at (760, 390).
    Point centre = new Point((d.width-400)/2, (d.height-300)/2);
    // The display reports the window's first place after the move; wait for the last one.
    for(int i=0; i<100 && !centre.equals(single.getLocation()); i++) Thread.sleep(50);
    assertEquals(centre, single.getLocation());
  }
}
