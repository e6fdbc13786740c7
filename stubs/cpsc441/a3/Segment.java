// Stand-in for Segment of the outside library package cpsc441.a3, written from its callers in
// client/ and server/: a sequence number and a payload of at most 1000 bytes.
package cpsc441.a3;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

public class Segment {
	private final int seqNum;
	private final byte[] payload;

	public Segment(int seqNum, byte[] payload) {
		this.seqNum = seqNum;
		this.payload = payload;
	}

	/**
	 * Parses a received packet: the sequence number as 4 bytes, big-endian, then the payload.
	 */
	public Segment(DatagramPacket packet) {
		ByteBuffer data = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
		seqNum = data.getInt();
		payload = new byte[data.remaining()];
		data.get(payload);
	}

	public int getSeqNum() {
		return seqNum;
	}

	public byte[] getPayload() {
		return payload;
	}
}
