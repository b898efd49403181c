/*
 * Callback for Event; returning true from GetIsOneShot removes it after one call.
 */
package co.brivalix.utilities;

public interface IEventListener {

    boolean GetIsOneShot();
    
    void OnEvent(Object[] data);
}
