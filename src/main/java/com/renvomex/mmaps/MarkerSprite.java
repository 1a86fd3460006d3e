package com.renvomex.mmaps;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Marker over the part of the overview that map mode shows, built from 64x58 frames. The
 * reference pixel is the frame's top-left corner, so the given position is where that corner is
 * drawn.
 */
public class MarkerSprite extends Sprite
 {
    static int frameWidth = 64;
    static int frameHeight = 58;
    static int stepSize = 2;
  
    int positionX;
    int positionY;
        
    static int refX = 0;
    static int refY = 0;
    public MarkerSprite(int x,int y) throws IOException 
    {
        // Sprite throws IllegalArgumentException unless the image's width and height are multiples
        // of 64 and 58.
        super(Image.createImage("/cursoreq.png"), frameWidth, frameHeight);
        positionX=x;
        positionY=y;
  
        defineReferencePixel(refX, refY);
        
        // positionX and positionY record only the start position; move does not update them.
        setRefPixelPosition(positionX, positionY);
  
        setFrameSequence(null); // default frame sequence
        setFrame(0); // first frame
        
    }

    /**
     * Any direction outside 0..3 is ignored. Each call moves the sprite by stepSize pixels.
     */
    void moveInDirection(int direction)
    {
       switch (direction)
       {
          case 0:
            move(0,-stepSize); //up
          break;
          case 1:
            move(stepSize,0); //right
          break;
          case 2:
            move(0,stepSize); //down
          break;

          case 3:
            move(-stepSize,0);//left
          break;
       }
    }
}
