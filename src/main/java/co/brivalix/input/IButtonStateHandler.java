/*
 * Callback for key down, key up and named events; named events pass keycode 0.
 */
package co.brivalix.input;

public interface IButtonStateHandler {
	public void OnButton(int keycode);
}
