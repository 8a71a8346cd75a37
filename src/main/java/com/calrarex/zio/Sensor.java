package com.calrarex.zio;

import javax.swing.event.EventListenerList;

/**
 * Sensor module.
 */
public class Sensor extends Module {
	/* Operation ids. */
	private static final int DISCOVER = 0;
	private static final int READ = 1;
	private static final int SET_TRIG = 2;

	/* Voltage reference. */
	private double vref;

	/* Input pin cout. */
	private int inputPinCount;

	/* Cache the last read time. */
	private ThreadLocalTime lastReadTime;

	/* The trigger amount of each pin. */
	private int[] triggerAmount;

	/* EventListnerList for sensor change listeners. */
	private EventListenerList changeListeners;

	/**
	 * Trap listener implementation.
	 */
	private class MyTrapListener extends TrapListener {
		MyTrapListener(int mod, int index) {
			super(mod, index);
		}

		@Override
		void handleTrap(String data) throws ProtocolException {
			// All three fields are parsed before any listener is called, so a malformed trap
			// throws ProtocolException without a partial notification.
			int pin = parseTrapPin(data);
			int value = parseTrapValue(data);
			long timestamp = parseTrapTimestamp(data);

			SensorChangeListener[] listeners;
			// Take a snapshot of the listeners under the lock and notify outside it, so a listener
			// that adds or removes listeners, or calls a synchronized method, neither blocks nor
			// changes the array mid-loop.
			synchronized (Sensor.this) {
				listeners = changeListeners
						.getListeners(SensorChangeListener.class);
			}

			SensorChangeEvent event = new SensorChangeEvent(Sensor.this, pin,
					value, toVoltage(value), timestamp);
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].inputChanged(event);
			}
		}
	}

	/**
	 * Constructs a sensor module object.
	 * 
	 * @param agent
	 *            The agent.
	 * @throws ProtocolException
	 */
	public Sensor(Agent agent) throws ProtocolException {
		// mod is set after the super call. MyTrapListener is built later from mod and id, so it
		// gets the sensor module id.
		super(agent, 0);
		/* Sensor module id. */
		mod = Module.MOD_ADC;
		lastReadTime = new ThreadLocalTime();

		String resp = doOp(DISCOVER, "");

		/*
		 * The response data is of the form: vref(4 chars) input_pin_count (2
		 * chars)
		 */

		try {
			// Vref arrives in thousandths of a volt, e.g. a parsed 3300 gives 3.3 V.
			vref = Helper.xint(resp.substring(0, 4)) / 1000.0;
		} catch (NumberFormatException e) {
			throw new ProtocolException(String.format(
					"invalid Vref '%s' in response", resp.substring(0, 4)));
		} catch (IndexOutOfBoundsException e) {
			throw new ProtocolException("missing Vref in response");
		}

		try {
			inputPinCount = Helper.xint(resp.substring(4, 6));
		} catch (NumberFormatException e) {
			throw new ProtocolException(
					String.format("invalid input pin count '%s' in response",
							resp.substring(4, 6)));
		} catch (IndexOutOfBoundsException e) {
			throw new ProtocolException(
					"missing input pin count in response");
		}

		changeListeners = new EventListenerList();
		triggerAmount = new int[inputPinCount];
		for (int i = 0; i < inputPinCount; ++i) {
			// Triggers start cached at full scale 0xFFFF. Nothing is sent to the module, so this
			// only sets what getTriggerRaw reports until a trigger is set.
			triggerAmount[i] = 0xFFFF;
		}

		// Register the trap listener last, after vref, changeListeners and triggerAmount exist, so
		// a trap arriving at once never sees them unset.
		agent.addTrapListener(new MyTrapListener(mod, id));
	}

	/**
	 * Returns the reference voltage.
	 * 
	 * @return The Vref.
	 */
	public double getVref() {
		return vref;
	}

	/**
	 * Returns the number of input pins in the module.
	 * 
	 * @return The number of input pins.
	 */
	public int getInputPinCount() {
		return inputPinCount;
	}

	/**
	 * Returns the last read time in nanoseconds.
	 * 
	 * <p>
	 * This function is useful when the result of the most recent read call is
	 * needed, along with the read timestamp.
	 * </p>
	 * 
	 * @return Last read time in nanoseconds.
	 */
	public long getLastReadTime() {
		return lastReadTime.getValue();
	}

	/**
	 * Convert raw value to voltage.
	 * 
	 * @param value
	 *            The value.
	 * @return The voltage.
	 */
	private double toVoltage(int value) {
		// Raw values are 16-bit with full scale 65535, e.g. 32768 with Vref 3.3 gives about 1.65
		// V.
		return (vref * value) / 65535.0;
	}

	/**
	 * Convert voltage to raw value.
	 * 
	 * @param amount
	 *            The voltage.
	 * @return The raw value.
	 */
	private int toQLevel(double amount) {
		// The cast truncates, e.g. 1.65 V with Vref 3.3 gives 32767.5, stored as 32767. Converting
		// back can lose up to one step.
		return (int) ((amount * 65535.0) / vref);
	}

	/**
	 * Validate pin number.
	 * 
	 * @param pin
	 *            The pin number.
	 */
	private void validatePin(int pin) {
		// The range comes from the discovered pin count. With a count of zero, every pin is
		// rejected.
		if (pin < 0 || pin >= inputPinCount) {
			throw new IllegalArgumentException(
					String.format("argument 'pin' should be 0 - %d",
							inputPinCount - 1));
		}
	}

	/**
	 * Validate voltage argument.
	 * 
	 * @param amount
	 *            The voltage.
	 */
	private void validateAmount(double amount) {
		// Vref itself is accepted and maps to 65535.
		if (amount < 0 || amount > vref) {
			throw new IllegalArgumentException(
					String.format("armgument 'amount' should be 0 - Vref"));
		}
	}

	/**
	 * Reads all the input pin's voltages.
	 * 
	 * @return The voltages.
	 * @throws ProtocolException
	 */
	public double[] read() throws ProtocolException {
		int[] rawValues = readRaw();
		double[] result = new double[rawValues.length];

		/* Convert the value to voltage. */
		for (int i = 0; i < rawValues.length; ++i) {
			result[i] = toVoltage(rawValues[i]);
		}

		return result;
	}

	/**
	 * Read input pin's voltage.
	 * 
	 * @param pin
	 *            The pin.
	 * @return The voltage.
	 * @throws ProtocolException
	 */
	public double readPin(int pin) throws ProtocolException {
		Helper.check8(pin, "pin");
		validatePin(pin);

		try {
			// Reading one pin still reads every pin and updates the last read time.
			return read()[pin];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new ProtocolException("response does not have sufficient data");
		}
	}

	/**
	 * Reads all the input pin's Q level.
	 * 
	 * @return The Q level.
	 * @throws ProtocolException
	 */
	public int[] readRaw() throws ProtocolException {
		String resp = doOp(READ, "");
		int[] result;
		String value = "";
		String timestamp = "";

		// Each pin value takes 4 chars and an 8-char timestamp follows, e.g. 8 pins give values in
		// chars 0-31 and the timestamp in chars 32-39.
		int length = inputPinCount * 4;
		try {
			value = resp.substring(0, length);
			result = Helper.int16(value);
		} catch (NumberFormatException ex) {
			throw new ProtocolException(String.format(
					"invalid value '%s' in response", value));
		} catch (IndexOutOfBoundsException ex) {
			throw new ProtocolException("missing value field in response");
		}

		try {
			// The timestamp counts in 10 ns units, e.g. a parsed 150 gives 1500 ns.
			timestamp = resp.substring(length, length + 8);
			/* Keep time in nanoseconds. */
			lastReadTime.setValue(Helper.xlong(timestamp) * 10);
		} catch (NumberFormatException ex) {
			throw new ProtocolException(String.format(
					"invalid timestamp '%s' in response", timestamp));
		} catch (IndexOutOfBoundsException ex) {
			throw new ProtocolException("missing timestamp field in response");
		}

		return result;
	}

	/**
	 * Reads input pin's Q level.
	 * 
	 * @param pin
	 *            The pin.
	 * @return The Q level.
	 * @throws ProtocolException
	 */
	public int readPinRaw(int pin) throws ProtocolException {
		Helper.check8(pin, "pin");
		validatePin(pin);

		try {
			return readRaw()[pin];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new ProtocolException("response does not have sufficient data");
		}
	}

	/**
	 * Set trigger for the input pin.
	 * 
	 * <p>
	 * When the value changes cross the trigger level, an input change event is
	 * generated. The change amount is in Q level.
	 * </p>
	 * 
	 * @param pin
	 *            The input pin.
	 * @param amount
	 *            The change amount.
	 * @throws ProtocolException
	 */
	public synchronized void setTriggerRaw(int pin, int amount)
			throws ProtocolException {
		Helper.check8(pin, "pin");
		Helper.check16(amount, "amount");
		validatePin(pin);

		// Send first and cache afterwards, so a failed operation leaves the cached trigger
		// unchanged.
		doOp(SET_TRIG, Helper.hex8(pin) + Helper.hex16(amount));
		triggerAmount[pin] = amount;
	}

	/**
	 * Returns the trigger amount for the input pin.
	 * 
	 * @param pin
	 *            The pin.
	 * @return The trigger amount.
	 */
	public synchronized int getTriggerRaw(int pin) {
		Helper.check8(pin, "pin");
		validatePin(pin);

		return triggerAmount[pin];
	}

	/**
	 * Set trigger for the input pin.
	 * 
	 * <p>
	 * When the voltage change crosses the trigger level, an input change event
	 * is fired.
	 * </p>
	 * 
	 * @param pin
	 *            The pin.
	 * @param amount
	 *            The change amount.
	 * @throws ProtocolException
	 */
	public void setTrigger(int pin, double amount) throws ProtocolException {
		validatePin(pin);
		validateAmount(amount);

		// validateAmount keeps amount within 0 - Vref, so the level is 0 - 65535 and passes
		// check16.
		setTriggerRaw(pin, toQLevel(amount));
	}

	/**
	 * Returns the trigger amount for the input pin.
	 * 
	 * @param pin
	 *            The input pin.
	 * @return The trigger amount.
	 */
	public double getTrigger(int pin) {
		validatePin(pin);

		return toVoltage(getTriggerRaw(pin));
	}

	/**
	 * Parses the pin in input change trap.
	 * 
	 * @param data
	 *            The trap data.
	 * @return The pin.
	 * @throws ProtocolException
	 */
	private int parseTrapPin(String data) throws ProtocolException {
		try {
			// Trap layout: char 0 is not read here, pin in chars 1-2, value in chars 3-6,
			// timestamp in chars 7-14.
			return Helper.xint(data.substring(1, 3));
		} catch (NumberFormatException ex) {
			throw new ProtocolException("invalid 'pin' field in input change trap");
		} catch (IndexOutOfBoundsException ex) {
			throw new ProtocolException("missing 'pin' field in input change trap");
		}
	}

	/**
	 * Parses the value in input change trap.
	 * 
	 * @param data
	 *            The trap data.
	 * @return The value.
	 * @throws ProtocolException
	 */
	private int parseTrapValue(String data) throws ProtocolException {
		try {
			return Helper.xint(data.substring(3, 7));
		} catch (NumberFormatException ex) {
			throw new ProtocolException(
					"invalid 'value' field in input change trap");
		} catch (IndexOutOfBoundsException ex) {
			throw new ProtocolException(
					"missing 'value' field in input change trap");
		}
	}

	/**
	 * Parses the timestamp in input change trap.
	 * 
	 * @param data
	 *            The trap data.
	 * @return The timestamp.
	 * @throws ProtocolException
	 */
	private long parseTrapTimestamp(String data) throws ProtocolException {
		/* Converts the time to nanoseconds. */
		try {
			return Helper.xlong(data.substring(7, 15)) * 10;
		} catch (NumberFormatException ex) {
			throw new ProtocolException(
					"invalid 'timestamp' filed in input change trap");
		} catch (IndexOutOfBoundsException ex) {
			throw new ProtocolException(
					"missing 'timestamp' filed in input change trap");
		}
	}

	/**
	 * Adds a sensor change listener to get notification about input changes.
	 * 
	 * @param listener
	 *            The sensor change listener.
	 */
	public synchronized void addChangeListener(SensorChangeListener listener) {
		changeListeners.add(SensorChangeListener.class, listener);
	}

	/**
	 * Removes the sensor change listener.
	 * 
	 * @param listener
	 *            The sensor change listener.
	 */
	public synchronized void removeChangeListener(SensorChangeListener listener) {
		changeListeners.remove(SensorChangeListener.class, listener);
	}
}
