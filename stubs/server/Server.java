// Stand-in for the receiving server that FastFtp sends to: it receives the file name over TCP,
// the segments over UDP on the same port number, writes them and answers each with a
// cumulative ACK, until the end byte arrives over TCP.
package server;

import cpsc441.a3.Segment;
import cpsc441.a3.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

public class Server {
	private final ServerSocket tcpSocket;
	private final DatagramSocket udpSocket;
	private final File dir;
	private final double loss;
	private final Random random = new Random();

	/**
	 * Binds TCP and UDP to port; a data segment is ignored with probability loss.
	 */
	public Server(int port, File dir, double loss) throws IOException {
		tcpSocket = new ServerSocket(port);
		udpSocket = new DatagramSocket(port);
		udpSocket.setSoTimeout(100);
		this.dir = dir;
		this.loss = loss;
		dir.mkdirs();
	}

	/**
	 * Takes one connection after another.
	 */
	public void serve() throws IOException {
		while (true) {
			try (Socket client = tcpSocket.accept()) {
				receive(client);
			}
		}
	}

	private void receive(Socket client) throws IOException {
		DataInputStream tcpInput = new DataInputStream(client.getInputStream());
		File file = new File(dir, new File(tcpInput.readUTF()).getName());
		int expected = 0;
		try (FileOutputStream out = new FileOutputStream(file)) {
			client.getOutputStream().write(0);
			while (tcpInput.available() == 0) {
				DatagramPacket packet = Utils.makePacket(1004);
				try {
					udpSocket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// skip what comes from elsewhere, such as a late resend of an earlier transfer
				if (packet.getPort() != client.getPort() || random.nextDouble() < loss)
					continue;
				Segment seg = new Segment(packet);
				if (seg.getSeqNum() == expected) {
					out.write(seg.getPayload());
					expected++;
				}
				udpSocket.send(Utils.makePacket(new Segment(expected, new byte[0]),
						client.getInetAddress(), client.getPort()));
			}
			tcpInput.readByte();
		}
		System.out.printf("received %s: %d bytes%n", file, file.length());
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Server port [dir] [loss]");
			System.exit(0);
		}
		File dir = new File(args.length > 1 ? args[1] : "received");
		double loss = args.length > 2 ? Double.parseDouble(args[2]) : 0;
		new Server(Integer.parseInt(args[0]), dir, loss).serve();
	}
}
