package client;

import cpsc441.a3.Segment;
import cpsc441.a3.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class ReceiverThread extends Thread
{
	/**
	 * Bounds each receive call so the loop rechecks the termination flag about once a second.
	 */
	private final int SOCKET_TIMEOUT = 1000;
	
	/**
	 * Volatile so the flag set by the sending thread is seen by this thread.
	 */
	private volatile boolean terminated;
	private FastFtp parent;
	private DatagramSocket socket;
	
	public ReceiverThread(FastFtp parent, DatagramSocket socket) throws IOException 
	{
		this.terminated = false;
		
		this.parent = parent;
		this.socket = socket;
		
		this.socket.setSoTimeout(SOCKET_TIMEOUT);
	}
	
	@Override
	public void run()
	{
		try {
			//Loop until current thread is terminated
			while (!terminated) {
				//Receive DatagramPackets and send as appropriate Segments to parent method
				//Check for timeout exceptions as well
				try {
					// Room for a 1000-byte data payload plus 4 more bytes.
					DatagramPacket packet = Utils.makePacket(1004);
					socket.receive(packet);
					Segment currACK = new Segment(packet);
					// Each ACK is passed on right away; processAck ignores those that acknowledge
					// nothing new.
					parent.processAck(currACK);
				} catch (SocketTimeoutException e) {
					// no ACK yet; check the termination flag again
				}
			}
		} catch (IOException e) {
			Debug.print("ReceiverThread failed");
			throw new RuntimeException(e);
		}
	}
	
	public void terminate() {
		terminated = true;
	}
}
