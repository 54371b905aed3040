/*
 * Stand-in for the Nokia UI API's tone player (no registry serves it).
 * It keeps the tone's bytes and prints a line for each play and stop.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private final byte[] data;

	/**
	 * Type is ignored; Nokia's rejects unsupported ones.
	 */
	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound: tone of " + data.length + " bytes played " + loop + " time(s)");
	}

	public void stop() {
		System.out.println("Sound: tone of " + data.length + " bytes stopped");
	}
}
