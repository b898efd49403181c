/*
 * Callback contract with a single method for headset removal notifications.
 */
package co.brivalix.endcard;

public interface IOnHeadsetRemoval {
	public void OnHeadsetRemoval();
}
