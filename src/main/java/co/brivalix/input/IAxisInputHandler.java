/*
 * Interface that declares no methods, so implementing it requires nothing.
 */
package co.brivalix.input;

public interface IAxisInputHandler {
}
