/*
 * Stand-in for the phone's dialler (com.siemens.mp.gsm.Call): it prints the number it was asked to
 * call on standard output.
 */
package com.siemens.mp.gsm;

public class Call {

	public static void start(String number) {
		System.out.println("Call: " + number);
	}
}
