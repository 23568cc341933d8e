import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class audclient05Test {

	/**
	 * One 340 by 170 applet tag streaming from this port, with any extra param tags inserted as
	 * given.
	 */
	static String page(int port, String params) {
		return "<applet code=\"audclient05.class\" width=\"340\" height=\"170\"><param name=\"port\" value=\"" + port + "\">" + params + "</applet>";
	}

	/** Clicks the mute button with this action command, times times. */
	static void press(Container c, String command, int times) {
		// Searches the whole component tree, so a button nested in panels is still found, and
		// clicks every matching one.
		for (Component child : c.getComponents()) {
			if (child instanceof Button && command.equals(((Button) child).getActionCommand()))
				for (int i = 0; i < times; i++)
					child.dispatchEvent(new ActionEvent(child, ActionEvent.ACTION_PERFORMED, command));
			if (child instanceof Container)
				press((Container) child, command, times);
		}
	}

	static void slide(audclient05 a, int value) {
		// Setting the value alone sends no adjustment event, so one is dispatched by hand to reach
		// the applet's listener.
		a.slider.setValue(value);
		a.slider.dispatchEvent(new AdjustmentEvent(a.slider, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value, false));
	}

	/** Cyan pixels, the colour of the canvas's messages, in rows from to to. */
	static int cyan(BufferedImage image, int from, int to) {
		int n = 0;
		for (int y = from; y < to; y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0x00ffff)
					n++;
		return n;
	}

	@Test
	public void theStreamIsPlayedToppedUpWithNoiseAndFetchedAgainWhenItEnds() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = Pages.serve(0, Pages.tone(8192, 1000), requests);
		Frame frame = Pages.open(page(server.getAddress().getPort(), ""));
		try {
			// A second request means the first stream was read to its end and the applet connected
			// again.
			Pages.waitFor(() -> requests.get() == 2);
		} finally {
			Pages.close(frame);
			server.stop(0);
		}
		// One second of tone holds 4000 samples at +8192 among its 8000.
		assertTrue("the whole first stream was played", Pages.played(8192) >= 4000);
		// At least 8000 zero samples, one second at 8000 Hz.
		assertTrue("comfort noise filled the line while no data came", Pages.played(0) >= 8000);
	}

	@Test
	public void levelsScrollIntoBarsFromGreenToRed() throws Exception {
		// Four 50 ms slices; wave 200 doubles their levels 8, 24, 32 and 48
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int level : new int[] {8, 24, 32, 48})
			pcm.write(Pages.tone(level * 256, 50));
		HttpServer server = Pages.serve(0, pcm.toByteArray(), new AtomicInteger());
		Frame frame = Pages.open(page(server.getAddress().getPort(), "<param name=\"wid\" value=\"320\"><param name=\"hgt\" value=\"80\"><param name=\"wave\" value=\"200\">"));
		try {
			audclient05 a = Pages.applet(frame, audclient05.class);
			Pages.waitFor(() -> a.hgtBars != null && a.hgtBars[19] == 96);
			assertEquals(20, a.bars);
			// Bar 15 is still empty, and bars 16 to 19 hold the four doubled slices in order.
			assertArrayEquals(new int[] {0, 16, 48, 64, 96}, Arrays.copyOfRange(a.hgtBars, 15, 20));
			assertArrayEquals(new Color[] {new Color(63, 255, 0), new Color(191, 255, 0), new Color(255, 255, 0), new Color(255, 127, 0)},
				Arrays.copyOfRange(a.colBars, 16, 20));
			assertEquals(new Dimension(320, 80), a.canvas.getSize());
			BufferedImage image = Pages.snapshot(a.canvas);
			assertEquals("the last bar, 45 of 60 px high", 0xff7f00, image.getRGB(300, 60) & 0xffffff);
			assertEquals("above it", 0xffffff, image.getRGB(300, 20) & 0xffffff);
		} finally {
			Pages.close(frame);
			server.stop(0);
		}
	}

	@Test
	public void theSliderSetsTheLineGainAndTheBarScale() throws Exception {
		// No server listens, so only the line and the controls take part here.
		Frame frame = Pages.open(page(Pages.freePort(), ""));
		try {
			audclient05 a = Pages.applet(frame, audclient05.class);
			assertEquals("from the line's 0 dB", 50, a.slider.getValue());
			assertEquals(1.0f, a.scale, 0f);
			// The top of the slider gives +6.02 dB, twice the amplitude, and doubles the measured
			// level of 32 to 64.
			slide(a, 100);
			assertEquals(6.02f, a.playBytesLine.getGC(), 0.01f);
			assertEquals("twice the level of 32", 64f, a.doProcessing(Pages.tone(8192, 50), 800), 0.01f);
			slide(a, 1);
			assertEquals(-80f, a.playBytesLine.getGC(), 0.01f);
			assertEquals(0f, a.doProcessing(Pages.tone(8192, 50), 800), 0.01f);
		} finally {
			Pages.close(frame);
		}
	}

	@Test
	public void muteButtonsSetThresholdsThatSilenceAQuietStream() throws Exception {
		int port = Pages.freePort();
		Frame frame = Pages.open(page(port, ""));
		HttpServer server = null;
		try {
			audclient05 a = Pages.applet(frame, audclient05.class);
			// Shortens the quiet period that has to pass before muting.
			a.pegMuteFalse = 100;
			// The 200 presses overshoot, so MH stops at its top of 128.
			press(a, "Hup", 200);
			assertEquals(128, a.muteHigh);
			press(a, "Lup", 200);
			// With ML raised to 128 as well, MH cannot go below it.
			press(a, "Hdn", 1);
			assertEquals("MH stays at ML", 128, a.muteHigh);
			press(a, "Ldn", 200);
			assertEquals(0, a.muteLow);
			// 128 minus 118 leaves MH at 10, and ML then rises from 0 to 5.
			press(a, "Hdn", 118);
			press(a, "Lup", 5);
			assertEquals("10", a.highField.getText());
			assertEquals("5", a.lowField.getText());

			// Served once the thresholds stand: the applet's next retry fetches it
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			// Each part is 8000 samples, and a level is the amplitude over 256.
			pcm.write(Pages.tone(1024, 1000));	// level 4, below ML
			pcm.write(Pages.tone(16384, 1000));	// level 64, above MH
			server = Pages.serve(port, pcm.toByteArray(), new AtomicInteger());
			// All 20 bars at 64: the whole loud second has passed
			Pages.waitFor(() -> a.hgtBars != null && a.hgtBars[0] == 64);
			BufferedImage image = Pages.snapshot(a.canvas);
			// MH's pink line lies just above ML's orange one on the canvas.
			assertEquals("MH guide line", Color.pink.getRGB(), image.getRGB(150, 65));
			assertEquals("ML guide line", Color.orange.getRGB(), image.getRGB(150, 67));
		} finally {
			Pages.close(frame);
			if (server != null)
				server.stop(0);
		}
		assertEquals("the quiet second was muted", 0, Pages.played(1024));
		assertTrue("the loud one was played", Pages.played(16384) >= 4000);
	}

	@Test
	public void failedConnectionsAreRetriedUntilAReloadIsAskedFor() throws Exception {
		Frame frame = Pages.open(page(Pages.freePort(), ""));
		try {
			audclient05 a = Pages.applet(frame, audclient05.class);
			Pages.waitFor(() -> a.errorLoad);
			assertTrue("still retrying", a.runStatus);
			BufferedImage image = Pages.snapshot(a.canvas);
			// The retry message is in the top rows, and rows 68 to 80, where the reload message
			// goes, are still empty.
			assertTrue("Failed to find resource url - retrying.", cyan(image, 0, 12) > 0);
			assertEquals(0, cyan(image, 68, 80));
			// During the second's pause before the next try: that try is the 51st failure in a row
			a.errorcount = 50;
			Pages.waitFor(() -> a.playBytesLine == null);
			assertFalse(a.runStatus);
			assertTrue("Please reload.", cyan(Pages.snapshot(a.canvas), 68, 80) > 0);
		} finally {
			Pages.close(frame);
		}
	}

	@Test
	public void aRestartWhileTheOldThreadStillLoopsLeavesOneThreadPlaying() throws Exception {
		int port = Pages.freePort();
		Frame frame = Pages.open(page(port, ""));
		HttpServer server = null;
		try {
			audclient05 a = Pages.applet(frame, audclient05.class);
			Pages.waitFor(() -> a.errorLoad);
			// Within the old thread's second's pause, as a browser does when the page is left and shown again
			EventQueue.invokeAndWait(() -> {
				// Iconifying makes the host stop the applet, and restoring starts it again.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED));
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED));
			});
			server = Pages.serve(port, Pages.tone(8192, 1000), new AtomicInteger());
			Pages.waitFor(() -> a.hgtBars != null);
			// Gives the old thread time to leave its pause and end before the threads are counted.
			Thread.sleep(1500);
			long threads = Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("audclient05") && f.getMethodName().equals("run"))).count();
			assertEquals("stream threads", 1, threads);
			// The old thread's exit has not closed the line the new thread plays on.
			assertTrue(a.playBytesLine.line.isOpen());
		} finally {
			Pages.close(frame);
			if (server != null)
				server.stop(0);
		}
	}

	@Test
	public void muteWaitsForTheQuietPeriodAndEndsAboveMH() throws Exception {
		audclient05 a = new audclient05();
		a.muteHigh = 10;
		a.muteLow = 5;
		a.pegMuteFalse = 200;
		// Level 11 is above MH, and 4 is below ML but comes within 200 ms of it.
		a.checkMute(11);
		a.checkMute(4);
		assertFalse("not before the quiet period", a.mute);
		Thread.sleep(250);
		// Once the quiet period has passed, a level between ML and MH does not mute, and 4, below
		// ML, does.
		a.checkMute(7);
		assertFalse("not at a level between ML and MH", a.mute);
		a.checkMute(4);
		assertTrue(a.mute);
		a.checkMute(10);
		a.checkMute(-1);
		assertTrue("MH itself, and no level at all, leave it muted", a.mute);
		a.checkMute(11);
		assertFalse(a.mute);
	}

	@Test
	public void onlyASliceAsQuietAsTheRecentOnesAndAtMost2MayBeDropped() throws Exception {
		audclient05 a = new audclient05();
		Arrays.fill(a.dataL, -1);	// as each connection starts
		// A slice is dropped only at level 2 or below and no louder than the recent slices, so 1
		// passes and 2 fails after that 1.
		assertFalse("no level", a.checkDrop(-1));
		assertFalse("louder than 2", a.checkDrop(3));
		assertTrue(a.checkDrop(1));
		assertFalse("louder than a recent slice", a.checkDrop(2));
		assertTrue(a.checkDrop(1));
	}

	@Test
	public void samplesDecodeToSignedLevelsInEitherByteOrder() throws Exception {
		audclient05 a = new audclient05();
		a.sampleSizeInBits = 16;
		byte[] little = {(byte) 0xff, 0x7f, 0x00, (byte) 0x80};
		// The level is the top 8 bits of the signed 16-bit sample: 0x7fff, 32767, gives 127 and
		// 0x8000 gives -128.
		assertEquals(127, a.getAudioData(little, 0));
		assertEquals(-128, a.getAudioData(little, 2));
		// The same bits read high byte first: 0x4000, 16384, gives 64.
		a.bigEndian = true;
		byte[] big = {(byte) 0x80, 0x00, 0x40, 0x00};
		assertEquals(-128, a.getAudioData(big, 0));
		assertEquals(64, a.getAudioData(big, 2));
	}
}
