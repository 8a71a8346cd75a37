package com.calrarex.zio;

/**
 * Input pin change event structure.
 */
public class SensorChangeEvent {
	/* The source Sensor module. */
	private Sensor sensor;
	/* The input pin. */
	private int pin;
	/* New value in Q format. */
	private int valueRaw;
	/* New value as voltage. */
        private double value;
	/* The event occurrence time in nanoseconds. */
	private long timestamp;

	/**
	 * Initializes an input change event.
	 * 
	 * @param sensor
	 *            The source sensor module.
	 * @param pin
	 *            The input pin.
	 * @param valueRaw
	 *            The new raw value.
	 * @param value
	 *            The new voltage.
	 * @param timestamp
	 *            The event occurrence time.
	 */
	SensorChangeEvent(Sensor sensor, int pin, int valueRaw, 
				double value, long timestamp) {
		this.sensor = sensor;
		this.pin = pin;
		this.valueRaw = valueRaw;
                this.value = value;
		this.timestamp = timestamp;
	}

	/**
	 * Returns the source Sensor module.
	 * 
	 * @return The Sensor module.
	 */
	public Sensor getSensor() {
		return sensor;
	}

	/**
	 * Returns the input pin.
	 * 
	 * @return The input pin.
	 */
	public int getPin() {
		return pin;
	}

	/**
	 * Returns the new value of the pin: 0 to Vref.
	 *
	 * @return The value.
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Returns the new value of the pin in Q format: 0000H to FFFFH.
	 *
	 * @return The value.
	 */
	public int getValueRaw() {
		return valueRaw;
	}

	/**
	 * Returns the event occurrence time.
	 * 
	 * <p>The time is in nanoseconds.
	 * 
	 * @return The occurrence time.
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
