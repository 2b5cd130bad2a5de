import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ImageIcon;

/**
 * Plays the input as 16-bit signed mono little-endian PCM at 8000 Hz.
 */
public class _soundout extends JMCADObject {
	private final Image img = new ImageIcon(getClass().getResource("_soundout.gif")).getImage();
	private float sampleRate = 8000.0F;
	private int sampleSizeInBits = 16;
	private int channels = 1;
	private boolean signed = true;
	private boolean bigEndian = false;
	private SourceDataLine sourceDataLine;
	private AudioFormat audioFormat;
	private byte samples[] = new byte[2];

	public _soundout() {
		ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Exit_from_the_document_on_the_device")+" SOUND OUT = IN";
		in = new double[1];
		in_text = new String[1];
		in[0] = Double.NaN;
		in_text[0] = "IN";
		out = new double[0];
		out_text = new String[0];
		out_obj = new Object[0];
		out_obj_index = new int[0];
		w = 66;
		h = 36;
		panel_c.setBackground(Color.YELLOW);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint_info(Graphics g) {
		g.drawImage(img,0,0,this);
	}

	public void calc_pre() { // initialize write device
		try {
			// AudioFormat(float sampleRate, int sampleSizeInBits,int channels, boolean signed, boolean bigEndian)
			audioFormat = new AudioFormat(sampleRate, sampleSizeInBits,	channels, signed, bigEndian);
			// DataLine.Info(Class<?> line, AudioFormat format)
			sourceDataLine = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class,audioFormat));
			sourceDataLine.open(audioFormat);
			sourceDataLine.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void calc() { // if recieve data write
		// The new value goes to byte 0, the low byte of the little-endian frame, and the previous
		// value moves to byte 1. The cast truncates, for example 300.0 becomes 44 and -1.0 becomes
		// -1.
		samples[1] = samples[0];
		samples[0] = (byte) in[0];
		// The write blocks until both bytes are queued on the line.
		sourceDataLine.write(samples,0,2);
		in[0] = Double.NaN;
	}
	public void calc_post() { //finalize write device
		// drain waits for the queued audio to finish playing before close releases the line.
		sourceDataLine.drain();
		sourceDataLine.close();
	}
}
