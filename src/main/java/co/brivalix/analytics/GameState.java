/*
 * Empty class with only a no-argument constructor; it holds no state.
 */
package co.brivalix.analytics;

public class GameState {
    public GameState() {
    }
}
