package co.brivalix.localstore;

import co.brivalix.utilities.AutoResetEvent;

/**
 * Creating an instance immediately starts a background thread.
 */
public class LocalDatabase {
    private LocalDatabaseThread thread;

    public LocalDatabase() {
        thread = new LocalDatabaseThread();
        thread.start();
    }

    private final class LocalDatabaseThread extends Thread {
        /**
         * Volatile, so a stop set from another thread is seen on the next loop check.
         */
        private volatile boolean stopRequested = false;

        AutoResetEvent commandEvent;

        public LocalDatabaseThread() {
            super();
            // Does the command event as nonsignaled, so it isn't triggered
            // on init - that's not a great first use case
            commandEvent = new AutoResetEvent(false);
        }

        private void ProcessCommands() {

        }

        @Override
        public void run() {
            // Process commands happen only when the command that is waited for sets the event
            while (!stopRequested) {
                // Commands run once before the first wait and again each time the event is set.
                ProcessCommands();
                try {
                    // An interrupt returns here and the loop continues unless a stop was
                    // requested.
                    commandEvent.waitOne();
                } catch (InterruptedException iE) {
                    // Does nothing for now
                }
            }
        }
    }
}
