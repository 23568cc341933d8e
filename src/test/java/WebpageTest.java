import static org.junit.Assert.assertSame;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WebpageTest {

	@Test
	public void thePageJoinsTheLipsToTheLevelBars() throws Exception {
		// A page opened from a file streams from 127.0.0.1:8001
		HttpServer server = Pages.serve(8001, Pages.tone(16384, 1000), new AtomicInteger());
		// The page names its port itself, so this test needs 8001 free on loopback.
		Frame frame = AppletHost.open(new File("target/classes/index.html").toURI().toURL());
		try {
			audclient05 monitor = Pages.applet(frame, audclient05.class);
			audclientplus lips = Pages.applet(frame, audclientplus.class);
			// The page's Webpage fields hold the very applets the host created.
			assertSame(monitor, Webpage.applet05);
			assertSame(lips, Webpage.appletplus);
			// 16384 / 256 is level 64, so the last bar reaching it means the tone has scrolled in.
			Pages.waitFor(() -> monitor.hgtBars != null && monitor.hgtBars[monitor.bars - 1] == 64);
			// The stream's thread paints the lips too: wait for its last frame, the mouth open under a raised top lip
			Pages.waitFor(() -> {
				BufferedImage image = Pages.snapshot(lips);
				return (image.getRGB(55, 84) & 0xffffff) == 0xffffff && (image.getRGB(55, 77) & 0xffffff) == 0xcc3333;
			});
		} finally {
			Pages.close(frame);
			server.stop(0);
		}
	}
}
