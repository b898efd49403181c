/*
 * Filter consulted by ErrorHandler; returning false keeps the error from being processed.
 */
package co.brivalix.errorhandling;

public interface IErrorFilter {
	public boolean FilterError(SDKException e);
}
