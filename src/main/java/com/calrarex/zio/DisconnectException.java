/*
 * A ProtocolException subtype, so existing ProtocolException handlers also catch it.
 */
package com.calrarex.zio;

public class DisconnectException extends ProtocolException {

	DisconnectException(String message) {
		super(message);
	}
}
