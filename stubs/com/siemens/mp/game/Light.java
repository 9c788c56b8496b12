/*
 * Stand-in for the phone's backlight (com.siemens.mp.game.Light): this machine has no light to
 * switch, so both calls do nothing.
 */
package com.siemens.mp.game;

public class Light {

	public static void setLightOn() {
	}

	public static void setLightOff() {
	}
}
