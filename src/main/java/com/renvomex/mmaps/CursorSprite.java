/*
 * Draws a 19 by 19 framed cursor whose reference pixel is its centre, placed at the given point.
 * Its frames and rotations show a scroll direction, the plain cursor or a place below it, and each
 * step moves it 4 pixels.
 */
package com.renvomex.mmaps;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CursorSprite extends Sprite {
	static int cursorWidth = 19;
	static int cursorHeight = 19;
	static int stepSize = 4;
	/**
	 * Pixel 9 is the middle of a 19-pixel frame, so setRefPixelPosition places the cursor's
	 * centre.
	 */
	static int refX = 9;
	static int refY = 9;
  int posX;
	int posY;

	public CursorSprite(int x, int y) throws IOException {
		super(Image.createImage("/cursore.png"), cursorWidth, cursorHeight);
		
    posX = x;
		posY = y;
		
    defineReferencePixel(refX, refY);
		setRefPixelPosition(posX, posY);
		// Null restores the default frame sequence, one entry per frame in the image.
		setFrameSequence(null);
		setFrame(0);
	}

	/**
	 * Selects frame and rotation: 0 up, 1 right, 2 down, 3 left,
	 * 4 plain cursor, 5 cursor over a place.
	 */
	void setDirectionFrame(int direction) {
		switch (direction) {
		case 0:
			setFrame(2);
			setTransform(Sprite.TRANS_NONE);
			break;

		case 1:
			setFrame(2);
			setTransform(Sprite.TRANS_ROT90);
			break;

		case 2:
			setFrame(2);
			setTransform(Sprite.TRANS_ROT180);
			break;

		case 3:
			setFrame(2);
			setTransform(Sprite.TRANS_ROT270);
			break;

		case 4:
			setFrame(0);
			setTransform(Sprite.TRANS_NONE);
			break;

		case 5:
			setFrame(1);
			setTransform(Sprite.TRANS_NONE);
			break;

		// Other values leave frame and transform as they were.
		default:
			break;
		}
	}

	/**
	 * Moves one step: 0 up, 1 right, 2 down, 3 left.
	 */
	void moveStep(int direction) {
		switch (direction) {
		case 0:
			move(0, -stepSize);
			break;

		case 1:
			move(stepSize, 0);
			break;

		case 2:
			move(0, stepSize);
			break;

		case 3:
			move(-stepSize, 0);
			break;

		default:
			break;
		}
	}
}
