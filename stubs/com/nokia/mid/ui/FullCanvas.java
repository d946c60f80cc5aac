/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a plain full-screen Canvas,
 * so that the game builds and runs in the emulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this one accepts commands without throwing.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		super();

		setFullScreenMode(true);
	}
}
