/*
 * Callback contract for a buffering notification that carries no arguments.
 */
package co.brivalix.ads;

public interface IAdBufferingEvent {
	
	public void OnBufferingEvent();
	
}
