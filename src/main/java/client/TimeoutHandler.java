/*
 * Timer task whose firing makes the owning FastFtp resend every queued segment and restart its
 * timer.
 */
package client;

import java.util.TimerTask;

class TimeoutHandler extends TimerTask {
	
	private FastFtp parent;
	
	public TimeoutHandler(FastFtp parent)
	{
		this.parent = parent;
	}
	
    @Override
	public void run() {
        parent.processTimeout();
    }
}
