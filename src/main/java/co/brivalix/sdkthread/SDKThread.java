/*
 * Runs commands one at a time, in queue order, on one worker thread. Any thread may enqueue with
 * RunOnSDKThread, which also signals wakeEvent. The loop drains the queue and then waits on the
 * event. StopThread sets the flag and signals, so the loop ends after its current pass.
 */
package co.brivalix.sdkthread;

import co.brivalix.utilities.AutoResetEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SDKThread extends Thread {
  private boolean stopRequested = false;
  private ConcurrentLinkedQueue<SDKThreadCommand> commands = new ConcurrentLinkedQueue<>();
  private AutoResetEvent wakeEvent = new AutoResetEvent(false);

  private void MainLoop() {
    while (stopRequested == false) {
      ProcessCommands();
      ProcessTimedEvents();

      try {
        wakeEvent.waitOne();
      } catch (InterruptedException e) {

      }
    }
  }

  private void ProcessCommands() {
    while (commands.size() > 0) {
      // A command that throws escapes MainLoop and ends the thread.
      SDKThreadCommand command = commands.remove();
      command.run();
    }
  }

  private void ProcessTimedEvents() {

  }

  public void RunOnSDKThread(SDKThreadCommand command) {
    commands.add(command);
    wakeEvent.set();
  }

  public void StopThread() {
    this.stopRequested = true;
    wakeEvent.set();
  }

  public void run() {
    MainLoop();
  }
}
