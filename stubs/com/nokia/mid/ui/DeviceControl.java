/*
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves it).
 * There are no lights or vibra here: each call prints what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * No range check; Nokia's rejects levels outside 0–100.
	 */
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: lights " + num + " at level " + level);
	}

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl: vibra at " + frequency + " for " + duration + " ms");
	}

	public static void stopVibra() {
		System.out.println("DeviceControl: vibra stopped");
	}
}
