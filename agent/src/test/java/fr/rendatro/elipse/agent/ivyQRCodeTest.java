/*
 * Checks that the QR code agent, driven over the Ivy bus, draws a decodable code of the last text
 * requested, and that a bad bus address is printed to standard error. Each bus test sends Generate
 * requests on a loopback domain, waits for each reply, leaves the bus, then paints the agent into
 * a 180 by 180 image and decodes it with ZXing.
 */
package fr.rendatro.elipse.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import fr.dgac.ivy.Ivy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ivyQRCodeTest {
	/**
	 * Filled by the bus receive thread; request polls it so each request waits for its own reply.
	 */
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
	private final Ivy bus = new Ivy("ivyQRCodeTest", null, null);

	private void request(String text) throws Exception {
		bus.sendMsg("ivyQRCode Generate=" + text);
		// ZXing refuses an empty text: the agent then gives no reply.
		assertEquals(text.isEmpty() ? null : "ivyQRCode QRCode=Generated", replies.poll(text.isEmpty() ? 1 : 10, TimeUnit.SECONDS));
	}

	/** Asks the agent on the domain for the QR code of "hello world" and decodes what it shows. */
	private void assertShowsRequestedCode(ivyQRCode agent, String domain, String... before) throws Exception {
		bus.start(domain);
		// The single group holds the whole message, such as "ivyQRCode QRCode=Generated".
		bus.bindMsg("(.*QRCode=.*)", (client, args) -> replies.add(args[0]));
		for (String text : before)
			request(text);
		request("hello world");
		bus.stop();
		BufferedImage shown = new BufferedImage(180, 180, BufferedImage.TYPE_INT_RGB);
		agent.setSize(180, 180);
		agent.paint(shown.getGraphics());
		// Row-major RGB ints with a row stride of 180, the layout RGBLuminanceSource reads.
		int[] pixels = shown.getRGB(0, 0, 180, 180, null, 0, 180);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(180, 180, pixels)));
		assertEquals("hello world", new QRCodeReader().decode(bitmap).getText());
	}

	@Test
	public void agentOnDefaultBusShowsRequestedCode() throws Exception {
		// "another text" goes first, so decoding "hello world" shows that the later request
		// replaced the earlier code.
		assertShowsRequestedCode(new ivyQRCode(), "127.255.255.255:2010", "another text");
	}

	@Test
	public void agentOnGivenBusShowsRequestedCodeAfterEmptyText() throws Exception {
		assertShowsRequestedCode(new ivyQRCode("ivyQRCode", "127.255.255.255:2011"), "127.255.255.255:2011", "");
	}

	@Test
	public void badAddressIsReported() {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Restored before the assert, so a failing check still leaves System.err as it was.
		System.setErr(new PrintStream(trace));
		new ivyQRCode("ivyQRCode", "nowhere");
		System.setErr(err);
		assertTrue(trace.toString().contains("nowhere"));
	}
}
