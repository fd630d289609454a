/*
 * Runs an Ivy bus agent inside a Swing panel that turns text received on the bus into a QR code
 * image. Each constructor starts the bus and binds to messages of the form ivyQRCode
 * Generate=<text>. The listener encodes that text with ZXing into bi, replies ivyQRCode
 * QRCode=Generated and then repaints. The bus listener and painting share bi and both synchronize
 * on the panel. Until an image exists, the panel paints a placeholder grid.
 */
package fr.rendatro.elipse.agent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fr.dgac.ivy.Ivy;
import fr.dgac.ivy.IvyClient;
import fr.dgac.ivy.IvyException;
import fr.dgac.ivy.IvyMessageListener;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ivyQRCode extends JPanel {

	private static final long serialVersionUID = 0L;
	private String ivyIP;
	public String name;
	private Ivy bus;
	private BufferedImage bi = null;
	

	public ivyQRCode() {
		this.setLayout(null);
		this.bus = new Ivy("ivyQRCode", "ivyQRCode is on", null);
		try {
			bus.start("127.255.255.255:2010");
			// args[0] is the text captured after Generate=, so the message ivyQRCode
			// Generate=hello encodes hello; repaint runs even when generation fails.
			bus.bindMsg("ivyQRCode Generate=(.*)", new IvyMessageListener() {
				public void receive(IvyClient client, String[] args) {
					try {
						generate(args[0]);
					} catch (IvyException e) {
					}
					repaint();
				}
			});
		} catch (IvyException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the same message as the default constructor, but the caller chooses the agent name and
	 * the bus address.
	 */
	public ivyQRCode(String name, String ivyIP) {
		this.setLayout(null);
		this.name = name;
		this.ivyIP = ivyIP;
		this.bus = new Ivy(this.name, this.name + " is on", null);
		try {
			bus.start(ivyIP);
			bus.bindMsg("ivyQRCode Generate=(.*)", new IvyMessageListener() {
				public void receive(IvyClient client, String[] args) {
					try {
						generate(args[0]);
					} catch (IvyException e) {
					}
					repaint();
				}
			});
		} catch (IvyException e) {
			e.printStackTrace();
		}
	}

	// The image is set under the lock that painting takes; the reply only follows a QR code.
	private synchronized void generate(String text) throws IvyException {
		bi = CreateQRCode(text);
		if (bi != null)
			bus.sendMsg("ivyQRCode QRCode=Generated");
	}

	public BufferedImage CreateQRCode(String url) {
		int cellWidth = 1;
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		// The matrix is requested at 180 by 180 and cellWidth is 1, so each matrix bit becomes one
		// pixel of the 180 pixel image.
		int size = 180;
		BufferedImage im = new BufferedImage(size, size,
				BufferedImage.TYPE_INT_RGB);
		try {
			BitMatrix qrbm = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE,
					size, size, null);
			Graphics2D graphics = im.createGraphics();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, size, size);
			for (int y = 0; y < qrbm.getHeight(); ++y)
				for (int x = 0; x < qrbm.getWidth(); ++x) {
					if (qrbm.get(y, x) == false) {
						graphics.setColor(Color.WHITE);
					} else {
						graphics.setColor(Color.BLACK);
					}

					graphics.fillRect(y * cellWidth, x * cellWidth,
							cellWidth, cellWidth);
				}
		} catch (Exception e) {
			e.printStackTrace();
			// No image: the panel shows the grid again and no reply is sent.
			return null;
		}
		return im;
	}

	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		if (bi == null) {
			// No QR code yet: draw a placeholder grid
			final int w = this.getWidth();
			final int h = this.getHeight();
			bi = (BufferedImage) this.createImage(w, h);
			Graphics2D g2d = bi.createGraphics();

			for (int i = 0; i < w; i += 10)
				g2d.drawLine(i, 0, i, h);

			for (int i = 0; i < h; i += 10)
				g2d.drawLine(0, i, w, i);
		}

		g2.drawImage(bi, null, 0, 0);
	}

	public static void main(String[] args) {
		JFrame f = new JFrame();
		ivyQRCode tester = null;
		switch (args.length) {
		case 1:
			tester = new ivyQRCode("ivyQRCode", args[0]);
			break;
		default:
			tester = new ivyQRCode();
		}
		Container c = f.getContentPane();
		// Columns and rows are 10, 180 and 10 pixels, so the panel fills the 180 pixel centre cell
		// of the 200 by 200 frame, matching the image size.
		double [][] size = {{10,180,10},{10,180,10}};
		c.setLayout(new TableLayout(size));
		c.add(tester,"1,1,1,1");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(1);
			}
		});

		f.setForeground(new Color(255, 255, 255, 0));
		f.setLocation(10, 10);
		f.setSize(200, 200);
		f.setUndecorated(true);
		f.setVisible(true);
	}
}
