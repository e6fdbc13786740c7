// Stand-in for TxQueue of the outside library package cpsc441.a3, written from its callers in
// client/: the Go-Back-N send window, a thread-safe FIFO of at most windowSize segments.
package cpsc441.a3;

import java.util.concurrent.ArrayBlockingQueue;

public class TxQueue {
	private final ArrayBlockingQueue<Segment> queue;

	public TxQueue(int windowSize) {
		queue = new ArrayBlockingQueue<>(windowSize);
	}

	/**
	 * Adds without blocking; throws IllegalStateException when the window is full.
	 */
	public void add(Segment seg) {
		queue.add(seg);
	}

	public Segment element() {
		return queue.element();
	}

	public Segment remove() {
		return queue.remove();
	}

	public int size() {
		return queue.size();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public boolean isFull() {
		return queue.remainingCapacity() == 0;
	}

	/**
	 * The queued segments, oldest first.
	 */
	public Segment[] toArray() {
		return queue.toArray(new Segment[0]);
	}
}
