/*
 * Detects a phone being taken out of a viewer from accelerometer readings and notifies an
 * IEventListener once. The constructor registers for readings, and UnregisterSelf stops them;
 * after that no notification is sent.
 */
package co.brivalix.endcard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import co.brivalix.utilities.IEventListener;

public class CardboardRemovalListener implements SensorEventListener {
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private boolean removed = false;
	private boolean registered;
	private IEventListener listener;
	
	private int frameCount = 0;
	private static final float REMOVAL_Y_THRESHOLD = 7.0f;
	private static final int REMOVAL_FRAME_COUNT = 10;

	public CardboardRemovalListener(Context context, IEventListener listener)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_NORMAL);
		this.listener = listener;
		registered = true;
	}

	private void OnRemoval()
	{
		if(registered == false)
			return;
		
		removed = true;
		this.listener.OnEvent(null);
	}
	
	public void UnregisterSelf()
	{
		if(registered)
		{
			sensorManager.unregisterListener(this);
			registered = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor changedSensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Removal is detected when the y acceleration stays above the threshold for several readings
		float y = event.values[1];
		// A reading above 7.0 on the y axis raises the count, and the listener fires on the
		// eleventh consecutive such reading; any lower reading resets the count. Once removed is
		// true the count stays at zero, so the listener fires only once.
		if(y > REMOVAL_Y_THRESHOLD && removed == false)
		{
			frameCount++;
			if(frameCount > REMOVAL_FRAME_COUNT)
				OnRemoval();
		}
		else
			frameCount = 0;
	}
}
