import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * audclientplus class.
 * <br>
 * Draws a baby face and animates its lips from incoming data.
 * <br>
 */

public class audclientplus extends Applet {

	public volatile boolean runStatus;
	private int dWidth, dHeight, dSize, sortBars[], lipverts, fill = 1;
	private String col = "000000";
	private Image babyface;
	private Image offscr;
	private Graphics osGraphics;

	private int lpoints[], xT[], yT[], xB[], yB[];
	private Polygon outerT, outerB;
	// baby image scale
	private float scbf = .23f;
	// maximum lip heights
	private int lipsTmax = 20, lipsBmax = 20;
	private float scalelips = .25f;
	private int posx = 40, posy = 70;
	public boolean debug = false;

	/**
	 * Initialize the applet.
	 */
	public void init() {

		String v;
        Dimension size = getSize();
        int w = size.width;
        int h = size.height;
		if (debug)
			System.out.println(w + " " + h);  // current dimensions
		dWidth 		= w;  // set global width
		dHeight 	= h;  // set global height
		dSize 		= Math.min(dWidth, dHeight);
		
        while (true) {
            // applet parameters:
    		// color
        	v = getParameter("col");
            if (v == null) 
                v = col + "";
            col = v.trim();
      		// fill or lines 
        	v = getParameter("fill");
            if (v == null) 
                v = fill + "";
            fill = Integer.parseInt(v.trim());
            // cut the col string to a proper length
            int len = col.length();
            // Only the last six hex digits are kept as an RGB value.
            if (len > 6) col = col.substring(len - 6, len);
            
            break;
        }
		if (debug)
			System.out.println(dWidth + " " + dHeight + " " + fill + " " + col);

		// Sizes are given for a 120-pixel square and scale with dSize. For example, dSize 240
		// doubles posx to 80.
		scbf 		= scbf * dSize / 120;
		lipsTmax 	= lipsTmax * dSize / 120;
		lipsBmax 	= lipsBmax * dSize / 120;
		posx 		= posx * dSize / 120;
		posy 		= posy * dSize / 120;
		
		setBackground (Color.white);

		babyface 	= getImage("baby_no_mouth.png");

		validate();
		repaint();
	}

	/**
	 * Start the applet.
	 */
	public void start() {

		Webpage.setInfo(this);

		// dWidth and dHeight come from init, so init must run first.
		offscr = createImage(dWidth, dHeight);
		osGraphics = offscr.getGraphics();
		
		try {
			// A color that does not parse as hex falls back to black.
			osGraphics.setColor(new Color(Integer.parseInt(col, 16)));
		} catch (Exception e) {
			osGraphics.setColor(Color.black);
		}

		lipverts = 20;

		sortBars = new int[lipverts];
		
		// n1 is the number of outline points per lip (4*20 = 80). n holds the mesh line ends at
		// four ints per line: the 2 end lines take 8, and each i from 1 to 19 adds 4 lines, or 16
		// ints, so 8 + 19*16 = 312 = 4*80-8.
		int n1=4*lipverts, n = 4*n1-8;

		lpoints = new int[n];
		xT = new int[n1];
		yT = new int[n1];
		xB = new int[n1];
		yB = new int[n1];

		outerT = new Polygon();
		outerB = new Polygon();
		
		runStatus = true;
	}

	/**
	 * Stop the applet.
	 */
	public void stop() {
		
		runStatus = false;

	}

    public Image getImage(String name) {
        BufferedImage bufferedImage = null;
        try {
            URL url = new URL(getCodeBase(), name);
            bufferedImage = ImageIO.read(url);
        } catch (Exception e) {
        }
        return bufferedImage;
    }

	/**
	 * Paints without clearing the background first.
	 */
	public void update(Graphics g) {
		
		// The off-screen image covers the whole area, so skipping the clear avoids flicker.
		paint(g);
		
	}

	/**
	 * Process incoming array of data values and repaint the lips.
	 * 
	 * @param s is array of data values.
	 */
	public void doLips05(int s[]) {
		
		try {
			if (runStatus) {
				
				int len0 = s.length, len = sortBars.length;
				// When fewer values arrive than there are bars, the older bars shift toward the
				// tail and the new values fill the front. For example, with 5 new values and 20
				// bars, old entries 0..14 move to 5..19.
				if (len > len0) System.arraycopy(sortBars, 0, sortBars, len0, len - len0);
				int l = Math.min(len0, len);
				// Only the last l input values are used when more arrive than there are bars.
				System.arraycopy(s, len0-l, sortBars, 0, l);

				// Ascending order puts the smallest values at the mouth corners (i = 0) and the
				// largest at the center.
				Arrays.sort(sortBars);

				Graphics g = getGraphics();
				paint(g);
				if (g != null) g.dispose();
				
			}
		} catch (Exception e) {
			if (debug)
				System.out.println("debug doLips05 " + e);
		}
		
	}
	
	/**
	 * Create lips refs.
	 * 
	 * @param W width of the drawing area
	 * @param H height of the drawing area
	 * @param p mesh line end points
	 * @param xF x points of the top lip outline
	 * @param yF y points of the top lip outline
	 * @param xU x points of the bottom lip outline
	 * @param yU y points of the bottom lip outline
	 */
	public void lipsData(int W, int H, int p[], int xF[], int yF[], int xU[], int yU[]) {
		
		int i, j, x, y0, l0 = 0;
		int lipst[] = {25, 40, 50, 60, 70, 80, 85, 90, 95, 100, 100, 100, 100, 100, 100, 100, 95, 90, 85, 85};
		int lipsb[] = {15, 30, 40, 50, 60, 70, 75, 80, 85, 90, 95, 98, 100, 100, 99, 98, 97, 96, 95, 95};
		int ty, by, yt1i, yb1;
		
		try {
			
			// This is a quarter of one vertex step, so the leftmost and rightmost columns sit just
			// inside the area. For example, W = 120 gives 120/20/2/2 = 1.
			int inc = W/lipverts/2/2;
			y0 		= H/2;
			yt1i 	= lipst[0]*lipsTmax/100;
			yb1 	= lipsb[0]*lipsBmax/100;
			// A bar value of 128 opens the lip by the full y0 - lipsTmax, and 0 leaves it closed.
			ty 		= sortBars[0]*(y0 - lipsTmax)/128;
			by 		= sortBars[0]*(y0 - lipsBmax)/128;

			// vertical lip line at the left end
			x = inc;
			p[l0]   = x;
			p[l0+1] = y0 - ty - yt1i;
			p[l0+2] = x;
			p[l0+3] = y0 + by + yb1;
			j = l0 + 4;
			// vertical lip line at the right end
			x = inc + W*(2*lipverts-1)/lipverts/2;
			p[j]   = x;
			p[j+1] = y0 - ty - yt1i;
			p[j+2] = x;
			p[j+3] = y0 + by + yb1;
			j = j + 4;

			for (i=0; i <lipverts; i++) {
				
				yt1i= lipst[i]*lipsTmax/100;
				yb1	= lipsb[i]*lipsBmax/100;
				ty	= sortBars[i]*(y0 - lipsTmax)/128;
				by	= sortBars[i]*(y0 - lipsBmax)/128;

				// lip mesh lines left side
		     	x = inc + W*i/lipverts/2;
		     	if (i != 0 && fill != 1) {
					p[j] 	= x;
					p[j+1] 	= y0 - ty;
					p[j+2] 	= x;
					p[j+3] 	= y0 - ty - yt1i;
					j = j + 4;
					p[j] 	= x;
					p[j+1] 	= y0 + by;
					p[j+2] 	= x;
					p[j+3] 	= y0 + by + yb1;
					j = j + 4;
		     	}
				xF[i]			= x;
				yF[i]			= y0 - ty - yt1i;
				// Outer edge points run left to right in 0..2L-1 and inner edge points run back
				// right to left in 2L..4L-1, so each lip forms one closed, non-crossing polygon.
				xF[lipverts*4-1-i] = x;
				yF[lipverts*4-1-i] = y0 - ty;
				xU[i]			= x;
				yU[i]			= y0 + by + yb1;
				xU[lipverts*4-1-i] = x;
				yU[lipverts*4-1-i] = y0 + by;

		     	// lip mesh lines right side
		     	x = inc + W*(2*lipverts-1-i)/lipverts/2;
		     	if (i != 0 && fill != 1) {
					p[j] 	= x;
					p[j+1] 	= y0 - ty;
					p[j+2] 	= x;
					p[j+3] 	= y0 - ty - yt1i;
					j = j + 4;
					p[j] 	= x;
					p[j+1] 	= y0 + by;
					p[j+2] 	= x;
					p[j+3] 	= y0 + by + yb1;
					j = j + 4;
		     	}
				xF[2*lipverts-1-i]	= x;
				yF[2*lipverts-1-i]	= y0 - ty - yt1i;
				xF[2*lipverts+i]	= x;
				yF[2*lipverts+i]	= y0 - ty;
				xU[2*lipverts-1-i]	= x;
				yU[2*lipverts-1-i]	= y0 + by + yb1;
				xU[2*lipverts+i]	= x;
				yU[2*lipverts+i]	= y0 + by;

			}	
		} catch (Exception e) {
			if (debug)
				System.out.println("debug lipsData " + e);
		}
		
	}
	
	/**
	 * Paint applet.
	 * 
	 * @param g target graphics
	 */
	public void paint(Graphics g) {

		// osGraphics and the arrays exist only after start, so nothing may be painted before it.
		if (! runStatus)
			return;

		if (g == null)
			return;

		int i;
		
		try {

			// If the image failed to load, this throws and the catch skips the whole frame.
			osGraphics.drawImage(babyface, 0, 0, (int)(babyface.getWidth(null)*scbf), (int)(babyface.getHeight(null)*scbf), null);
			
			lipsData(dSize, dSize, lpoints, xT, yT, xB, yB);
			
			// The first 8 ints are the two end lines, which are drawn in every fill mode.
			for (i=0; i<8; i += 4) {
				osGraphics.drawLine(posx+(int)(lpoints[i]*scalelips), posy+(int)(lpoints[i+1]*scalelips), posx+(int)(lpoints[i+2]*scalelips), posy+(int)(lpoints[i+3]*scalelips));
			}
			if (fill != 1) {
				for (i=8; i<lpoints.length; i += 4) {
					osGraphics.drawLine(posx+(int)(lpoints[i]*scalelips), posy+(int)(lpoints[i+1]*scalelips), posx+(int)(lpoints[i+2]*scalelips), posy+(int)(lpoints[i+3]*scalelips));
				}
			}
			
			outerT.reset();
			outerB.reset();
			for (i=0; i<4*lipverts; i++) {
				// Screen coordinates overwrite the arrays in place. This only works because
				// lipsData refills them just before, on every paint; otherwise the scaling would
				// compound.
				xT[i] = posx+(int)(xT[i]*scalelips);
				yT[i] = posy+(int)(yT[i]*scalelips);
				xB[i] = posx+(int)(xB[i]*scalelips);
				yB[i] = posy+(int)(yB[i]*scalelips);
				outerT.addPoint(xT[i], yT[i]);
				outerB.addPoint(xB[i], yB[i]);
			}
			if (fill == 0 || fill == 1) {
				osGraphics.drawPolygon(outerT);
				osGraphics.drawPolygon(outerB);
			}
			if (fill == 1) {
				osGraphics.fillPolygon(outerT);
				osGraphics.fillPolygon(outerB);
			}

			g.drawImage(offscr, 0, 0, this);

		} catch (Exception e) {
			if (debug)
				System.out.println("debug paint " + e);
		}
		
	}

}
