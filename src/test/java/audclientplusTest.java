/*
 * Checks how the lips applet draws. Bars handed to doLips05 open or close the mouth, while the col
 * and fill parameters set the lip colour and how the lips are filled.
 */
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class audclientplusTest {

	static final int WHITE = 0xffffff;

	/** Hands the lips these bars, on the event thread where AWT paints them too, and shows what they paint. */
	static BufferedImage lips(audclientplus lips, int[] bars) throws Exception {
		// doLips05 runs on the event thread before the snapshot paints there, so the picture shows
		// the bars just handed over.
		EventQueue.invokeAndWait(() -> lips.doLips05(bars));
		return Pages.snapshot(lips);
	}

	static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void lipsOpenWithTheLevelsInTheirColour() throws Exception {
		Frame frame = Pages.open("<applet code=\"audclientplus.class\" width=\"120\" height=\"120\"><param name=\"col\" value=\"ff0000\"><param name=\"fill\" value=\"1\"></applet>");
		try {
			audclientplus a = Pages.applet(frame, audclientplus.class);
			// All-zero bars leave the lips closed.
			int[] bars = new int[20];
			BufferedImage closed = lips(a, bars);
			assertEquals("closed lips cover the mouth", 0xff0000, rgb(closed, 55, 84));
			assertEquals("the face around them", WHITE, rgb(closed, 55, 60));
			// With every bar at 128 the lips part around white.
			Arrays.fill(bars, 128);
			BufferedImage open = lips(a, bars);
			assertEquals("the mouth opens", WHITE, rgb(open, 55, 84));
			assertEquals("the top lip rises", 0xff0000, rgb(open, 55, 72));
			assertEquals("the bottom lip drops", 0xff0000, rgb(open, 55, 97));
		} finally {
			Pages.close(frame);
		}
	}

	@Test
	public void meshModeLeavesGapsAndAColourThatIsNotHexIsBlack() throws Exception {
		// Since col zz is not hex, the lips are drawn black (0), and fill 2 draws them as a mesh.
		Frame frame = Pages.open("<applet code=\"audclientplus.class\" width=\"480\" height=\"480\"><param name=\"col\" value=\"zz\"><param name=\"fill\" value=\"2\"></applet>");
		try {
			BufferedImage image = lips(Pages.applet(frame, audclientplus.class), new int[20]);
			// x 218 falls on a mesh line and x 219 on the gap beside it.
			assertEquals("a mesh line", 0, rgb(image, 218, 330));
			assertEquals("a gap between mesh lines", WHITE, rgb(image, 219, 330));
		} finally {
			Pages.close(frame);
		}
	}
}
