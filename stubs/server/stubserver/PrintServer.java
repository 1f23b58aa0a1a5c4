/*
 * Stand-in for the print server (a report renderer on another machine), which cannot be had
 * here. A plain TCP server on a loopback port speaking the framed protocol the app's MyPrintSock
 * reads: on connect it sends the printer list ([PRNLST]); a [PRINT] request is recorded and
 * answered with [MSG] PRINTED, [PREVIEWB] with the preview pages ([IMGS], plain pictures that
 * carry the bill number), [PRINTF] with a print file ([PRNF]: a text head naming bill and format,
 * then binary printer data, written in four pieces a second apart as a large file arrives over a
 * network). Each reply is one block: "<block>" + size (16 bytes), a 16-byte command, the content,
 * "</block>".
 *
 * Start: java -cp target/test-classes stubserver.PrintServer [port] [printer,printer...]
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PrintServer {
	final ServerSocket serverSocket;
	final String printers;
	/** "PRINT|bill|printer|format" for every print request, in order. */
	public final List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
	/** The last print file sent. */
	public volatile byte[] lastPrintFile;

	public static void main(String[] args) throws Exception {
		PrintServer s = new PrintServer(args.length > 0 ? Integer.parseInt(args[0]) : 5288, args.length > 1 ? args[1] : "PRN-A,PRN-B");
		System.out.println("print server on 127.0.0.1:" + s.port());
	}

	public PrintServer(int port, String printers) throws Exception {
		this.printers = printers;
		serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "print-server");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws Exception {
		serverSocket.close();
	}

	void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), "print-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	void serve(Socket s) {
		try (Socket socket = s) {
			OutputStream os = socket.getOutputStream();
			send(os, "[PRNLST]", printers);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() < 16) continue;
				String style = line.substring(0, 16).replaceAll("0+$", "");
				Map<String, String> p = new HashMap<String, String>();
				Matcher m = Pattern.compile("'(\\w+)':'([^']*)'").matcher(line.substring(16));
				while (m.find()) p.put(m.group(1), m.group(2));
				String bill = decode(p.get("BillNo")), printer = decode(p.get("PrinterName")), format = decode(p.get("MemberCode"));
				if (style.equals("[PRINT]")) {
					jobs.add("PRINT|" + bill + "|" + printer + "|" + format);
					send(os, "[MSG]", "PRINTED");
				} else if (style.equals("[PREVIEWB]")) {
					String page1 = page(bill + " 1/2"), page2 = page(bill + " 2/2");
					String sizes = page1.length() + "," + page2.length();
					send(os, "[IMGS]", pad(String.valueOf(sizes.length()), 16) + sizes + page1 + page2);
				} else if (style.equals("[PRINTF]")) {
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					file.write(("BILL " + bill + "\r\nFORMAT " + format + "\r\n").getBytes(StandardCharsets.UTF_8));
					for (int i = 0; i < 3000; i++) file.write(i % 256);
					file.write("END\r\n".getBytes(StandardCharsets.UTF_8));
					lastPrintFile = file.toByteArray();
					send(os, "[PRNF]", lastPrintFile, 4);
				} else {
					send(os, "[MSG]", "unknown request " + style);
				}
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	static String decode(String b64) {
		return b64 == null ? "" : new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) sb.append(' ');
		return sb.toString();
	}

	/** A plain page picture with the text on it, as base64 PNG. */
	static String page(String text) throws Exception {
		BufferedImage img = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 120);
		g.setColor(Color.BLACK);
		g.drawRect(4, 4, 231, 111);
		g.drawString(text, 20, 60);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	static void send(OutputStream os, String cmd, String content) throws Exception {
		send(os, cmd, content.getBytes(StandardCharsets.UTF_8), 1);
	}

	static synchronized void send(OutputStream os, String cmd, byte[] content, int pieces) throws Exception {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(("<block>" + pad(String.valueOf(16 + content.length), 9) + pad(cmd, 16)).getBytes(StandardCharsets.UTF_8));
		block.write(content);
		block.write("</block>".getBytes(StandardCharsets.UTF_8));
		byte[] all = block.toByteArray();
		for (int i = 0; i < pieces; i++) {
			if (i > 0) Thread.sleep(1200);
			int from = all.length * i / pieces, to = all.length * (i + 1) / pieces;
			os.write(all, from, to - from);
			os.flush();
		}
	}
}
