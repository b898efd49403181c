/*
 * Has a single method, so a lambda can be submitted as a command.
 */
package co.brivalix.sdkthread;

/**
 * A unit of work that SDKThread runs in submission order.
 */
public interface SDKThreadCommand {
  void run();
}
