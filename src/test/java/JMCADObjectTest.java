/*
 * Exercises the shared linking and value passing of JMCADObject through concrete elements added
 * straight to a document, without mouse placement. link clicks an output port and then an input
 * port, the two steps Document_Link needs to make a link. The cases cover a chain computed on each
 * tick and a controlled wave. They also cover the scope's scaling and drawing, the sound output's
 * byte framing and how the port buttons follow the arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The elements on their common base: values flow through the links at each tick.
 */
public class JMCADObjectTest {
  static void link(JMCADDocument doc, JMCADObject from, int out, JMCADObject to, int in) {
    doc.Document_Link(from, true, out);
    doc.Document_Link(to, false, in);
  }

  @Test
  public void chainComputesOnEachTick() {
    JMCADDocument doc = new JMCADDocument();
    _rectangular_wave wave = new _rectangular_wave(), wave2 = new _rectangular_wave();
    _sums sum = new _sums();
    _oscillograph_multi scope = new _oscillograph_multi();
    doc.add(wave); doc.add(sum); doc.add(scope); doc.add(wave2);
    link(doc, wave, 0, sum, 0);
    link(doc, sum, 0, scope, 0);
    link(doc, wave2, 0, scope, 1);
    wave2.c = 3;
    sum.calc_pre(); scope.calc_pre();
    for(int tick=1; tick<=3; tick++) {
      wave.start(0, 100, 10);
      // The scope waits for its second linked input.
      assertEquals(50.0*tick, sum.out[0], 0);
      // put computes a target only once none of its linked inputs is NaN, so the scope waits until
      // wave2 has ticked.
      assertTrue(Double.isNaN(scope.in[1]));
      wave2.start(0, 100, 10);
      assertEquals(50.0*tick, scope.out[0], 0);
      assertEquals(3.0, scope.out[1], 0);
    }
    // Past b within the period the wave gives 0, and the sum keeps its value.
    wave.start(0, 1300, 10);
    assertEquals(150.0, sum.out[0], 0);
  }

  @Test
  public void controlledWaveTakesOnlyItsLinkedInput() {
    JMCADDocument doc = new JMCADDocument();
    _rectangular_wave wave = new _rectangular_wave();
    _rectangular_wave_control control = new _rectangular_wave_control();
    doc.add(wave); doc.add(control);
    // Only input 2 is linked, so the control's other inputs, even as NaN, do not hold back its
    // calc.
    link(doc, wave, 0, control, 2);
    wave.c = 7;
    wave.start(0, 0, 10);
    assertEquals(7.0, control.c, 0);
    assertEquals(500, control.a);
    assertEquals(200, control.b);
    assertEquals(7.0, control.out[0], 0);
    assertTrue(Double.isNaN(control.in[2]));
    // With no new input the pulse still follows the time: past b it gives 0.
    control.start(0, 300, 10);
    assertEquals(0.0, control.out[0], 0);
  }

  @Test(timeout=10000)
  public void scopeScalesAndDrawsOneNegativeConstantInput() throws Exception {
    JMCADDocument doc = new JMCADDocument();
    _rectangular_wave wave = new _rectangular_wave();
    _oscillograph_multi scope = new _oscillograph_multi();
    doc.add(wave); doc.add(scope);
    link(doc, wave, 0, scope, 0);
    wave.c = -5;
    scope.calc_pre();
    for(int tick=0; tick<200; tick++) wave.start(0, 0, 10);
    // max_y is private, so it is read by reflection; with a constant input of -5, it should settle
    // at -5.
    java.lang.reflect.Field max_y = _oscillograph_multi.class.getDeclaredField("max_y");
    max_y.setAccessible(true);
    assertEquals(-5.0, max_y.get(scope));
    java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(150, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
    scope.paint_info(shown.getGraphics());
    boolean red = false;
    for(int x=0; x<150; x++)
      for(int y=0; y<100; y++) red |= shown.getRGB(x, y)==java.awt.Color.RED.getRGB();
    assertTrue(red);
    // A canvas narrower than ten grid cells still gets its grid.
    scope.parse("width = 5\n");
    scope.calc_pre();
  }

  @Test
  public void soundOutWritesEachValueAsOne16BitFrame() throws Exception {
    JMCADDocument doc = new JMCADDocument();
    _rectangular_wave wave = new _rectangular_wave();
    _soundout sound = new _soundout();
    doc.add(wave); doc.add(sound);
    link(doc, wave, 0, sound, 0);
    final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
    java.lang.reflect.Field line = _soundout.class.getDeclaredField("sourceDataLine");
    line.setAccessible(true);
    // A dynamic proxy implements SourceDataLine and copies each write's byte range into written,
    // returning that length as the count written.
    line.set(sound, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{javax.sound.sampled.SourceDataLine.class},
      (proxy, method, args) -> { written.write((byte[])args[0], (Integer)args[1], (Integer)args[2]); return args[2]; }));
    wave.c = 300;
    wave.start(0, 0, 10);
    wave.c = -2;
    wave.start(0, 0, 10);
    // 300 is 0x012C and -2 is 0xFFFE, each written low byte first: 44, 1, then -2, -1.
    assertArrayEquals(new byte[]{44, 1, -2, -1}, written.toByteArray());
  }

  @Test
  public void portsFollowTheArrays() {
    _oscillograph_multi scope = new _oscillograph_multi();
    assertEquals(2, scope.panel_in.getComponentCount());
    // A new scope has two inputs, and its port buttons carry the in_text labels as tooltips.
    assertEquals("IN1", ((javax.swing.JComponent)scope.panel_in.getComponent(1)).getToolTipText());
    scope.parse("inputs = 4\nwidth = 200\nheight = 80\n");
    assertEquals(4, scope.panel_in.getComponentCount());
    assertEquals(4, scope.panel_out.getComponentCount());
    assertEquals(200, scope.panel_c.getWidth());
    // The 200 of canvas plus two port columns of preferred width 20 gives 240.
    assertEquals(240, scope.getWidth());
  }
}
