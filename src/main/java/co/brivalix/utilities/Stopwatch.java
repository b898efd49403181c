/*
 * Measures elapsed time since construction, in whole milliseconds. The first Stop() freezes the
 * reading, and later Stop() calls are ignored.
 */
package co.brivalix.utilities;

public class Stopwatch {

	private long startNanos;
	private long stopNanos;
	private boolean stopped = false;

	public Stopwatch() {
		startNanos = System.nanoTime();
	}

	public long GetDurationMs() {
		// Integer division truncates, so 1,999,999 ns reads as 1 ms.
		if (stopped)
			return (stopNanos - startNanos) / 1000000;
		else
			return (System.nanoTime() - startNanos) / 1000000;
	}

	public void Stop() {
		if (!stopped) {
			stopNanos = System.nanoTime();
			stopped = true;
		}
	}
}
