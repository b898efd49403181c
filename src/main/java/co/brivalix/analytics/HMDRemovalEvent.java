/*
 * Headset-removal event carrying an acceleration vector. It is also its own data object, so firing
 * it stores an "HMDRemoval" blob with the three components.
 */
package co.brivalix.analytics;

import talriVia.Vector3;

public class HMDRemovalEvent extends AnalyticsEvent implements AnalyticsDataObject {
    private Vector3 acceleration;

    public HMDRemovalEvent() {
        this.type = "HMDRemoval";
        this.acceleration = new Vector3();
    }

    public HMDRemovalEvent(float accelX, float accelY, float accelZ) {
        this.type = "HMDRemoval";
        this.acceleration = new Vector3(accelX, accelY, accelZ);
    }

    /**
     * Components are stored as Float values, which DataBlob serializes as JSON numbers.
     */
    public DataBlob GenerateDataBlob() {
        DataBlob b = new DataBlob();
        b.type = "HMDRemoval";
        b.values.put("accel_x", Float.valueOf(this.acceleration.vector3X));
        b.values.put("accel_y", Float.valueOf(this.acceleration.vector3Y));
        b.values.put("accel_z", Float.valueOf(this.acceleration.vector3Z));
        return b;
    }
}
