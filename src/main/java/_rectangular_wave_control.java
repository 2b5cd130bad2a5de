import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The same pulse shape, but any non-NaN input overrides a, b or c.
 */
public class _rectangular_wave_control extends _rectangular_wave {
	private final Image img = new ImageIcon(getClass().getResource("_rectangular_wave_control.gif")).getImage();
	private long xt0, xti, xdt;

	public _rectangular_wave_control() {
		isGenerator = true;
		ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Rectangular_impulses_c_the_task_of_constant_values_or_with_operated_values");
		in = new double[3];
		in[0] = Double.NaN;
		in[1] = Double.NaN;
		in[2] = Double.NaN;
		in_text = new String[3];
		in_text[0] = "IN0(a)";
		in_text[1] = "IN1(b)";
		in_text[2] = "IN2(c)";
		out = new double[1];
		out[0] = Double.NaN;
		out_text = new String[1];
		out_text[0] = "OUT";
		out_obj = new Object[1];
		out_obj_index = new int[1];
		w = 80;
		h = 36;
		panel_c.setBackground(Color.GREEN);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint_info(Graphics g) {
		g.drawImage(img,panel_c.getWidth()/2-18,panel_c.getHeight()/2-18,this);
	}
	/**
	 * When no input is pending, start recomputes the output from the current a, b and c, at this
	 * time, and puts it.
	 */
	public void start(long xt0, long xti, long xdt) {
		this.xt0 = xt0;
		this.xti = xti;
		this.xdt = xdt;
		if(Double.isNaN(in[0]) && Double.isNaN(in[1]) && Double.isNaN(in[2])) {
			calc();
			put();
		}
	}

	public void calc() {
		// Math.round turns the inputs into whole time units, for example 2.5 becomes 3. A NaN
		// input, or a period that rounds to 0, keeps the previous value.
		if(!Double.isNaN(in[0]) && Math.round(in[0])!=0) a = Math.round(in[0]);
		if(!Double.isNaN(in[1])) b = Math.round(in[1]);
		if(!Double.isNaN(in[2])) c = in[2];
		long xt = xti-xt0;
		if((xt-xt/a*a)<=b) out[0] = c;
		else out[0] = 0;
		// The inputs are reset so the next start can tell whether new values arrived.
		in[0] = Double.NaN;
		in[1] = Double.NaN;
		in[2] = Double.NaN;
	}
}
