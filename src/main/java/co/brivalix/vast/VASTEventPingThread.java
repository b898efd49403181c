package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/** Static singleton class that fires pixels set off by VAST events.
 * Pings the URLs contained in the queue whenever there is something in the queue.
 * A single thread handles all pings instead of creating a new thread for each one.
 *
 */
public class VASTEventPingThread extends Thread {

	/** Instance of this class*/
	private static VASTEventPingThread instance;

	/** Queue of URLs to ping in a FIFO manner*/
	private ConcurrentLinkedQueue<URL> pendingUrls = new ConcurrentLinkedQueue<URL>();

	/** Internal latch that thread waits on before processing the queue*/
	private CountDownLatch urlSignal = new CountDownLatch(1);

	/** Whether or not stopping the thread has been requested*/
	private boolean stopRequested = false;

	/** Send HTTP request for URL
	 * @param theURL The URL to ping
	 */
	private void GetURL(URL theURL)
	{
	    // Reads the body in 1 KB chunks and throws the data away. Only the fact that the request
	    // completed matters.
	    byte[] array = new byte[1024];
		try {
			// A failed ping is logged and reported, and then the loop in run moves on to the next
			// queued URL.
			BufferedInputStream reader = new BufferedInputStream(theURL.openStream());
			while (reader.read(array) != -1){
				//do nothing, streaming the content will tell server that we fetched the URL
			}
		} catch (IOException e) {
			BrivalixSDK.Log.v("IOException URL");
			BrivalixSDK.Log.v(e.getMessage());
			BrivalixSDK.HandleError(new VASTException("ITURL", e), false);
		}
	}

	/** Add a URL to the queue to be pinged
	 * @param URLString The URL to ping in string form
	 */
	public static void PingURL(String URLString){
		BrivalixSDK.Log.v("Pinging URL:"+URLString);

	    // A blank or whitespace-only string is dropped before any thread is started or any URL is
	    // built.
	    if (URLString.trim().length() == 0){
	      return;
	    }
		
		//start thread if necessary
		if (instance == null){
			instance = new VASTEventPingThread();
			instance.start();
		}

		try {
			// The URL must be queued before the latch is released. Otherwise the woken thread
			// could find the queue empty.
			instance.pendingUrls.add(new URL(URLString));
			//signal to thread that a URL is available
			instance.urlSignal.countDown();
		} catch (MalformedURLException e) {
			BrivalixSDK.Log.v("Malformed URL");
			BrivalixSDK.Log.v(e.getMessage());
			BrivalixSDK.HandleError(new VASTException("ITURL", e), false);
		}

	}

	/** Signals to the thread to stop*/
	public static void StopThread(){
		if (instance != null) {
			// The old thread finishes draining its queue and then exits. A later PingURL starts a
			// fresh thread with its own queue.
			instance.stopRequested = true;
			//release the thread if it is waiting
			instance.urlSignal.countDown();
		}
		instance = null;
	}

	/** Thread main.
	 * Waits  until a URL is available, then pings it.
	 * After a URL is pinged, loops back and waits for the next one
	 * until it is requested to stop
	 */
	@Override
	public void run(){
		while (stopRequested == false){
			//cannot continue until there is something in the queue
			try {
				// If interrupted, the stack trace is printed and the queue is drained anyway.
				urlSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//if we made it here, the signal is has been set
			//reset it immediately
			urlSignal = new CountDownLatch(1);
			//network IO that processes the URL
			while (pendingUrls.isEmpty() == false){
				GetURL(pendingUrls.remove());
			}
		}
	}
}
