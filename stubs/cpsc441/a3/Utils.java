// Stand-in for Utils of the outside library package cpsc441.a3, written from its callers in
// client/ and server/.
package cpsc441.a3;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Utils {
	/**
	 * A packet holding the segment's bytes, addressed to the given host and port.
	 */
	public static DatagramPacket makePacket(Segment seg, InetAddress address, int port) {
		byte[] payload = seg.getPayload();
		byte[] data = ByteBuffer.allocate(4 + payload.length).putInt(seg.getSeqNum()).put(payload).array();
		return new DatagramPacket(data, data.length, address, port);
	}

	/**
	 * An empty packet with a buffer of the given size to receive into.
	 */
	public static DatagramPacket makePacket(int size) {
		return new DatagramPacket(new byte[size], size);
	}
}
