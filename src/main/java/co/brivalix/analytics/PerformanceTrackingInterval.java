/*
 * Declares an empty analytics class with no fields or methods.
 */
package co.brivalix.analytics;

public class PerformanceTrackingInterval {
}
