package com.calrarex.zio;

import java.util.EventListener;

/**
 * Input pin change listener interface.
 * 
 * <p>
 * Implementation can be added to listen to input change events.
 * </p>
 */
public interface GPIOChangeListener extends EventListener {
	/**
	 * Called when an input pin changes value.
	 * 
	 * @param event
	 *            The input change event.
	 */
	void inputChanged(GPIOChangeEvent event);
}
