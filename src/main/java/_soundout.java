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
			// Without a line the run goes on silently.
			sourceDataLine = null;
			e.printStackTrace();
		}
	}
	public void calc() { // if recieve data write
		// The value is one 16-bit frame, low byte first. The cast drops the fraction, for example
		// 300.0 gives the bytes 44 and 1, and -2.0 gives -2 and -1.
		int sample = (int) in[0];
		samples[0] = (byte) sample;
		samples[1] = (byte) (sample >> 8);
		// The write blocks until both bytes are queued on the line.
		if(sourceDataLine!=null) sourceDataLine.write(samples,0,2);
		in[0] = Double.NaN;
	}
	public void calc_post() { //finalize write device
		// drain waits for the queued audio to finish playing before close releases the line.
		if(sourceDataLine==null) return;
		sourceDataLine.drain();
		sourceDataLine.close();
	}
}
