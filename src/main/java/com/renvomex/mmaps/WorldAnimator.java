package com.renvomex.mmaps;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Puts the next frame into the ImageItem every 250 ms and wraps at frames.length, until running
 * becomes false.
 */
class WorldAnimator implements  Runnable
{

    /**
     * Cleared by WorldAnimationForm.stopAnimation, on another thread, hence volatile. The loop
     * ends within one sleep of that.
     */
    public volatile boolean running;
    int         frameIndex;
    boolean   playing;
    Image []frames;
    ImageItem imageItem;
    private final WorldAnimationForm owner;
    public WorldAnimator(WorldAnimationForm owner, ImageItem im,Image []frmimages)   
    {

        this.owner = owner;
        running = true;
        
        imageItem=im;
        frames=frmimages;
       reset();
    }

    public void reset()
    {
        frameIndex = 0;
        playing   = false;
    }

    public void run()
    {
        while (running)
        {
                // play the sequence of frames
                  playing=true;
                  imageItem.setImage(frames[frameIndex]);

                    // jump to next frame in sequence
                    frameIndex++;
                    // loop back if we've reached the last frame
                    if (frameIndex == frames.length)
                        frameIndex = 0;
                
              try {
                    // 250 ms gives 4 frames per second, so the 11 frames take
                    // 2.75 s per turn.
                    Thread.sleep(250);
                  } catch (InterruptedException ex) {
                    ex.printStackTrace();
                  }

        }
       
// end run()
    }
}//  end World Animator class
