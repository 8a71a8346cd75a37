package com.calrarex.zio;

/**
 * Input pin change event structure.
 */
public class GPIOChangeEvent {
	/* The source GPIO module. */
	private GPIO gpio;
	/* The input pin. */
	private int pin;
	/* New value 0 or 1. */
	private int value;
	/* The event occurrence time in nanoseconds. */
	private long timestamp;

	/**
	 * Initializes an input change event.
	 * 
	 * @param gpio
	 *            The source GPIO module.
	 * @param pin
	 *            The input pin.
	 * @param value
	 *            The new value.
	 * @param timestamp
	 *            The event occurrence time.
	 */
	GPIOChangeEvent(GPIO gpio, int pin, int value, long timestamp) {
		this.gpio = gpio;
		this.pin = pin;
		this.value = value;
		this.timestamp = timestamp;
	}

	/**
	 * Returns the source GPIO module.
	 * 
	 * @return The GPIO module.
	 */
	public GPIO getGPIO() {
		return gpio;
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
	 * Returns the new value of the pin: 0 or 1.
	 * 
	 * @return The value.
	 */
	public int getValue() {
		return value;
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
