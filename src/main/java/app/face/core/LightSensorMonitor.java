/*
 * Forwards ambient light readings from the device's default light sensor to a listener, throttling
 * the stream. start resets the report state and registers for sensor events. onSensorChanged
 * passes a reading on when it is the first since start, differs from the last report by at least 2
 * lux, or arrives 600 ms or more after it. stop unregisters and clears the listener, so a later
 * start reports nothing until listener is assigned again.
 */
package app.face.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public final class LightSensorMonitor implements SensorEventListener
{
	//region LightListener
	public LightListener listener;
	//endregion


	//region Sensor
	public final SensorManager sensorManager;
	public Sensor lightSensor;
	/**
	 * -1 marks that nothing has been reported since the last start.
	 */
	public float lastLux = -1f;
	public long lastReportTime = 0;
	//endregion



	//region 构造函数
	public LightSensorMonitor(Context context, LightListener listener)
	{
		this.listener = listener;
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
		{
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		}
		// Left null when the manager is missing or the device has no light sensor; start then does
		// nothing.
		if (lightSensor == null)
		{
			// 没有光线传感器或初始化失败
			Log.e("LightSensor", "设备不支持光线传感器或初始化失败");
		}
	}
	//endregion

	//region 启动光线监测
	public final void start()
	{
		if (sensorManager != null && lightSensor != null)
		{
			// Resetting here makes the first event after each start report immediately.
			lastLux = -1f;
			lastReportTime = 0;
			// 较低采样频率
			sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	//endregion

	//region 停止光线监测
	public final void stop()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		listener = null;
	}
	//endregion



	//region SensorEventListener 接口实现
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_LIGHT)
		{
			// For a TYPE_LIGHT event, values[0] holds the illuminance in lux.
			float lux = event.values[0];

			// 降噪：首次变化或变化超过阈值才回调
			if (lastLux == -1f)
			{
				lastLux = lux;
				lastReportTime = System.currentTimeMillis();
				if (listener != null)
					listener.onLightChanged(lux);
			}
			else if (Math.abs(lux - lastLux) >= 2.0f)
			{
				lastLux = lux;
				lastReportTime = System.currentTimeMillis();
				if (listener != null)
					listener.onLightChanged(lux);
			}
			else
			{
				// 如果变化不大但超过0.6秒也要回调一次
				if (System.currentTimeMillis() - lastReportTime >= 600)
				{
					lastLux = lux;
					lastReportTime = System.currentTimeMillis();
					if (listener != null)
						listener.onLightChanged(lux);
				}
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	//endregion
}
