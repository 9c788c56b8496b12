/*
 * Stand-in for the phone's message sender (com.siemens.mp.gsm.SMS): it prints the number and the
 * text of each message on standard output.
 */
package com.siemens.mp.gsm;

public class SMS {

	public static void send(String number, String text) {
		System.out.println("SMS to " + number + ": " + text);
	}
}
