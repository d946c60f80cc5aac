/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the emulator has no display
 * light to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * Does nothing here; Nokia's switches the display light.
	 */
	public static void setLights(int num, int level) {
	}
}
