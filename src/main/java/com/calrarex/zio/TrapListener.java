package com.calrarex.zio;

import java.util.EventListener;

/**
 * Trap listener implementation interface.
 * 
 * <p>
 * This listener will be called for every trap. The `match` function checks if
 * the listener is interested in receiving the trap message. If yes, the
 * `handleTrap` function handles the trap.
 */
class TrapListener implements EventListener {
	/* The module id. */
	private int mod;

	/* The module index. */
	private int index;

	/**
	 * Initializes the listener.
	 * 
	 * @param mod
	 *            The module id.
	 * @param index
	 *            The module index.
	 */
	TrapListener(int mod, int index) {
		this.mod = mod;
		this.index = index;
	}

	/**
	 * Returns true if the listener is interested in the message intended for
	 * this (mod, index).
	 * 
	 * @param mod
	 *            The module id.
	 * @param index
	 *            The module index.
	 * @return Returns true listener is interested in the message.
	 */
	boolean match(int mod, int index) {
		if (this.mod == mod && this.index == index) {
			return true;
		}
		return false;
	}

	/**
	 * Called for every trap message to which the listener is interested in.
	 * 
	 * @param data
	 *            The trap data.
	 * @throws ProtocolException
	 */
	void handleTrap(String data) throws ProtocolException {
	}
}
