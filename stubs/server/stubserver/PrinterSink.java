/*
 * Stand-in for a network printer (a device) on a raw printing port: a TCP server on a loopback
 * port that keeps every byte it receives, one entry per connection.
 *
 * Start: java -cp target/test-classes stubserver.PrinterSink [port]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterSink {
	final ServerSocket serverSocket;
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	public static void main(String[] args) throws Exception {
		PrinterSink s = new PrinterSink(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
		System.out.println("printer on 127.0.0.1:" + s.port());
	}

	public PrinterSink(int port) throws Exception {
		serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket s = serverSocket.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
					received.add(bos.toByteArray());
				} catch (Exception e) {
					// closed
				}
			}
		}, "printer-sink");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}
}
