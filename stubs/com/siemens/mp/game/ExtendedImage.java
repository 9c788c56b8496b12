/*
 * Stand-in for the phone's direct screen image (com.siemens.mp.game.ExtendedImage): its pixel and
 * blit calls, which write to the phone's screen memory, do nothing here.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {

	public ExtendedImage(Image image) {
	}

	public void setPixels(byte[] pixels, int x, int y, int width, int height) {
	}

	public void blitToScreen(int x, int y) {
	}
}
