/*
 * Accumulates every value that arrives on its single input into a running total on its output,
 * which calc_pre resets to 0 at the start of each run.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class _sums extends JMCADObject {
	private final Image img = new ImageIcon(getClass().getResource("_sums.gif")).getImage();

	public _sums() {
		ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Sum")+" OUT=IN0+IN1+...+INn";
		in = new double[1];
		in[0] = Double.NaN;
		in_text = new String[1];
		in_text[0] = "IN";
		out = new double[1];
		out[0] = Double.NaN;
		out_text = new String[1];
		out_text[0] = "OUT";
		out_obj = new Object[1];
		out_obj_index = new int[1];
		w = 76;
		h = 36;
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint_info(Graphics g) {
		g.drawImage(img,0,0,this);
	}

	/**
	 * Adds each arriving value once, so 2 then 3 leaves 5 on the output, and afterwards marks the
	 * input as NaN.
	 */
	public void calc() {
		out[0] += in[0];
		in[0] = Double.NaN;
	}
	public void calc_pre() {
		out[0] = 0;
	}
}
