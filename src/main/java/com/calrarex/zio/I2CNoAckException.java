/*
 * Protocol error that keeps an integer reason code beside its message.
 */
package com.calrarex.zio;

public class I2CNoAckException extends ProtocolException {

	private int reason;

	I2CNoAckException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
