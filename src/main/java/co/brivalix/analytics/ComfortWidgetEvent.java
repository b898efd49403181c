/*
 * Comfort-widget event that is also its own data object, so firing it stores a blob holding the
 * comfort level and reason.
 */
package co.brivalix.analytics;

public class ComfortWidgetEvent extends AnalyticsEvent implements AnalyticsDataObject {
    private int comfortLevel;
    private String reason;

    public ComfortWidgetEvent(int comfortLevel, String reason) {
        this.type = "ComfortWidget";
        this.comfortLevel = comfortLevel;
        this.reason = reason;
    }

    /**
     * The stored blob's type is "ComfortData", not the event type "ComfortWidget", so the two
     * appear under different names.
     */
    public DataBlob GenerateDataBlob() {
        DataBlob b = new DataBlob();
        b.type = "ComfortData";
        b.values.put("ComfortLevel", Integer.valueOf(this.comfortLevel));
        b.values.put("Reason", this.reason);
        return b;
    }
}
