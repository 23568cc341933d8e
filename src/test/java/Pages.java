import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

/** What the tests share: streams served on loopback, and pages opened through the applet host stand-in. */
class Pages {

	/** Where the sound-device stand-in (stubs/alsa-null.conf) writes what is played. */
	static final File PLAYED = new File("target/played.raw");

	/** 16-bit mono samples at 8000 Hz in native order, +amplitude and -amplitude in turn. */
	static byte[] tone(int amplitude, int millis) {
		// 16 bytes a millisecond: 8000 samples a second of 2 bytes each, so 1000 ms is 16000
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(millis * 16).order(ByteOrder.nativeOrder());
		while (b.hasRemaining())
			b.putShort((short) (b.position() % 4 == 0 ? amplitude : -amplitude));
		return b.array();
	}

	/** Serves pcm whole at http://127.0.0.1:port/snd to each request, counting them; port 0 takes a free one. */
	static HttpServer serve(int port, byte[] pcm, AtomicInteger requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/snd", exchange -> {
			requests.incrementAndGet();
			// The length is sent ahead, so the response, and with it the stream, ends after pcm.
			exchange.sendResponseHeaders(200, pcm.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(pcm);
			}
		});
		server.start();
		return server;
	}

	/** A loopback port that nothing listens on, until a test serves on it. */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Opens a page of these applet tags, with target/classes as their code base, through the host. */
	static Frame open(String applets) throws Exception {
		File page = File.createTempFile("page", ".html");
		page.deleteOnExit();
		String codeBase = new File("target/classes").toURI().toString();
		// A codebase already in the tag comes after this one, and AppletHost keeps the later of
		// two.
		Files.writeString(page.toPath(), applets.replace("<applet ", "<applet codebase=\"" + codeBase + "\" "));
		return AppletHost.open(page.toURI().toURL());
	}

	/**
	 * Looks only at the frame's own components and gives the first of the type, or null.
	 */
	static <T> T applet(Frame frame, Class<T> type) {
		for (Component c : frame.getComponents())
			if (type.isInstance(c))
				return type.cast(c);
		return null;
	}

	/** Closes the window as a user does, and waits until the stream thread of its audclient05 has ended. */
	static void close(Frame frame) throws Exception {
		// invokeAndWait returns once the host's windowClosing, with stop and destroy, has run.
		EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		audclient05 a = applet(frame, audclient05.class);
		if (a != null)
			waitFor(() -> a.playBytesLine == null);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 20 seconds at most, checked every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** What the component paints, as an image; painted on the event thread, as AWT paints it. */
	static BufferedImage snapshot(Component c) {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			EventQueue.invokeAndWait(() -> c.paint(image.getGraphics()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return image;
	}

	/** How many samples of the played file are +amplitude. */
	static int played(int amplitude) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(PLAYED.toPath())).order(ByteOrder.nativeOrder());
		int n = 0;
		// A trailing odd byte is no sample and is left out.
		while (b.remaining() >= 2)
			if (b.getShort() == amplitude)
				n++;
		return n;
	}
}
