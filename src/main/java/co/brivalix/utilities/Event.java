/*
 * Keeps an ordered list of distinct listeners and calls each one with the fired data. Listeners
 * that report themselves as one-shot are removed right after their call.
 */
package co.brivalix.utilities;

import java.util.ArrayList;
import java.util.List;

public class Event {

    private List<IEventListener> listeners;

    public Event() {
        listeners = new ArrayList<>();
    }
    
    public void Add(IEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void Fire() {
        // Listeners receive null as their data here.
        Fire(null);
    }
    
    public void Fire(Object[] data){
        for (int i = 0; i < listeners.size(); i++) {           
            IEventListener listener = listeners.get(i);
            listener.OnEvent(data);
            if (listener.GetIsOneShot()){
                listeners.remove(i);
                // Stepping back one slot keeps the loop from skipping the listener that shifted
                // into slot i.
                i--;
            }
        }
    }
    
    public void Remove(IEventListener listener){
        listeners.remove(listener);
    }
}
