/*
 * Plots two to nine input signals as coloured traces over a gray ten-by-ten grid, one pixel column
 * per sample, with the newest sample at the right edge. calc_pre must run before calc and
 * calc_post, because it creates the history vectors and the off-screen images they draw into. Each
 * calc passes the inputs straight to the outputs, stores them, widens a running min/max scale and
 * redraws the trace image, which paint_info copies onto the component. The input count and the
 * drawing size are saved by write and restored by parse. edit_post changes them, and both parse
 * and edit_post rebuild the port arrays to the chosen count.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _oscillograph_multi extends JMCADObject {
	private BufferedImage offscreen,offscreen_grid;
	private Graphics2D offgraphics,offgraphics_grid;
	/**
	 * One history per input, with the newest sample at index 0; calc keeps them all the same
	 * length and at most w_c long.
	 */
	private Vector valueY[]; // 2D Vector
	/**
	 * sy is value units per pixel and dy the vertical pixel offset; min_y and max_y span every
	 * non-NaN sample since the last calc_pre.
	 */
	private double sy, min_y, max_y, dy;
	/**
	 * Drawing area size in pixels, taken from panel_c whenever that panel reports a non-zero size.
	 */
	private int w_c, h_c;
	/**
	 * True only while paint_info copies the image, so calc leaves the image alone during that
	 * copy.
	 */
	private boolean isPainted=false;
	String st_inputs[] = {"2","3","4","5","6","7","8","9"};
	/**
	 * The selected index plus 2 is the input count, so index 0 means two inputs and index 7 means
	 * nine.
	 */
	JComboBox list_inputs = new JComboBox(st_inputs);
	private JTextField tfw = new JTextField();
	private JTextField tfh = new JTextField();

	/**
	 * Writes the three keys that parse reads back, each as one key = value line.
	 */
	public void write(RandomAccessFile out) throws IOException {
		super.write(out);
		out.writeBytes("inputs = "+in.length+"\n");
		out.writeBytes("width = "+w_c+"\n");
		out.writeBytes("height = "+h_c+"\n");
	}
	/**
	 * Reads the width, height and inputs keys, then sizes every port array to the input count
	 * before super.parse and init run, so both work with the parsed count. Without an inputs line
	 * the current array length is kept.
	 */
	public void parse(String str) {
		StringTokenizer st = new StringTokenizer(str,"\n");
		while (st.hasMoreTokens()) {
			try {
				String line = st.nextToken().trim();
				if(line.length()==0) continue;
				StringTokenizer st2 = new StringTokenizer(line," =,\t");
				String s2 = st2.nextToken();

				if(s2.equalsIgnoreCase("width")) {
					String stmp = st2.nextToken();
					try {
						// The stored width excludes the 40 extra pixels held in w: width = 150
						// gives w 190 and w_c 150. If the number does not parse, w keeps its value
						// and w_c becomes w - 40.
						w = Integer.parseInt(stmp);
						w+=40;
					} catch (Exception e) {error(e);}
					w_c = w-40;
					continue;
				}
				if(s2.equalsIgnoreCase("height")) {
					String stmp = st2.nextToken();
					try {
						h = Integer.parseInt(stmp);
					} catch (Exception e) {error(e);}
					h_c = h;
					continue;
				}
				if(s2.equalsIgnoreCase("inputs")) {
					String stmp = st2.nextToken();
					try {
						in = new double[Integer.parseInt(stmp)];
					} catch (Exception e) {error(e);}
					continue;
				}
			} catch(Exception ex) {error(ex);}
		}
		// Every port starts as NaN with the labels IN0, OUT0 and so on, which discards any values
		// held before.
		in_text = new String[in.length];
		out = new double[in.length];
		out_text = new String[in.length];
		out_obj = new Object[in.length];
		out_obj_index = new int[in.length];
		for(int ii=0;ii<in.length;ii++) {
			in[ii] = Double.NaN;
			in_text[ii] = "IN"+ii;
			out[ii] = Double.NaN;
			out_text[ii] = "OUT"+ii;
		}
		super.parse(str);
		try {
			init();
		} catch (Exception e) {
			error(e);
		}
	}

	public _oscillograph_multi() {
		isVisual = true;
		ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time");
		in = new double[2];
		in[0] = Double.NaN;
		in[1] = Double.NaN;
		in_text = new String[2];
		in_text[0] = "IN0";
		in_text[1] = "IN1";
		out = new double[2];
		out[0] = Double.NaN;
		out[1] = Double.NaN;
		out_text = new String[2];
		out_text[0] = "OUT0";
		out_text[1] = "OUT1";
		out_obj = new Object[2];
		out_obj_index = new int[2];
		w = 150;
		h = 100;
		w_c = 150;
		h_c = 100;
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint_info(Graphics g) {
		isPainted=true;
		// offscreen is null before the first calc_pre and after edit_post, and then only a freshly
		// built grid is shown.
		if(offscreen!=null) g.drawImage(offscreen,0,0,this);
		else g.drawImage(getImageGrid(),0,0,this);
		isPainted=false;
	}
	/**
	 * Rebuilds the grid image at the current panel size and stores it in offscreen_grid, which
	 * calc and calc_post copy under each frame.
	 */
	private BufferedImage getImageGrid() {
		if(panel_c.getWidth()!=0) w_c = panel_c.getWidth();
		if(panel_c.getHeight()!=0) h_c = panel_c.getHeight();
		offscreen_grid = new BufferedImage(w_c,h_c,BufferedImage.TYPE_3BYTE_BGR);
		offgraphics_grid = offscreen_grid.createGraphics();
		offgraphics_grid.clearRect(0,0,w_c,h_c);
		offgraphics_grid.setColor(Color.gray);
		offgraphics_grid.setStroke(new BasicStroke(1.0f));
		// ten grid cells per axis
		double delta = w_c / 10.0;
		// With w_c 150, delta is 15 and vertical lines fall at x 0, 15, ..., 135; the right edge
		// gets no line.
		for(double x=0;x<w_c;x+=delta)
			offgraphics_grid.draw(new Line2D.Double( x, 0, x, h_c));
		double deltay = h_c / 10.0;
		for(double y = 0;y<h_c;y+=deltay)
			offgraphics_grid.draw(new Line2D.Double( 0, y, w_c, y));
		return offscreen_grid;
	}

	/**
	 * Resets the histories and the scale at the start of a run and creates new trace and grid
	 * images sized to the panel.
	 */
	public void calc_pre() {
		valueY = new Vector[in.length];
		for (int i=0;i<valueY.length;i++) 
			valueY[i] = new Vector();
		if(panel_c.getWidth()!=0) w_c = panel_c.getWidth();
		if(panel_c.getHeight()!=0) h_c = panel_c.getHeight();
		sy = 1;
		// Starting the bounds at opposite extremes lets the first non-NaN sample set both of them.
		min_y = Double.MAX_VALUE;
		max_y = -Double.MAX_VALUE;
		for(int i=0;i<valueY.length;i++) valueY[i].removeAllElements();
		offscreen = new BufferedImage(w_c,h_c,BufferedImage.TYPE_3BYTE_BGR);
		offgraphics = offscreen.createGraphics();
		getImageGrid();
	}

	public void calc() {
		// An infinite input drops the whole sample: nothing is stored, the outputs keep their old
		// values and the inputs are not cleared.
		for(int i=0;i<in.length;i++)
			if(Double.isInfinite(in[i])) return;
		for(int i=0;i<in.length;i++)
			out[i] = in[i];
		for(int i=0;i<valueY.length;i++) {
			// NaN inputs are stored too, so every history grows by one per call and all of them
			// stay aligned.
			valueY[i].insertElementAt(new Double(in[i]),0);
		}
		// Only the first history is checked, because all of them have the same length; setSize
		// drops the oldest samples from the end.
		if(valueY[0].size()>w_c)
			for(int i=0;i<in.length;i++)  {
				valueY[i].setSize(w_c);
				valueY[i].trimToSize();
			}
		for(int i=0;i<in.length;i++)  {
			// An input that no link feeds stays NaN and takes no part in the scale.
			if(Double.isNaN(in[i])) continue;
			min_y = Math.min(min_y, in[i]);
			max_y = Math.max(max_y, in[i]);
		}
		// sy is value units per pixel, with a 2 px margin top and bottom. Example: min -1, max 1,
		// h_c 104 gives sy 0.02 and dy 52. Value 1 then maps to y 2 and value -1 to y 102. While
		// every value is the same, sy is 1 and the trace runs along the bottom margin.
		sy = (max_y-min_y)/(h_c-4);
		if(sy==0) sy = 1;
		dy = -min_y/sy+2;
		for(int i=0;i<in.length;i++)
			in[i] = Double.NaN;
		// During a paint this sample is stored and scaled, but it is drawn only by a later calc or
		// calc_post.
		if(isPainted) return;

		offgraphics.drawImage(offscreen_grid,null,0,0);
		offgraphics.setStroke(new BasicStroke(2.0f));
		for(int i =0;i<in.length;i++) {
			if (i==0) offgraphics.setColor(Color.RED);
			else if (i==1) offgraphics.setColor(Color.GREEN);
			else if (i==2) offgraphics.setColor(Color.BLUE);
			else if (i==3) offgraphics.setColor(Color.CYAN);
			else if (i==4) offgraphics.setColor(Color.MAGENTA);
			else if (i==5) offgraphics.setColor(Color.ORANGE);
			else if (i==6) offgraphics.setColor(Color.PINK);
			else if (i==7) offgraphics.setColor(Color.WHITE);
			else if (i==8) offgraphics.setColor(Color.YELLOW);
			double ys[] = new double[valueY[i].size()];
			for (int j=0;j<valueY[i].size();j++) 
				ys[j]= h_c- ((Double)valueY[i].elementAt(valueY[i].size()-1-j)).doubleValue()/sy-dy;
			try {
				// Until the history holds w_c samples, ys[j+1] runs past the array end, and the
				// caught exception ends this trace after its last segment.
				for (int j=0;j<w_c-1;j++) 
					offgraphics.draw(new Line2D.Double( j, ys[j], j+1, ys[j+1]));
			}
			catch (Exception e) {}
		}
		try {
			offgraphics.setColor(Color.YELLOW); //legend max/min
			// The bounds are printed in the top-left and bottom-left corners, next to the top and
			// bottom margins of the scale.
			offgraphics.drawString(max_y+"", 3, 10);
			offgraphics.drawString(min_y+"",3,h_c-3);
		} catch (Exception e) {}
		repaint();
	}

	/**
	 * Redraws the last frame after the run the same way calc does, but without the isPainted
	 * check, so a sample skipped during a paint still appears.
	 */
	public void calc_post() {
		offgraphics.drawImage(offscreen_grid,null,0,0);
		offgraphics.setStroke(new BasicStroke(2.0f));
		for(int i =0;i<in.length;i++) {
			if (i==0) offgraphics.setColor(Color.RED);
			else if (i==1) offgraphics.setColor(Color.GREEN);
			else if (i==2) offgraphics.setColor(Color.BLUE);
			else if (i==3) offgraphics.setColor(Color.CYAN);
			else if (i==4) offgraphics.setColor(Color.MAGENTA);
			else if (i==5) offgraphics.setColor(Color.ORANGE);
			else if (i==6) offgraphics.setColor(Color.PINK);
			else if (i==7) offgraphics.setColor(Color.WHITE);
			else if (i==8) offgraphics.setColor(Color.YELLOW);
			double ys[] = new double[valueY[i].size()];
			for (int j=0;j<valueY[i].size();j++) 
				ys[j]= h_c- ((Double)valueY[i].elementAt(valueY[i].size()-1-j)).doubleValue()/sy-dy;
			try {
				for (int j=0;j<w_c-1;j++) 
					offgraphics.draw(new Line2D.Double( j, ys[j], j+1, ys[j+1]));
			}
			catch (Exception e) {}
		}
		try {
			offgraphics.setColor(Color.YELLOW); //legend max/min
			offgraphics.drawString(max_y+"", 3, 10);
			offgraphics.drawString(min_y+"",3,h_c-3);
		} catch (Exception e) {}
		repaint();
	}
	
	public void edit_pre() {
        edit_panel= new JPanel(new VerticalFlowLayout());
        tfw.setText(""+w_c);
        tfh.setText(""+h_c);
        // Maps the input count back to a list index, so 2 inputs select index 0.
        list_inputs.setSelectedIndex(in.length-2);
        JPanel panel1 = new JPanel(new BorderLayout());
        JPanel panel2 = new JPanel(new BorderLayout());
        JPanel panel4 = new JPanel(new BorderLayout());
        panel1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")),"West");
        panel1.add(tfw,"Center");
        panel2.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")),"West");
        panel2.add(tfh,"Center");
        panel4.add(new JLabel("Inputs"),"West");
        panel4.add(list_inputs,"Center");
        edit_panel.add(panel1);
        edit_panel.add(panel2);
        edit_panel.add(panel4);
	}
	/**
	 * The ports are rebuilt and init runs before the size fields are read, so a non-numeric size
	 * still leaves the new input count in place.
	 */
	public void edit_post() {
		try {
			in = new double[list_inputs.getSelectedIndex()+2];
			
			in_text = new String[in.length];
			out = new double[in.length];
			out_text = new String[in.length];
			out_obj = new Object[in.length];
			out_obj_index = new int[in.length];
			for(int ii=0;ii<in.length;ii++) {
				in[ii] = Double.NaN;
				in_text[ii] = "IN"+ii;
				out[ii] = Double.NaN;
				out_text[ii] = "OUT"+ii;
			}
			
			try {
				init();
			} catch (Exception e) {
				error(e);
			}
			int ih = Integer.parseInt(tfh.getText());
			int iw = Integer.parseInt(tfw.getText());
			// Keeps at least 15 pixels per input plus 5, for example 140 for nine inputs.
			ih = Math.max(ih, 15*in.length+5);
			// The panel_in width is added twice to the typed width; the drawing area size is then
			// read back from panel_c after layout instead of being taken from the fields.
			setSize(iw+panel_in.getWidth()*2,ih);
			validateTree();
			revalidate();
			w_c = panel_c.getWidth();
			h_c = panel_c.getHeight();
			w = w_c;
			h = h_c;
			size_visual_w = w_c;
			size_visual_h = h_c;
			sy = (max_y-min_y) / h_c;
			dy = -min_y/sy;
			// Clearing the trace image makes paint_info show only the grid until calc_pre creates
			// a new one; calc recomputes sy and dy from each sample.
			offscreen = null;
			validateTree();
		} catch (Exception e) {error(e);}
	}
}
