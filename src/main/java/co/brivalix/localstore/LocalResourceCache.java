/*
 * Declares a class with two public no-argument methods whose bodies are empty.
 */
package co.brivalix.localstore;

public class LocalResourceCache {
    public void InitCache() {

    }

    public void OpenItem() {

    }
}
