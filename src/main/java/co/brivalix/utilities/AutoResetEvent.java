/*
 * A single-waiter signal with automatic reset. set() raises the flag and wakes one thread blocked
 * in waitOne(), and that thread clears the flag as it leaves. With a nonzero timeout, waitOne()
 * also returns once a deadline, recorded when it is entered, has passed.
 */
package co.brivalix.utilities;

public class AutoResetEvent {

	private volatile boolean signaled = false;
	private int timeoutMs;
	private final Object lock = new Object();
	private long deadlineMs;

	public AutoResetEvent(boolean start) {
		signaled = start;
		this.timeoutMs = 0;
	}
	
	public AutoResetEvent(boolean start,int timeoutMs) {
		signaled = start;
		this.timeoutMs = timeoutMs;
	}
	
	private boolean ShouldReleaseFromTimeout() {
		return ((timeoutMs != 0) && (System.currentTimeMillis() >= deadlineMs));
		
	}

	public void reset() {
		signaled = false;
	}

	public void set() {
		synchronized (lock) {
		  signaled = true;
		  lock.notify();
		}
	}

	public void waitOne() throws InterruptedException {
		
		if (timeoutMs > 0) {
			deadlineMs = System.currentTimeMillis() + timeoutMs;
		}
		
		synchronized (lock) {
			while (!signaled && !ShouldReleaseFromTimeout()) {
				// wait(0) blocks until a notify arrives, so with no timeout only set() ends the
				// loop. The loop condition is rechecked after every wakeup.
				lock.wait(timeoutMs);
			}
			
			// Clearing the flag on exit is the automatic reset, and it happens even when the wait
			// ended by timeout.
			signaled = false;
		}
	}
}
