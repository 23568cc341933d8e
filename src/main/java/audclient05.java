/*
 * Streams 16-bit signed PCM from a "snd" HTTP endpoint on the page's host, plays it through a
 * PlayAudioLine and draws a scrolling bar graph of the signal level. start() builds the audio
 * format and line, then launches a thread that runs run(), which calls getAudio repeatedly and
 * retries after failures. getAudio buffers network bytes in a CircularBuffer and moves fixed
 * slices to the line. For each slice, doProcessing measures a level that feeds the bars, the mute
 * hysteresis in checkMute and the quiet-slice dropping in checkDrop. The slider drives the line's
 * gain and also scales the drawn level, and the buttons set the mute thresholds.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class audclient05 extends Applet implements Runnable,
AdjustmentListener, ActionListener {

    /**
     * Cleared by stop() or after more than 50 consecutive failed loads; the loops in run and
     * getAudio both test it.
     */
    volatile boolean runStatus;

    volatile Thread audThread;	// the thread that start() began last; an older one leaves its loops
    
    int dWidth, dHeight;
    
    Scrollbar slider = new Scrollbar();	// Control
    Canvas canvas;			// Element
    Panel sliderHolder;

    TextField highField;		// Element
    TextField lowField;			// Element
    
    /**
     * Result of the latest getAudio; while true, the canvas shows the retry message instead of
     * erasing it.
     */
    boolean errorLoad;

    /**
     * Counts consecutive failures only; any getAudio that returns normally resets it to zero.
     */
    int errorcount;

    PlayAudioLine playBytesLine;

    /**
     * Linear gain from the slider; it multiplies only the measured level, while the audible gain
     * is set on the line through setGC.
     */
    float scale;

    int SLIDER_VIS = 10;
    int SLIDER_MIN = 1;
    int SLIDER_MAX = 100;
    /**
     * Equals 99, the span of slider values from 1 to 100.
     */
    float SLIDER_RANGE = SLIDER_MAX - SLIDER_MIN;
    
	int frameSize;
	int frameRate;
    /**
     * For the default 8000 Hz mono format: frameSize 2, so bytesPerSec is 16000.
     */
    int bytesPerSec;

	int sampleSizeInBits;
	boolean bigEndian;
	boolean signedPcm;

    int bars;
    Color[] colBars;
    /**
     * Newest level is last; both arrays are allocated once, in the first doWave.
     */
    int[] hgtBars;

    /**
     * Ring of the last 100 slice levels read by checkDrop, with -1 marking an unused entry; pos is
     * the next slot to overwrite.
     */
    int pos, dataL[] = new int[100];

    boolean mute = false;
    
    /**
     * Mute thresholds on the 0..128 level scale; actionPerformed keeps muteLow no greater than
     * muteHigh.
     */
    int muteHigh = 0;
    int muteLow = 0;

    /**
     * Mute can only switch on after this many milliseconds without a level above muteHigh.
     */
    int pegMuteFalse = 10000;	// msec	
	long timerMute = System.currentTimeMillis();

    int sourceRate = 8000;
    int sourceChannels = 1;

	/**
	 * -1 means the audio port is the page's port plus one, resolved in run.
	 */
	int audport=-1;

    /**
     * Percentage applied to the displayed level; 100 leaves it unchanged.
     */
    int wave = 100;
    
    boolean debug=false;

    /**
     * Reads the optional applet parameters, falling back to the field defaults, then lays out the
     * canvas, the gain slider and the mute controls. A non-numeric parameter makes parseInt throw
     * and ends init.
     */
    public void init() {

		String param = getParameter("wid");

		if (param==null) param="320";
			
		dWidth = Integer.parseInt(param.trim());
		
		param = getParameter("hgt");

		if (param==null) param="80";
			
		dHeight = Integer.parseInt(param.trim());
		
		param = getParameter("rate");

		if (param==null) param = ""+sourceRate;
			
		sourceRate = Integer.parseInt(param.trim());

		param = getParameter("port");

		if (param==null) param = ""+audport;
			
		audport = Integer.parseInt(param.trim());

		param = getParameter("wave");

		if (param==null) param = ""+wave;
			
		wave = Integer.parseInt(param.trim());

		if (debug) System.out.println(dWidth+" "+dHeight+" "+sourceRate+" "+audport+" "+wave);

		Panel canvasPanel = new Panel();
		canvasPanel.setLayout(new BorderLayout(0,0));

		canvas = new MyCanvas(new Dimension(dWidth,dHeight));
		canvasPanel.add(canvas);

		Panel bottomPanel = new Panel();
		
		sliderHolder = new MyPanel(new Dimension(160,6));
		sliderHolder.setLayout(new BorderLayout(0,0));

		scale = 1.0f;

		// AWT stops the value at maximum minus visible amount, so adding SLIDER_VIS lets the value
		// reach SLIDER_MAX.
		slider = new Scrollbar(Scrollbar.HORIZONTAL, SLIDER_MIN, SLIDER_VIS, SLIDER_MIN, SLIDER_MAX+SLIDER_VIS);
		slider.setUnitIncrement(SLIDER_VIS);
		slider.setBlockIncrement(SLIDER_VIS);
		// Temporary midpoint; start() overwrites it from the line's gain.
		slider.setValue((SLIDER_MIN+SLIDER_MAX)/2);
		slider.addAdjustmentListener(this);

		sliderHolder.add(slider);		
				
		bottomPanel.add(new Label("Low", Label.RIGHT));		
				
		bottomPanel.add(sliderHolder);

		bottomPanel.add(new Label("High", Label.LEFT));		

		Panel muteControls = new Panel();
		muteControls.setLayout(new FlowLayout(FlowLayout.LEFT));

		muteControls.add(new Label("MH", Label.RIGHT));		

		Button highDown = new Button("<");		// Listener
		muteControls.add(highDown);
		highDown.addActionListener(this);
		highDown.setActionCommand("Hdn");

		highField = new TextField(""+muteHigh, 3);		// Element
		// Disabled so the value changes only through the arrow buttons, whose handlers parse this
		// text.
		highField.setEnabled(false);
		muteControls.add(highField);

		Button highUp = new Button(">");		// Listener
		muteControls.add(highUp);
		highUp.addActionListener(this);
		highUp.setActionCommand("Hup");

		muteControls.add(new Label("ML", Label.RIGHT));		

		Button lowDown = new Button("<");		// Listener
		muteControls.add(lowDown);
		lowDown.addActionListener(this);
		lowDown.setActionCommand("Ldn");

		lowField = new TextField(""+muteLow, 3);		// Element
		lowField.setEnabled(false);
		muteControls.add(lowField);

		Button lowUp = new Button(">");		// Listener
		muteControls.add(lowUp);
		lowUp.addActionListener(this);
		lowUp.setActionCommand("Lup");

		Color background = Color.lightGray;

		this.setBackground(background);
		canvasPanel.setBackground(Color.white);
		bottomPanel.setBackground(background);
		muteControls.setBackground(background);
		
		this.add(canvasPanel);
		this.add(bottomPanel);
		this.add(muteControls);

		this.validate();
		this.repaint();

      	slider.requestFocus();
    }

    public void start() {
	
		Webpage.setInfo(this);
		
		ByteOrder bo = ByteOrder.nativeOrder();
			
		if (debug) System.out.println("LITTLE_ENDIAN "+(bo==ByteOrder.LITTLE_ENDIAN));
		if (debug) System.out.println("BIG_ENDIAN "+(bo==ByteOrder.BIG_ENDIAN));
	
		// Two bytes per sample per channel, frame rate equal to the sample rate, and the
		// platform's native byte order.
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						sourceRate,16,sourceChannels,2*sourceChannels,sourceRate,(bo==ByteOrder.BIG_ENDIAN));

		frameSize = audioFormat.getFrameSize();
		frameRate = (int)audioFormat.getFrameRate();
		bytesPerSec = (frameRate * frameSize);
		
		sampleSizeInBits = audioFormat.getSampleSizeInBits();
		bigEndian = audioFormat.isBigEndian();
		// Derived from the encoding name, so getAudioData chooses signed or offset 8-bit decoding.
		signedPcm = audioFormat.getEncoding().toString().startsWith("PCM_SIGN");

		playBytesLine = new PlayAudioLine(audioFormat,debug);

		// Must follow creation of playBytesLine, because the slider sync returns early while the
		// line is null.
		setSliderFromControl();					

		runStatus = true;

		Thread currThread = new Thread(this);
        currThread.setPriority(Thread.MAX_PRIORITY);
        // Publishing the new thread before starting it makes any older thread's loop conditions
        // fail, so that thread winds down.
        audThread = currThread;
        currThread.start();
    } // start

    public void stop() { 
    	runStatus = false;
    } // stop 

    /**
     * Resolves the stream URL once, then calls getAudio in a loop. Each failure waits one second
     * before retrying, and each normal return reconnects at once.
     */
    public void run() {

    	PlayAudioLine playLine = playBytesLine;	// this thread's line, which a later start() replaces in the field

    	String host = getCodeBase().getHost();
		int port = getCodeBase().getPort();

		if (debug) System.out.println(host+" "+port+" "+getCodeBase());

        // An empty host means the applet was loaded locally, so it targets a local test server.
        if ("".equals(host)) {		// local test
        	host="127.0.0.1";
        	port=8000;
        }

        // URL reports -1 when the code base has no explicit port.
        if (port==-1) port=80;

        URL urlAud=null;

        // Once resolved, audport keeps this value for later runs.
        if (audport==-1) audport = port+1;

		try {
			// If this throws, urlAud stays null and every getAudio call fails through its catch,
			// so the failure count climbs.
			urlAud = new URL("http://"+host+":"+audport+"/"+"snd");
		} catch (Exception e) {};
       
		if (debug) System.out.println(host+" "+port+" "+urlAud);
        
		if (debug) System.out.println("Aud Thread started *********** "+urlAud);

    	while (runStatus && audThread==Thread.currentThread()) {

			errorLoad = getAudio( urlAud );

			if (errorLoad) {
				errorcount++;
				// With the one-second sleep, this gives up after roughly 51 failed attempts in a
				// row; the canvas then adds "Please reload."
				if (errorcount > 50) {
					runStatus=false;
				}
				if (debug) System.out.println("errorLoad "+errorcount);
				// Painted directly so the retry message appears without waiting for the AWT
				// repaint cycle.
				canvas.paint(canvas.getGraphics());

				try {
					Thread.sleep( 1000);
				} catch ( Exception eE ) {
				}       
			} else {
				errorcount=0;
				Thread.yield();
			}

        }
        
		if (debug) System.out.println("Aud Thread stopped *********** "+urlAud);

		// Cleanup happens on this thread once the loop ends, whether through stop(), a later start()
		// or too many errors, and leaves the line of a later start() alone.
		playLine.stopPlayback();

		playLine.gainCtrl=null;
		if (playBytesLine==playLine) playBytesLine=null;
		
    } // run

    /**
     * Plays one connection until the stream ends or the thread should stop, returning false. Any
     * exception closes the stream and returns true, which run counts as a failure.
     */
    public boolean getAudio(URL url) {

		BufferedInputStream in = null;

		try {
        	URLConnection conn = url.openConnection();
			conn.setDoInput(true);
        	conn.setUseCaches(false);
        	conn.setRequestProperty("accept","image/jpeg,text/html,text/plain");

	        in = new BufferedInputStream(conn.getInputStream());			

			errorLoad = false;

			// Discards audio still queued from an earlier connection.
			playBytesLine.line.flush();

			int CircbufferSize;

			// Holds at least four line buffers or two seconds of audio: at 16000 bytes/s that is
			// 32000 bytes, unless the line buffer exceeds 8000.
			CircbufferSize = Math.max(playBytesLine.bufferSize*4, bytesPerSec*2);

			CircularBuffer cb = new CircularBuffer(CircbufferSize);

			byte[] audData1 = new byte[playBytesLine.bufferSize];

			byte[] playData1 = new byte[playBytesLine.bufferSize];

			boolean playBufferFull = false;

			int readBytesc;

			int readTotal;
			
			int cbBytesRead;
			
			float dataLevel;

			long time1;

			int ds;

	        long lastRead;

	        int i;

			// Each connection starts with an empty level history for checkDrop.
			for (i=0;i<dataL.length;i++) dataL[i]=-1;

			time1 = System.currentTimeMillis();

	        lastRead = System.currentTimeMillis();

			// 50 ms of audio: 16000 / 20 = 800 bytes.
			ds = bytesPerSec / 20;		// slice size, also the comfort noise size

			// Starts as zeros, which is silence in signed PCM, until a quiet slice is captured.
			byte[] noiseData = new byte[ds];

			// Reset level: the first slice at or below 2.5 becomes the comfort noise, and quieter
			// slices replace it later.
			float dataLevelMin = 2.5f;

			int sleeptime = 35;

			int periodCount = 0;

	        while (runStatus && audThread==Thread.currentThread()) {

		        i = playBytesLine.line.getBufferSize() - playBytesLine.line.available();
	        	
		        if (debug) System.out.println(periodCount+" Playing out = "+i+" playBytesLine buffersize = "+playBytesLine.line.getBufferSize()+" or "+(1000*playBytesLine.line.getBufferSize()/bytesPerSec)+"msec");

				// Nearly played out - top up with comfort noise
				if (i<(bytesPerSec * (sleeptime*3/2) /1000)) {
					// Threshold is bytesPerSec * 52 / 1000, since 35*3/2 is 52 in integer math:
					// 832 bytes at 16000 bytes/s. The loop stops after more than that is written,
					// so two 800-byte slices at most, or earlier when the line lacks room.
					int written = 0;
					while (written<=(bytesPerSec * (sleeptime*3/2) /1000)) {
						if (playBytesLine.line.available()>=noiseData.length) {
							playBytesLine.line.write(noiseData,0,noiseData.length);
							written+=noiseData.length;
							if (debug) System.out.println(periodCount+" Comfort noise "+noiseData.length);
						} else {
							break;
						}
					}
				}

				try {
			        // One pass per 35 ms; the comfort-noise threshold above covers about one and a
			        // half passes.
			        Thread.sleep(sleeptime);
				} catch (Exception ee) {};

				// Read server audio data

				readBytesc = in.read(audData1,0,Math.min(in.available(),audData1.length));

				// The read asks only for bytes already available, so it does not block. -1 means
				// the server closed the stream, and run then reconnects.
				if (readBytesc == -1) break;

    	        if (readBytesc > 0) {

    	        	lastRead = System.currentTimeMillis();
					
        	    } else {

        			// After two seconds without data, the captured noise returns to silence and
        			// the capture threshold resets.
        			if (System.currentTimeMillis()-lastRead > 2000 && dataLevelMin!=2.5f) {
						dataLevelMin = 2.5f;
						noiseData = new byte[ds];
                	}
        			// After ten seconds without data, a blocking read of one frame waits for the
        			// stream instead of spinning, and still detects end of stream.
        			if (System.currentTimeMillis()-lastRead > 10000) {
        				// Nothing received for a long time - wait for at least one frame
        				readBytesc = in.read(audData1,0,frameSize);
        				if (readBytesc == -1) break;
                	}
                }    	        	

    	        if (debug) {
    	        	long ctsi = System.currentTimeMillis()-time1;
    	        	time1 = System.currentTimeMillis();
	        		System.out.println(periodCount+" Timer after read = "+ctsi+" Expected bytes played = "+(ctsi*frameRate*frameSize/1000));
	        		System.out.println(periodCount+" Server bytes read = "+readBytesc+" from "+audData1.length+" in.available after = "+in.available());
        		}

	        	if (readBytesc!=0) {
	        		int cbWritten = cb.write(audData1,0,readBytesc);

	    	        if (debug) System.out.println(periodCount+" Written CircBuff = "+cbWritten+" Bytes available CircBuff = "+cb.bytesAvailableToRead()+" of CircBuff size = "+CircbufferSize);

	    	       	// When the buffer fills completely, all of it is discarded, which bounds how
	    	       	// far playback can lag behind the server.
	    	       	if (cb.bytesAvailableToRead() == CircbufferSize) {
		        		cb.flush();
	        			if (debug) System.out.println(" ******************** Buffer full! Cleared to empty");
	        		}
	        	}

    	        if (debug) System.out.println(periodCount+" Now playing out = "+(playBytesLine.line.getBufferSize() - playBytesLine.line.available())+" playBytesLine available = "+playBytesLine.line.available());

    	        readTotal = 0;

    	        // Moves 50 ms slices only while the line has room for one and the buffer holds
    	        // one, so each write fits without blocking.
    	        while (playBytesLine.line.available()>=ds && cb.bytesAvailableToRead() >= ds) {
        			cbBytesRead = cb.read(playData1,0,ds,frameSize);
				readTotal += cbBytesRead;

				// Level for the display, then mute / dropping

				dataLevel = doProcessing(playData1,ds);
			
				// A level of -1 (no samples measured) is ignored by both checks.
				checkMute((int)dataLevel);
				boolean canDrop = checkDrop((int)dataLevel);
		
				// Muted slices are discarded. Quiet slices are also discarded when the line was
				// nearly full on the previous pass, which trims latency during silence.
				if (mute) {

					if (debug) System.out.println(periodCount+" mute ################################################################ bytes not played - continue");
				} else if (canDrop && playBufferFull) {

					if (debug) System.out.println(periodCount+" canDrop && playBufferFull ######################################################### bytes not played - continue");
				} else {

					playBytesLine.line.write(playData1,0,ds);
				}

				// Keep the quietest slice as comfort noise
				if (dataLevel<=dataLevelMin) {
					// Using <= lets an equally quiet, newer slice refresh the noise.
					dataLevelMin=dataLevel;
					System.arraycopy(playData1,0,noiseData,0,ds);
					if (debug) System.out.println(" XXX levelDataL<=minNoise                               "+dataLevel);
				}
        		}
        	
        		// Read by the next pass: true when the room left is no more than one slice.
        		playBufferFull = playBytesLine.line.available()<=ds;

    	       	if (debug) {
	    	       	if (playBufferFull) {
		        		System.out.println(periodCount+" playBufferFull *** so may drop byte slices if quiet *** "+playBytesLine.line.available()+" "+playBufferFull);
	        		}
    		    }

    	        if (debug) System.out.println(periodCount+" Read CircBuff = "+readTotal+" Remaining in CircBuff = "+cb.bytesAvailableToRead());

		        if (debug) System.out.println(periodCount+" Now playing out = "+(playBytesLine.line.getBufferSize() - playBytesLine.line.available())+" playBytesLine available = "+playBytesLine.line.available());

	        	if (playBytesLine.line.available()==playBytesLine.line.getBufferSize()) if (debug) System.out.println(periodCount+" All played out BEFORE looking to read new data !!!!! ");
	        	
	        	if (debug) System.out.println();

	        	periodCount++;
				
            } // while
        
            in.close();

		} catch ( Exception e ) {
			System.out.println("Audio "+e);
			try { if (in!=null) in.close(); } catch (Exception ec) {};
			return true; 
		}

		return false;
	}

    /**
     * Averages the absolute value of every bsf/frameSize-th frame, scales it by scale and wave
     * percent, and clamps it to 0..128. Example at 8000 Hz mono: bsf = 16000/25/10 = 64, so every
     * 32nd frame of 400 is sampled, giving 13 samples. It returns -1 when nothing was sampled.
     */
    public float doProcessing(byte[] audData, int blockSize) {

		int amp;
		float avg = -1.0f;
		float sumleft=0.0f;
		int bsf = bytesPerSec / 25;
		bsf=bsf/10 / frameSize * frameSize;
		int count=0;
		for (int i=0;i<blockSize/frameSize;i++) {	// !!! only mono
			if (i%(bsf/frameSize)==0) {
				amp = getAudioData(audData,i*frameSize);
				count++;
				sumleft += Math.abs(amp);
			}
		}

		if (count!=0) {
			avg = sumleft / count * scale * wave / 100.0f;

			if (avg < 0.0f) avg = 0.0f;
			if (avg > 128.0f) avg = 128.0f;

			// Pushes the clamped level into the bar graph before the heights are handed on.
			doWave((int)avg);

			try {
				// Throwable is caught so a failure in the page hook never stops playback.
				if (Webpage.appletplus!=null) Webpage.appletplus.doLips05(hgtBars);
			} catch (Throwable t) {
				if (debug) System.out.println("appletplus "+t);
			} 
		}

		if (debug) System.out.println("levelDataL bytes = "+blockSize+" read = "+avg);

		return avg;
    }

    /**
     * Mute switches off at once when the level exceeds muteHigh. It switches on only when the
     * level is below muteLow and more than 10 s have passed since the last level above muteHigh.
     * With both thresholds at 0 no level is below muteLow, so mute never engages.
     */
    public void checkMute(int d) {
    
    	if (d<0) return;

		if (d<muteLow) {
			if (System.currentTimeMillis()-timerMute > pegMuteFalse) {
				mute = true;
			}
		}
		if (d>muteHigh) {
			mute = false;
			timerMute=System.currentTimeMillis();
		}		

		if (debug) {
			if (mute) System.out.println(" *** mute==true                               "+d+" "+muteLow+" "+muteHigh);
		}
	}

    /**
     * Allows a drop only when the level is at most 2 and no higher than every level in the
     * history. The minimum is taken before the current level is stored, and an empty history
     * leaves it at 128. The average is only printed.
     */
    public boolean checkDrop(int d) {	// decide to drop or not
    
    	if (d<0) return false;

    	boolean canDrop = false;
    	
    	int avg = -1;
    	int sum = 0;
		int minLevel=128;
    	int maxLevel=0;
    	int minmaxCount=0;
    	for (int i=0;i<dataL.length;i++) {
    		int da = dataL[i];
    		if (da!=-1) {
	   			if (da<minLevel) minLevel=da;
	   			if (da>maxLevel) maxLevel=da;
    			sum+=da;
    			minmaxCount++;
    		}
    	}

    	if (minmaxCount!=0) avg = sum / minmaxCount;

    	if (debug) System.out.println("min="+minLevel+" max="+maxLevel+" avg="+avg);

    	dataL[pos]=d;
		pos++;
		if (pos>=dataL.length) pos=0;
		
		if (d<=minLevel && d<=2) {
    		canDrop = true;
    		if (debug) System.out.println(" *** levelDataL<=minLevel                               "+d);
		}
		  
		return canDrop;
	}

    /**
     * Shifts the bar history one place left and appends the new level with its colour, then
     * repaints on the calling thread.
     */
    public void doWave(int d) {


	try {

	    // One 15-pixel bar slot per width after 10-pixel margins: a 320-wide canvas gives 300 / 15
	    // = 20 bars.
	    bars = ((dWidth -10 -10)/ (10 +5));	

	    if (colBars==null) {
	    	colBars = new Color[bars];
	   		for (int i=0;i<bars;i++) colBars[i]=new Color(255,255,255);
	   		hgtBars = new int[bars];
	    }

	    for (int i=0;i<bars-1;i++) {
   			colBars[i]=colBars[i+1];
   			hgtBars[i]=hgtBars[i+1];
   		}

		int r=0xff,g=0xff,b=0xff;

		int redBorder=1;
		
		if (d<64) redBorder=0;
		else redBorder=1;

		if (redBorder==1) {
			// Levels 64..128 fade from yellow to red: green is 255 at 64, 127 at 96 and 0 at 128.
			r=255; g = 255*(128-d)/(128/2); b=0;
		} else if (redBorder==0) {
			// Levels below 64 fade from green to yellow as red rises: 0 at level 0, 127 at level
			// 32.
			r=255*d/(128/2); g=255; b=0;
		}

   		colBars[bars-1]=new Color(r,g,b);
   		hgtBars[bars-1]=d;

    	// getGraphics can return null before the canvas is shown; paint returns early in that
    	// case, and dispose is skipped.
    	Graphics gc = canvas.getGraphics();
    	canvas.paint(gc);
    	if (gc!=null) gc.dispose();

	} catch (Exception e) {
		System.out.println("doWave "+e);
	}

    }

    class MyCanvas extends Canvas {
		Dimension size;
        public MyCanvas(Dimension size) {
			this.size = size;
			setForeground(Color.cyan);
			setFont( new Font("Arial", Font.PLAIN, 10));
		}
		public Dimension getPreferredSize() {
			return size;
		}
		/**
		 * Skips the default background clear; paint whitens each bar slot itself, which limits
		 * flicker.
		 */
		public void update(Graphics g) {
			paint(g);
		}
		public void paint(Graphics g) {	
			if (g == null) return;

			int yAxisT = 10;
			int yAxisB = 10;
			int xAxisL = 10;
			int xAxisMR = 10;
			int barW = 10;
			int barG = 5;

			// Bar height is level * yAxisHist / 128: with the default height of 80, yAxisHist is
			// 60 and level 64 draws 30 pixels.
			int yAxisHist = dHeight - yAxisT - yAxisB;
			
			if (colBars==null) {
				if (!errorLoad) {
					g.setColor(Color.cyan);
					g.drawString("Loading ...",xAxisL+15,yAxisT+10);
				}
			} else {
				for (int i=0;i<bars;i++) {
	    		   	g.setColor(Color.white);
	    		   	g.fillRect(	xAxisL+(barW+barG)*i,
    		   	
		    				   	dHeight-yAxisB-yAxisHist,
				  			    	barW+barG,
				  			    	yAxisHist);

	    		   	if (hgtBars[i]*yAxisHist/128>0 && barW>0) {
						g.setColor(colBars[i]);
		    		   	g.fill3DRect(	xAxisL+(barW+barG)*i,
		    				   	dHeight-yAxisB-(hgtBars[i]*yAxisHist/128),
							  			barW,
							  			(hgtBars[i]*yAxisHist/128),true);
					}
				}

				int ppi;

				g.setColor(Color.pink);	
				// Mute thresholds are drawn on the same scale as the bars, pink for high and
				// orange for low.
				ppi = dHeight-yAxisB-1-(muteHigh*yAxisHist/128);
				g.drawLine(xAxisL,ppi,dWidth-xAxisL-barG-1,ppi);
				g.setColor(Color.orange);	
				ppi = dHeight-yAxisB-1-(muteLow*yAxisHist/128);
				g.drawLine(xAxisL,ppi,dWidth-xAxisMR-barG-1,ppi);			}
			
			if (errorLoad) {
				g.setColor(Color.cyan);

			    g.drawString(	"Failed to find resource url - retrying.",xAxisL+15,10);
				if (!runStatus) g.drawString("Please reload.",xAxisL+15,dHeight);
			} else {
				// Drawing the message in white erases it after a successful load.
				g.setColor(Color.white);
			    g.drawString(	"Failed to find resource url - retrying.",xAxisL+15,10);
			}
		}
	}

    public void adjustmentValueChanged(AdjustmentEvent e) {
		// Ignores intermediate drag events and applies only the final position.
		if (e.getValueIsAdjusting()) return;
		slider.requestFocus();
	    setControlFromSlider();
	}

	/**
	 * Maps the line's current gain, in the units db2lin returns, from [gcMin, gcMax] onto slider
	 * values 1..100. Example: min 0, max 2, value 1 gives ratio 0.5 and 0.5*99+1 = 50.5, which
	 * truncates to 50.
	 */
	private void setSliderFromControl() {
	    if (playBytesLine == null) return;
	    float min = playBytesLine.gcMin;
	    float max = playBytesLine.gcMax;
	    float range = max - min;
	    float value = playBytesLine.db2lin(playBytesLine.getGC());
		float lvalue = value - min;
		float ratio = 0;
	    if (range != 0) ratio = lvalue / range;
	    float fix = ratio * SLIDER_RANGE + SLIDER_MIN;
	    slider.setValue((int) fix);
	    scale = value;
		if (debug) System.out.println(min+" "+max+" "+value+" "+fix);
	}

	/**
	 * Inverse of setSliderFromControl: slider 1 gives gcMin and 100 gives gcMax. The result is
	 * converted with lin2db before it is applied, while scale keeps the linear value.
	 */
	private void setControlFromSlider() {
	    if (playBytesLine == null) return;

	    float min = playBytesLine.gcMin;
	    float max = playBytesLine.gcMax;
	    float range = max - min;
	    int value = slider.getValue();
	    float fix = value - SLIDER_MIN;
	    float ratio = 0;
	    if (SLIDER_RANGE != 0) ratio = fix / SLIDER_RANGE;
	    float lvalue = ratio * range + min;
	    playBytesLine.setGC(playBytesLine.lin2db(lvalue));
	    scale = lvalue;
	}

    /**
     * Decodes one sample at byte offset col to a signed value of about -128..127. For 16-bit input
     * the signed high byte combines with the unsigned low byte and the result is divided by 256:
     * 0x4000 gives 64, and -32768 gives -128. Other sample sizes return 0.
     */
    public byte getAudioData(byte[] b, int col) {
    
	switch (sampleSizeInBits) {
    	    case 16:
    		byte MSB, LSB;
    		if (bigEndian) {
    		    MSB = b[col];
    		    LSB = b[col + 1];
    		} else {
        	    LSB = b[col];
        	    MSB = b[col + 1];
    		}

				return (byte)(128*((MSB << 8) | (0xff & LSB))/32768);
    	    case 8:
    		int val;
    		if (signedPcm) {
    		    val = b[col];
    		} else {
    		    // Unsigned 8-bit samples are centred by subtracting 128.
    		    val = b[col] - 128;
    		}
    		return (byte)val;
    	}
    	return 0;
    }

	/**
	 * Each button steps its threshold by one from the field's current text, clamps it to 0..128
	 * and keeps muteLow <= muteHigh. From 0/0, the high threshold must be raised before the low
	 * one can move.
	 */
	public void actionPerformed(ActionEvent e) {
		String rText = e.getActionCommand();
		
		if (rText.equals("Hdn")) {
			muteHigh = Integer.parseInt(highField.getText().trim());
			muteHigh--;
			if (muteHigh<0) muteHigh=0;
			if (muteHigh>128) muteHigh=128;
			if (muteHigh<muteLow) muteHigh=muteLow;
			highField.setText(""+muteHigh);	
		} else if (rText.equals("Hup")) {
			muteHigh = Integer.parseInt(highField.getText().trim());
			muteHigh++;
			if (muteHigh<0) muteHigh=0;
			if (muteHigh>128) muteHigh=128;
			if (muteHigh<muteLow) muteHigh=muteLow;
			highField.setText(""+muteHigh);	
		} else if (rText.equals("Ldn")) {
			muteLow = Integer.parseInt(lowField.getText().trim());
			muteLow--;
			if (muteLow<0) muteLow=0;
			if (muteLow>128) muteLow=128;
			if (muteLow>muteHigh) muteLow=muteHigh;
			lowField.setText(""+muteLow);	
		} else if (rText.equals("Lup")) {
			muteLow = Integer.parseInt(lowField.getText().trim());
			muteLow++;
			if (muteLow<0) muteLow=0;
			if (muteLow>128) muteLow=128;
			if (muteLow>muteHigh) muteLow=muteHigh;
			lowField.setText(""+muteLow);	
		}
	}

    /**
     * Gives the slider holder a fixed preferred size of 160 by 6, which sets the slider's width in
     * the flow layout.
     */
    class MyPanel extends Panel {
		Dimension size;
        public MyPanel(Dimension size) {
			this.size = size;
			setForeground(Color.cyan);
			setFont( new Font("Arial", Font.PLAIN, 10));
		}
		public Dimension getPreferredSize() {
			return size;
		}
		public void update(Graphics g) {
			paint(g);
		}
	}

}
