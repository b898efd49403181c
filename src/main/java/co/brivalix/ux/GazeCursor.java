/*
 * Declares a class with only an empty constructor and no state.
 */
package co.brivalix.ux;

public class GazeCursor {

	public GazeCursor() {

	}
}
