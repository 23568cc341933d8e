/*
 * Opens and starts an audio output line for a given format and exposes its master gain control.
 * The constructor stores the format, lists the installed mixers and their source-line formats when
 * debug is on, and then calls setPlayback. setPlayback gets a SourceDataLine, attaches a listener
 * that only logs, opens the line, looks for gain controls through doControls, records the buffer
 * size and starts the line. getGC and setGC pass through to the gain control when one was found.
 * stopPlayback drains, stops and closes the line, then clears the field.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class PlayAudioLine {

	SourceDataLine line;
	AudioFormat format;
	/**
	 * Stays null when the line has no master gain control; getGC then returns 0 and setGC does
	 * nothing.
	 */
	FloatControl gainCtrl;
	/**
	 * Linear factors set from the control's dB limits through db2lin; these defaults remain when
	 * no master gain control is found.
	 */
	float gcMin = 0f;
	float gcMax = 2.0f;
	int bufferSize;

	boolean debug;

	public PlayAudioLine(AudioFormat format, boolean debug) {
		this.format = format;
		this.debug = debug;
		if (debug)
			getInfos();
		setPlayback();
	}

	public void getInfos() {
		Mixer.Info mixerinfo[];
		Line.Info dinfo;
		Mixer mixer;

		// Obtain information on all the installed mixers
		mixerinfo = AudioSystem.getMixerInfo();
		System.out.println("Available Mixers: " + mixerinfo.length);

		for (int i = 0; i < mixerinfo.length; i++) {
			// Obtain a Mixer object for the current mixer...
			mixer = AudioSystem.getMixer(mixerinfo[i]);

			// Create a Line.Info object to represent a DataLine.
			dinfo = new Line.Info(DataLine.class);
			System.out.println(
				"Mixer " + i
					+ ": "
					+ mixerinfo[i].getName()
					+ " desc: "
					+ mixerinfo[i].getDescription()
					+ " vend: "
					+ mixerinfo[i].getVendor()
					+ " ver: "
					+ mixerinfo[i].getVersion());

			if (mixer.isLineSupported(dinfo)) {
				Line.Info linfo[] = mixer.getSourceLineInfo(dinfo);
				for (int j = 0; j < linfo.length; j++) {
					DataLine.Info tmpdi = (DataLine.Info) linfo[j];
					AudioFormat afs[] = tmpdi.getFormats();
					for (int k = 0; k < afs.length; k++) {
						AudioFormat af = afs[k];
						System.out.println("    " + af);
					}
				}
			}

		}
	}

	public void setPlayback() {
		try {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

			line = (SourceDataLine) AudioSystem.getLine(info);

			line.addLineListener(new LineListener() {
				public void update(LineEvent event) {
					if (debug)
						System.out.println("Event handler for TargetDataLine");

					if (debug)
						System.out.println("Event type: " + event.getType());
					if (debug)
						if (event.getType() == LineEvent.Type.STOP)
							System.out.println(" Stop!");
					if (debug)
						System.out.println("Line info: " + event.getLine().getLineInfo());
				}
			});

			// Open the line, falling back to the default buffer size
			try {
				// The buffer size is read from the line before it is opened and then doubled; if
				// opening with that size throws, the line is opened with the undoubled size
				// instead.
				line.open(format, line.getBufferSize() * 2);
			} catch (Throwable t) {
				System.out.println("bad bufferSize " + t);
				line.open(format, line.getBufferSize());
			}

			doControls(line);

			// Read after open, so it holds the size the line actually granted.
			bufferSize = line.getBufferSize();
			if (debug)
				System.out.println("Play buffersize = " + bufferSize + " " + line.getClass().toString());

			// Start playback
			line.start();

		} catch (Exception e) {
			// Any failure here is only printed, so line may be null or unopened afterwards.
			System.out.println("setPlayback " + e);
		}
	}

	public void stopPlayback() {
		try {
			if (debug)
				System.out.println("About to drain ...");
			// Drain blocks until the queued data has played, so stop and close do not cut off the
			// tail.
			line.drain();
			if (debug)
				System.out.println("... drained");
			line.stop();
			line.close();
			line = null;
		} catch (Exception e) {
			System.out.println("stopPlayback " + e);
		}
	}

	public void doControls(Line line) {
		try {
			Control ctls[] = line.getControls();
			if (debug)
				System.out.println("ctls.length " + ctls.length);

			for (int i = 0; i < ctls.length; i++) {
				if (debug)
					System.out.println("Controls " + i + " " + ctls[i].getType());
				if (ctls[i].getType() == FloatControl.Type.MASTER_GAIN) {
					if (debug)
						System.out.println("Type.MASTER_GAIN exists! " + ctls[i].getType());
					gainCtrl = (FloatControl) ctls[i];
					// Converts dB to a linear factor, e.g. a -80 dB minimum gives 0.0001.
					gcMin = db2lin(gainCtrl.getMinimum());
					gcMax = db2lin(gainCtrl.getMaximum());
				}
			}
			if (debug)
				System.out.println("Type.VOLUME isControlSupported = " + this.line.isControlSupported(FloatControl.Type.VOLUME));
			// This second pass only logs compound and volume controls and changes no state.
			for (int i = 0; i < ctls.length; i++) {
				if (ctls[i] instanceof CompoundControl) {
					Control memberctls[] = ((CompoundControl) ctls[i]).getMemberControls();

					for (int j = 0; j < memberctls.length; j++) {
						if (debug)
							System.out.println("CompoundControl " + j + " " + memberctls[j].getType());
						if (memberctls[j].getType() == FloatControl.Type.VOLUME)
							if (debug)
								System.out.println("Type.VOLUME exists! " + memberctls[j].getType());
					}
				} else
					if (debug)
						System.out.println("Not a CompoundControl " + i + " " + ctls[i].getType());
			}
		} catch (Exception e) {
		}
	}

	public float getGC() {
		if (gainCtrl != null)
			return gainCtrl.getValue();
		return 0f;
	}

	public void setGC(float gc) {
		if (gainCtrl != null)
			gainCtrl.setValue(gc);
	}

	public float db2lin(float db) {
		// 10^(db/20), e.g. 20 dB gives 10 and 6 dB gives about 1.995.
		return (float) java.lang.Math.pow(10.0, db / 20f);
	}
	public float lin2db(float g) {
		// Inverse of db2lin, e.g. 10 gives 20 dB; a g of 0 gives negative infinity.
		return (float) (20d * java.lang.Math.log(g) / java.lang.Math.log(10d));
	}

}
