package com.calrarex.zio;

/**
 * Thread local timestamp.
 */
class ThreadLocalTime extends ThreadLocal<Long> {
	/**
	 * Initial value.
	 * 
	 * @return The value.
	 */
	@Override
	protected Long initialValue() {
		return new Long(0);
	}

	/**
	 * Returns the timestamp.
	 * 
	 * @return The timestamp.
	 */
	long getValue() {
		return get().longValue();
	}

	/**
	 * Sets the timestamp.
	 * 
	 * @param value
	 *            The timestamp.
	 */
	void setValue(long value) {
		set(new Long(value));
	}
}
