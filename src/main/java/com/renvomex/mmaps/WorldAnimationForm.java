/*
 * Shows a waiting screen with two spacer rows, a globe animated from eleven frames and a message
 * line. A WorldAnimator on its own thread swaps the frames into imageItem. It holds the same
 * frames array, so loadFrames and releaseFrames change what it shows. startAnimation sets the
 * animator's running flag before its thread starts, and stopAnimation clears it.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class WorldAnimationForm extends Form
 {


  ImageItem imageItem;
  Image []frames;
  WorldAnimator animator;
   public WorldAnimationForm(String message)
     {

       super("TimMap");
       try
{
       Image spacer=Image.createImage("/spacer.png");
       ImageItem sp = new ImageItem(null, spacer, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
       append(sp);
       // An item belongs to one form once, so the second row is an item of its own.
       append(new ImageItem(null, spacer, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
}
catch(Exception e0){}
        // Eleven slots, one for each frame file; the animator cycles through all of them by the
        // array's length.
        frames=new Image[11];
        loadFrames();
       
        // frames[0] is null here if its image failed to load.
        imageItem = new ImageItem(null, frames[0], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
        append(imageItem);
        
        StringItem t = new StringItem(null, message);
        t.setLayout(StringItem.LAYOUT_CENTER);
        append(t);
       
       
       
       animator=new WorldAnimator(this,imageItem,frames);
     }

     public void loadFrames()
     {
      // An image that fails to load stops the sequence, so its slot and every later slot keep
      // their previous content, which is null on the first load.
      try
    {
        frames[0]=Image.createImage("/mondo/mondo1.png");
        frames[1]=Image.createImage("/mondo/mondo2.png");
        frames[2]=Image.createImage("/mondo/mondo3.png");
        frames[3]=Image.createImage("/mondo/mondo4.png");
        frames[4]=Image.createImage("/mondo/mondo5.png");
        frames[5]=Image.createImage("/mondo/mondo6.png");
        frames[6]=Image.createImage("/mondo/mondo7.png");
        frames[7]=Image.createImage("/mondo/mondo8.png");
        frames[8]=Image.createImage("/mondo/mondo9.png");
        frames[9]=Image.createImage("/mondo/mondo10.png");
        frames[10]=Image.createImage("/mondo/mondo11.png");
    }
      catch(Exception e1) {e1.printStackTrace();}
     }

      public void releaseFrames()
     {
           if(frames!=null)
           
            { for(int i=0;i<frames.length;i++)
                         frames[i]=null;
              frames=null;
            }
                Runtime.getRuntime().gc();
     }
    public void startAnimation()
    {
        
       // running is set before the thread starts, so the loop runs from its first check.
       animator.running=true;
       loadFrames();
       System.gc();
      Thread thr=new Thread(animator);
      thr.start();
    }
     
    public void stopAnimation()
    {
         // running is cleared first, so the animator's loop ends after its current sleep.
         animator.running=false;
         releaseFrames();
         clearReferences();
         System.gc();
   }

    public void clearReferences()
    {
      imageItem=null;
      frames=null;
      animator=null;
      System.gc();
    }
}
