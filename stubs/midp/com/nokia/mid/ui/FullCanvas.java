/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of Nokia's UI API, which a Nokia phone supplies and no
 * package registry serves. It is only what MenuCanvas needs: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
