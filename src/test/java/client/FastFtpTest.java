/*
 * Runs FastFtp end to end against a real Server. Each transfer test starts the server on a free
 * loopback port in a daemon thread, writes seeded random bytes to a temporary file, sends it with
 * a given window size and timeout, and compares the stored copy byte for byte. The loss argument
 * makes the server drop that share of data segments, which forces resends.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.Server;

public class FastFtpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File received;

	/**
	 * Binding port 0 makes the system pick an unused port. The probe closes before returning, so
	 * the server can bind that number next.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Starts the stand-in server on a free loopback port and returns that port. */
	private int startServer(double loss) throws IOException {
		int port = freePort();
		// Held in a field because assertArrives reads the stored copy from here after send
		// returns.
		received = tmp.newFolder("received");
		Server server = new Server(port, received, loss);
		Thread thread = new Thread(() -> {
			try {
				server.serve();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so the endless serve loop cannot keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		return port;
	}

	private void assertArrives(int size, double loss, int window, int timeout) throws IOException {
		int port = startServer(loss);
		byte[] data = new byte[size];
		// Seeding with size makes the data repeatable. Size 0 yields an empty file.
		new Random(size).nextBytes(data);
		File file = tmp.newFile("data.bin");
		Files.write(file.toPath(), data);
		new FastFtp(window, timeout).send("localhost", port, file.getPath());
		assertArrayEquals(data, Files.readAllBytes(new File(received, "data.bin").toPath()));
	}

	@Test
	public void fileOfSeveralSegmentsArrivesByteForByte() throws IOException {
		// With payloads of at most 1000 bytes, 2500 bytes needs at least three segments.
		assertArrives(2500, 0, 10, 100);
	}

	@Test(timeout = 30000)
	public void fileArrivesUnderLossThroughResends() throws IOException {
		// That is at least 50 segments with about one in five dropped. The 30-second limit fails
		// the test if resending stalls.
		assertArrives(49500, 0.2, 5, 50);
	}

	@Test
	public void emptyFileArrivesEmpty() throws IOException {
		assertArrives(0, 0, 10, 100);
	}

	@Test
	public void missingFileFailsBeforeConnecting() throws IOException {
		// No server is started, so nothing listens on this port.
		int port = freePort();
		try {
			new FastFtp(10, 100).send("localhost", port, new File(tmp.getRoot(), "none").getPath());
			fail();
		} catch (RuntimeException e) {
			assertEquals("File not found.", e.getCause().getMessage());
		}
	}

	@Test
	public void debugPrintsItsLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Restored in finally, so a failure in Debug.main cannot leave System.out redirected.
		System.setOut(new PrintStream(buf));
		try {
			Debug.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().startsWith("2 + 2 = 4"));
		assertTrue(buf.toString().contains("done"));
	}
}
