/*
 * Tests the model on a small graph placed by simulated mouse presses and linked by port clicks:
 * two waves feed a sum and a scope. The cases cover saving and reopening through a temporary
 * folder, and skipping unknown element classes. They also cover starting and stopping the run
 * thread, debug printing of the values passed on, visual mode and the configuration dialog.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model: its file, its run, its debug output, its visual mode and its parameters.
 */
public class JMCADDocumentTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Two generators, a sum and a scope, linked as the user links them. */
  static JMCADDocument model() {
    JMCADDocument doc = new JMCADDocument();
    JMCADObject[] elements = {new _rectangular_wave(), new _sums(), new _oscillograph_multi(), new _rectangular_wave()};
    for(int i=0; i<elements.length; i++) {
      doc.Document_Add_Object(elements[i]);
      // Each press places the waiting element and names it by its class name plus the first free
      // number, so the two waves become _rectangular_wave1 and _rectangular_wave2.
      User.mouse(doc, java.awt.event.MouseEvent.MOUSE_PRESSED, 10+100*i, 20*i, 1);
    }
    JMCADObjectTest.link(doc, doc.getObject("_rectangular_wave1"), 0, doc.getObject("_sums1"), 0);
    JMCADObjectTest.link(doc, doc.getObject("_sums1"), 0, doc.getObject("_oscillograph_multi1"), 0);
    JMCADObjectTest.link(doc, doc.getObject("_rectangular_wave2"), 0, doc.getObject("_oscillograph_multi1"), 1);
    return doc;
  }

  @Test
  public void saveThenOpenGivesTheSameModel() throws Exception {
    JMCADDocument doc = model();
    doc.doc_name = "pump";
    doc.window_w = 640;
    doc.Document_setDebug(true);
    _rectangular_wave wave = (_rectangular_wave)doc.getObject("_rectangular_wave2");
    wave.a = 300; wave.b = 100; wave.c = -2.5;
    // After reopening, the scope is expected to be 240 wide: the 200 given here plus two port
    // columns of preferred width 20.
    doc.getObject("_oscillograph_multi1").parse("inputs = 3\nwidth = 200\nheight = 80\nposition_visual = 5, 6\n");
    String name = new File(folder.getRoot(), "m.jmcad").getPath();
    doc.Document_Save(name);
    assertEquals(name, doc.getFileName());

    JMCADDocument open = JMCADDocument.Document_Open(name);
    assertEquals("pump", open.doc_name);
    assertEquals(640, open.window_w);
    assertTrue(open.Document_isDebug());
    assertEquals(4, open.getComponentCount());
    // The capitals test that getObject matches names whatever their case.
    _rectangular_wave wave2 = (_rectangular_wave)open.getObject("_RECTANGULAR_WAVE2");
    assertEquals(300, wave2.a);
    assertEquals(100, wave2.b);
    assertEquals(-2.5, wave2.c, 0);
    assertEquals(wave.getLocation(), wave2.getLocation());
    JMCADObject scope = open.getObject("_oscillograph_multi1");
    assertEquals(3, scope.in.length);
    assertEquals(new java.awt.Dimension(240, 80), scope.getSize());
    assertEquals(5, scope.position_visual_x);
    // The link was written with the scope's Id, so reopening must turn that String back into the
    // same scope object.
    assertSame(scope, wave2.out_obj[0]);
    assertEquals(1, wave2.out_obj_index[0]);
    assertSame(open.getObject("_sums1"), open.getObject("_rectangular_wave1").out_obj[0]);
  }

  @Test
  public void openSkipsAnUnknownElementAndThrowsOnAMissingFile() throws Exception {
    File file = folder.newFile("bad.jmcad");
    // Add_Block only prints the failure for the unknown class, so just the _sums block becomes a
    // component.
    java.nio.file.Files.write(file.toPath(), "step = 20\n[NoSuchElement]\nId = x\n[_sums]\nId = _sums1\n".getBytes());
    JMCADDocument doc = JMCADDocument.Document_Open(file.getPath());
    assertEquals(1, doc.getComponentCount());
    try{
      // Document_Open wraps the IOException of a missing file in a RuntimeException.
      JMCADDocument.Document_Open(new File(folder.getRoot(), "none.jmcad").getPath());
      fail();
    }catch (RuntimeException e){}
  }

  @Test
  public void runFeedsTheSumAndTheScopeUntilStopped() throws Exception {
    JMCADDocument doc = model();
    final boolean[] posted = {false};
    // This extra sum is linked to nothing and only records that stopping calls calc_post on every
    // element.
    _sums sum = new _sums(){
      public void calc_post(){ posted[0] = true; }
    };
    doc.add(sum);
    doc.Document_Calc();
    assertTrue(doc.Document_isCalc());
    Thread.sleep(300);
    // The second call stops the run; Document_Calc_Stop waits for the thread to end, so the sum
    // must not change during the later 100 ms sleep.
    doc.Document_Calc();
    assertFalse(doc.Document_isCalc());
    assertTrue(posted[0]);
    double total = doc.getObject("_sums1").out[0];
    assertTrue(total>=100);
    // The scope's first output must equal the sum, because put passes each value down the chain
    // within the same tick.
    assertEquals(total, doc.getObject("_oscillograph_multi1").out[0], 0);
    Thread.sleep(100);
    assertEquals(total, doc.getObject("_sums1").out[0], 0);
    doc.Document_Calc_Stop();
  }

  @Test
  public void anElementThatFailsStopsTheRun() throws Exception {
    JMCADDocument doc = model();
    doc.add(new _rectangular_wave(){
      // The exception leaves the tick loop, and its catch calls Document_Calc_Stop on the run
      // thread itself, which is why that method does not wait on the current thread.
      public void start(long xt0, long xti, long xdt){ throw new IllegalStateException("fails"); }
    });
    doc.Document_Calc();
    Thread.sleep(300);
    assertFalse(doc.Document_isCalc());
  }

  @Test
  public void debugPrintsEachValuePassedOn() {
    JMCADDocument doc = model();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    doc.getObject("_sums1").calc_pre();
    try{
      // With debug still off, this tick prints nothing, so the expected text holds only the second
      // tick, where the sum has reached 100.
      doc.getObject("_rectangular_wave1").start(0, 0, 10);
      doc.Document_setDebug(true);
      doc.getObject("_rectangular_wave1").start(0, 0, 10);
    }finally{
      System.setOut(out);
    }
    assertEquals("_rectangular_wave1.OUT -> _sums1.IN = 50.0\n_sums1.OUT -> _oscillograph_multi1.IN0 = 100.0\n",
      printed.toString().replace("\r", ""));
  }

  @Test
  public void visualShowsOnlyTheVisualElementsRunning() {
    JMCADDocument doc = model();
    JMCADObject scope = doc.getObject("_oscillograph_multi1");
    scope.position_visual_x = 7; scope.position_visual_y = 8;
    scope.size_visual_w = 120; scope.size_visual_h = 90;
    doc.Document_setVisual(true);
    try{
      assertTrue(doc.Document_isCalc());
      assertTrue(scope.isVisible());
      assertFalse(doc.getObject("_sums1").isVisible());
      assertFalse(scope.panel_in.isVisible());
      // The non-zero visual size replaces the bounds, and panel_c gets all 120 because the port
      // panels are hidden.
      assertEquals(new java.awt.Rectangle(7, 8, 120, 90), scope.getBounds());
      assertEquals(120, scope.panel_c.getWidth());
    }finally{
      doc.Document_Calc_Stop();
    }
  }

  @Test
  public void configAppliesOnOkAndThrowsOnABadStep() throws Exception {
    final JMCADDocument doc = new JMCADDocument();
    User.answer((Runnable)() -> { doc.tf_name.setText("tank"); doc.tf_step.setText("20"); doc.cb_debug.setSelected(true); }, 0);
    doc.setConfig();
    assertEquals("tank", doc.doc_name);
    assertTrue(doc.Document_isDebug());
    User.answer((Runnable)() -> { doc.tf_name.setText("other"); doc.tf_step.setText("0"); }, 0);
    try{
      doc.setConfig();
      fail();
    }catch (NumberFormatException e){}
    // A rejected step throws before any field is applied, so the name typed with it is dropped.
    assertEquals("tank", doc.doc_name);
    // 1.5 fails Integer.parseInt, which takes only whole numbers.
    User.answer((Runnable)() -> doc.tf_step.setText("1.5"), 0);
    try{
      doc.setConfig();
      fail();
    }catch (NumberFormatException e){}
  }
}
