/*
 * Callback InputManager.OnTick invokes each tick for a registered key still held, passing that
 * tick's delta.
 */
package co.brivalix.input;

public interface IButtonHeldHandler {
	public void OnHeld(float timeHeld);
}
