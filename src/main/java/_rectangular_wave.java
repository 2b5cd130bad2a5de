/*
 * Generates a rectangular pulse train on its single output from the elapsed run time: the level c
 * during the first part of each period a, and 0 for the rest. The three parameters are saved by
 * write and read back by parse. They are also set in a dialog that edit_pre builds and edit_post
 * applies. start computes and puts one output value per call.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _rectangular_wave extends JMCADObject {
	private final Image img = new ImageIcon(getClass().getResource("_rectangular_wave.gif")).getImage();
	JTextField 	tf_a = new JTextField();
	JTextField 	tf_b = new JTextField();
	JTextField 	tf_c = new JTextField();
	/**
	 * a is the period and b the pulse width, both in the same units as the times passed to start;
	 * c is the pulse level.
	 */
	long a=500, b=200;
	double c=50;

	public void write(RandomAccessFile out) throws IOException {
		super.write(out);
		out.writeBytes("a = "+a+"\n");
		out.writeBytes("b = "+b+"\n");
		out.writeBytes("c = "+c+"\n");
	}
	/**
	 * super.parse runs first. After that, a NAN token or a value that does not parse leaves that
	 * parameter at its current value.
	 */
	public void parse(String str) {
		super.parse(str);
		StringTokenizer st = new StringTokenizer(str,"\n");
		while (st.hasMoreTokens()) {
			try {
				String line = st.nextToken().trim();
				if(line.length()==0) continue;
				StringTokenizer st2 = new StringTokenizer(line," =,\t");
				String s2 = st2.nextToken();

				if(s2.equalsIgnoreCase("a")) {
					String stmp = st2.nextToken();
					if(stmp.equalsIgnoreCase("NAN")) continue;
					try {
						a = Long.parseLong(stmp);
					} catch (Exception e) {error(e);}
					continue;
				}
				if(s2.equalsIgnoreCase("b")) {
					String stmp = st2.nextToken();
					if(stmp.equalsIgnoreCase("NAN")) continue;
					try {
						b = Long.parseLong(stmp);
					} catch (Exception e) {error(e);}
					continue;
				}
				if(s2.equalsIgnoreCase("c")) {
					String stmp = st2.nextToken();
					if(stmp.equalsIgnoreCase("NAN")) continue;
					try {
						c = Double.parseDouble(stmp);
					} catch (Exception e) {error(e);}
					continue;
				}
			} catch(Exception ex) {error(ex);}
		}
		try {
			init();
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * No inputs and one output, so the pulse comes only from start.
	 */
	public _rectangular_wave() {
		isGenerator = true;
		ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Rectangular_impulses");
		in = new double[0];
		in_text = new String[0];
		out = new double[1];
		out[0] = Double.NaN;
		out_text = new String[1];
		out_text[0] = "OUT";
		out_obj = new Object[1];
		out_obj_index = new int[1];
		w = 70;
		h = 36;
		panel_c.setBackground(Color.GREEN);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void edit_pre() {
        edit_panel= new JPanel(new BorderLayout());
        edit_panel.add(new JLabel(new ImageIcon(getClass().getResource("_rectangular_wave_cfg.gif"))),"Center");
        JPanel panel3 = new JPanel(new GridLayout(3,1));
        JPanel panel4 = new JPanel(new BorderLayout());
        JPanel panel5 = new JPanel(new BorderLayout());
        JPanel panel6 = new JPanel(new BorderLayout());
        tf_a.setText(a+"");
        tf_b.setText(b+"");
        tf_c.setText(c+"");
        panel4.add(new JLabel("a = "),"West");
        panel4.add(tf_a,"Center");
        panel4.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("ms")),"East");
        panel5.add(new JLabel("b = "),"West");
        panel5.add(tf_b,"Center");
        panel5.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("ms")),"East");
        panel6.add(new JLabel("c = "),"West");
        panel6.add(tf_c,"Center");
        panel6.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("double")),"East");
        edit_panel.add(panel3,"South");
        panel3.add(panel4);
        panel3.add(panel5);
        panel3.add(panel6);
	}
	public void edit_post() {
		try {
			// All three fields are parsed before any is assigned, so one bad field, or a period of
			// 0, leaves a, b and c unchanged.
			long l1 = Long.parseLong(tf_a.getText());
			if(l1==0) throw new NumberFormatException(tf_a.getText());
			long l2 = Long.parseLong(tf_b.getText());
			double d1 = Double.parseDouble(tf_c.getText());
			a = l1;
			b = l2;
			c = d1;
		} catch (Exception e) {error(e);}
	}

	public void paint_info(Graphics g) {
		g.drawImage(img,panel_c.getWidth()/2-18,panel_c.getHeight()/2-18,this);
	}

	public synchronized void start(long xt0, long xti, long xdt) {
		long xt = xti-xt0;
		// xt - xt/a*a is the phase within the period for a non-negative xt. With a 500, b 200 and
		// c 50, xt 1100 gives phase 100 and output 50, while xt 1250 gives phase 250 and output 0.
		// Phases from 0 up to and including b count as high.
		if((xt-xt/a*a)<=b) out[0] = c;
		else out[0] = 0;
		put();
	}
}
