package client;

import cpsc441.a3.Segment;
import cpsc441.a3.TxQueue;
import cpsc441.a3.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;

public class FastFtp {
	
	private int nextSeqNum;
	private int timeout;
	private int serverPort;
	
	private InetAddress serverAddress;
	private Socket tcpSocket;
	private DatagramSocket udpSocket;
	DataInputStream tcpInput;
	DataOutputStream tcpOutput;
	
	private TxQueue txQueue;
	private ReceiverThread rcvThread;
	private Timer timer;
	
	/**
	 * Constructor to initialize the program
	 * 
	 * @param windowSize
	 *            Size of the window for Go-Back_N (in segments)
	 * @param rtoTimer
	 *            The time-out interval for the retransmission timer (in
	 *            milli-seconds)
	 */
	public FastFtp(int windowSize, int rtoTimer) {
		nextSeqNum = 0;

		rcvThread = null;
		serverAddress = null;
		tcpSocket = null;
		udpSocket = null;
		serverPort = 0;
		timer = null;
		
		timeout = rtoTimer;
		txQueue = new TxQueue(windowSize);
	}

	/**
	 * Sends the specified file to the specified destination host: 1. send file
	 * info to server 2. send file segments to server 3. send end system call
	 * 
	 * @param serverName
	 *            Name of the remote server
	 * @param serverPort
	 *            Port number of the remote server
	 * @param fileName
	 *            Name of the file to be trasferred to the remote server
	 */
	public void send(String serverName, int serverPort, String fileName) {
		try {
			// Initialize Server Address & Port
			serverAddress = InetAddress.getByName(serverName);
			this.serverPort = serverPort;
			File tfile = new File(fileName);
			
			// Check if local file exist
			checkLocalFile(tfile);
			
			// Initialize TCP socket and Data Streams
			tcpSocket = new Socket(serverAddress, serverPort);
			tcpInput = new DataInputStream(tcpSocket.getInputStream());
			tcpOutput = new DataOutputStream(tcpSocket.getOutputStream());
			Debug.print("sendFileContent> server address: "
					+ serverAddress + ":" + serverPort);

			// Initialize UDP Socket
			udpSocket = new DatagramSocket(tcpSocket
					.getLocalPort());
			// The UDP socket is bound to the same local port number as the TCP connection.
			Debug.print("sendFileContent> local UDP address: "
					+ udpSocket.getLocalSocketAddress());
			Debug.print("sendFileContent> local TCP address: "
					+ tcpSocket.getLocalSocketAddress());

			// send file info to the server
			sendFileInfo(tfile);
			// send file to the server
			sendFileContent(tfile);

			// send terminating system call
			tcpOutput.writeByte(0x00);
			tcpOutput.flush();

			// close tcp and udp sockets
			tcpSocket.shutdownInput();
			tcpSocket.shutdownOutput();
			tcpSocket.close();
			udpSocket.close();
		} catch (Exception e) {
			Debug.printx("send failed");
			// close the sockets that were opened before the failure
			if (udpSocket != null)
				udpSocket.close();
			try {
				if (tcpSocket != null)
					tcpSocket.close();
			} catch (IOException x) { }
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends file information to the server
	 */
	private void sendFileInfo(File tfile) throws IOException {
		// send name of file to the server
		tcpOutput.writeUTF(tfile.getName());
		tcpOutput.flush();
		Debug.print("sendFileInfo> sent info");

		// read system call
		tcpInput.readByte();
		Debug.print("sendFileInfo> server OK");
	}

	/**
	 * Sends file content to the server
	 * 
	 * @param tfile
	 * @throws IOException
	 */
	private void sendFileContent(File tfile) throws IOException {

		//Create and start the receiver thread to listen to 
		//Acknowledgments from the server
		rcvThread = new ReceiverThread(this, udpSocket);
		rcvThread.start();
		
		//Open the file
		FileInputStream fis = new FileInputStream(tfile);

		try {
			//Read bytes from the input file into local buffer
			int bytes = 0;
			// Files go out in chunks of at most 1000 bytes, e.g. 2500 bytes becomes segments 0, 1, 2
			// of 1000, 1000 and 500 bytes.
			byte[] loadedBytes = new byte[1000];
			
			while (bytes != -1) 
			{
				// Read data from file
				bytes = fis.read(loadedBytes);
				Debug.print("sendFileContent> nextSeqNum#:%2d\n", nextSeqNum);
				// if data was loaded, send a new segment
				if (bytes != -1) {
					// wait if the send window is full
					while (txQueue.isFull()) {
						//Do nothing, Just Keep Looping
						Thread.yield();
					}
					// send the new segment.
					Segment newSeg = new Segment(nextSeqNum, Arrays.copyOf(loadedBytes, bytes));
					processSend(newSeg);
					// increase sequence number
					nextSeqNum++;
				}
			}
		} finally {
			//Close the input file
			fis.close();
		}
		
		//Log msg
		Debug.print("sendFileContent> all segments are transmitted");

		//Wait until all segments are acknowledged
		Debug.print("sendFileContent> waiting for all pending segments to be ACKed");
		// An empty file sends no segments, so this loop exits at once.
		while (!txQueue.isEmpty()) {
			// wait for all pending segments to be acked
			Thread.yield();
		}
			
		Debug.print("sendFileContent> canceling rcvThread...");
		//Stop receiving thread
		try {
			// The receiver notices the flag within its socket timeout, so join can wait up to
			// about one second.
			rcvThread.terminate();
			rcvThread.join();
		} catch (InterruptedException e) { }
	
		Debug.print("sendFileContent> canceling timer...");
		cancelTimer();
	}

	/**
	 * Check whether the file exists or not
	 */
	private void checkLocalFile(File tfile) {
		if(!tfile.exists()) {
			Debug.printx("File not found.");
			throw new RuntimeException("File not found.");
		}
	}

	/**
	 * Process a new segment submitted by the application layer
	 * 
	 * @param s
	 *            reference to the new segment
	 */
	public synchronized void processSend(Segment s) {
		try {
			// add segment to tx queue
			txQueue.add(s);
			// send a copy of the segment (keep a copy)
			udpSocket.send(Utils.makePacket(s, serverAddress,
					serverPort));
			// start timer if this is the oldest segment in the queue
			if (txQueue.size() == 1)
				startTimer();
		} catch (Exception e) {
			Debug.printx("processSend failed");
			throw new RuntimeException(e);
		}
		Debug.print("processSend> send seq#:%2d\n", s.getSeqNum());
	}

	/**
	 * Process the timeout
	 */
	public synchronized void processTimeout() {
		try {
			// convert the queue into an array, so that we can access one element
			// at a time
			Segment overdueSegments[] = txQueue.toArray();
			// resend all segments in the queue
			for (int i = 0; i < overdueSegments.length; i++) {
				udpSocket.send(Utils.makePacket(overdueSegments[i], serverAddress, serverPort));
			}
			// release the timer that fired; if there are outstanding segments, restart timer
			cancelTimer();
			if (!txQueue.isEmpty())
				startTimer();
		} catch (IOException e) {
			Debug.printx("processTimeout failed");
			throw new RuntimeException(e);
		}
		Debug.print("processTimeout> win size = %2d\n", txQueue.size());
	}

	/**
	 * Process ACK segment received from the receiver
	 * 
	 * @param ackSeg
	 *            reference to the ACK segment
	 */
	public synchronized void processAck(Segment ackSeg) {
		// Stale or duplicate ACKs return here without touching the timer.
		if(!isValidAck(ackSeg)) {
			return;
		}
		
		try {
			//Stop timer
			cancelTimer();
			
			//Remove acked segment(s) from queue
			while (!txQueue.isEmpty()) {
				Segment currSeg = txQueue.element();
				
				if (ackSeg.getSeqNum() > currSeg.getSeqNum()) {
					txQueue.remove();
				} else {
					break;
				}
			}
			
			//Restart the timer
			if (!txQueue.isEmpty()) {
				startTimer();
			}
			
		} catch (Exception e) {
			Debug.printx("processAck failed");
			throw new RuntimeException(e);
		}
		Debug.print("processAck> recv Ack#:%2d\n", ackSeg.getSeqNum());
	}

	/**
	 * Check if an incoming ACK is valid (Checks the sequence number)
	 * @param ackSeg
	 * @return true if the ack is valid.
	 */
	private boolean isValidAck(Segment ackSeg) {
		if(!txQueue.isEmpty()) {
			Segment currSeg = txQueue.element();
			
			// Only an ACK above the oldest queued seq number acknowledges something new.
			return ackSeg.getSeqNum() > currSeg.getSeqNum();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Cancel the Timer
	 */
	private void cancelTimer() {
		// no timer exists if nothing was ever sent
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Start Timer
	 */
	private void startTimer() {
		// A cancelled Timer cannot be reused, so each start creates a new one; the daemon thread
		// does not keep the JVM alive.
		timer = new Timer(true);
		timer.schedule(new TimeoutHandler(this), timeout);
	}
	
	/**
	 * A simple test driver
	 * 
	 */
	public static void main(String[] args) {
		String fileName = "";
		String server = "localhost"; // change it to your server name
		int port = 2225; // change it to the port that the Receiver listens to
		int windowSize = 10;
		int timeout = 100;

		// check for command line arguments
		if (args.length == 1) {
			fileName = args[0];
		} else if (args.length == 5) {
			server = args[0];
			port = Integer.parseInt(args[1]);
			fileName = args[2];
			windowSize = Integer.parseInt(args[3]);
			timeout = Integer.parseInt(args[4]);
		} else {
			System.out.println("incorrect usage, try again.");
			System.out.println("FastFtp server port file window timeout");
			System.exit(0);
		}

		// Lauch FastFtp
		FastFtp ftp = new FastFtp(windowSize, timeout);
		Debug.printx("sending file '%s' to server...\n", fileName);
		ftp.send(server, port, fileName);
		Debug.printx("send completed.");
	}
}
