/*
 * Contract for objects that can turn their state into a DataBlob for storage.
 */
package co.brivalix.analytics;

public interface AnalyticsDataObject {
    DataBlob GenerateDataBlob();
}
