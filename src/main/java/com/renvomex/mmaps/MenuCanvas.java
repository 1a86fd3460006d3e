/*
 * Draws the full-screen main menu: a 128 by 128 pixel panel centred on the screen, with a logo,
 * four entries of icon and label, an exit label and a striped border. selectedItem picks the entry
 * drawn in red; it is always 0 to 3, because only the modulo steps change it. keyPressed either
 * moves the selection or passes it to MapMIDlet.navigate, and the exit key passes 4. The icons are
 * static, so each construction reloads them for all instances.
 */
package com.renvomex.mmaps;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {

    /**
     * The panel's fixed size: paint centres the panel by these values, and the bottom and right
     * border strips are placed with them.
     */
    final int menuWidth = 128;    
    final int menuHeight = 128;
    private int selectedItem ;
    
    static Image archiveIcon;
    static Image logoImage;
    static Image categoryIcon;
    static Image addressIcon;
    static Image infoIcon;
    int originX,originY;

    
    private MapMIDlet midlet;

    public MenuCanvas(MapMIDlet midlet) throws IOException
      { 
        this.midlet = midlet;

        archiveIcon  = Image.createImage("/menuIco/archivio.png");
        categoryIcon = Image.createImage("/menuIco/categorie.png");
        addressIcon  = Image.createImage("/menuIco/indirizzo.png");
        infoIcon     = Image.createImage("/menuIco/info.png");            
        logoImage  = Image.createImage("/menuIco/logotim.png");            
      }
    
    
    /**
     * Puts the highlight back on the first entry, "Indirizzo"; it does not repaint by itself.
     */
    public void resetSelection()
    {
        selectedItem = 0;
    }
    
    protected void paint(Graphics g)
    {
        int W = getWidth();
        int H = getHeight();

        g.setColor(0xFFFFDE);
        g.fillRect(0, 0, W, H);
        
        
        // Centring example: a screen 176 pixels wide gives originX = (176 - 128) / 2 = 24. A
        // screen narrower than 128 gives a negative origin and clips the panel.
        originX=(W - menuWidth)/2;
        originY=(H - menuHeight)/2;
        
        // Icon and label offsets are fixed relative to the panel origin, so moving an entry means
        // changing both its icon position and its label position.
        g.drawImage(logoImage, originX+11, originY+10, 0);
        g.drawImage(addressIcon, originX+16, originY+34, 0);
        g.drawImage(categoryIcon, originX+6, originY+53, 0);
        g.drawImage(archiveIcon, originX+17, originY+72, 0);
        g.drawImage(infoIcon, originX+24, originY+101, 0);
        
        int textW=0,textH=0;
        
        
        Font fr=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
        g.setFont(fr);
         
        String s1 = "Indirizzo";
        textW=fr.stringWidth(s1)+2;
        textH=fr.getHeight();
        // The entry whose index equals selectedItem is drawn in 0xFF0000 and the others in black;
        // the same rule repeats below for indices 1 to 3.
        if(selectedItem==0)
        {
            g.setColor(0xFF0000);
        }
        else
            g.setColor(0);
            
        g.drawString(s1,originX+53,originY+40,Graphics.TOP|Graphics.LEFT);
        
         
        String s2 = "Categorie";
        textW=fr.stringWidth(s2)+2;
        textH=fr.getHeight();
        if(selectedItem==1)
        {
            g.setColor(0xFF0000);
        }
        else
            g.setColor(0);
            
        g.drawString(s2,originX+53,originY+62,Graphics.TOP|Graphics.LEFT);
        
        String s3 = "Archivio";
        textW=fr.stringWidth(s3)+2;
        textH=fr.getHeight();
        if(selectedItem==2)
        {
            g.setColor(0xFF0000);
        }
        else
            g.setColor(0);
            
        g.drawString(s3,originX+53,originY+84,Graphics.TOP|Graphics.LEFT);
        
        String s4 ="Guida";
        textW=fr.stringWidth(s4)+2;
        textH=fr.getHeight();
        if(selectedItem==3)
        {
            g.setColor(0xFF0000);
        }
        else
            g.setColor(0);
            
        g.drawString(s4,originX+53,originY+106,Graphics.TOP|Graphics.LEFT);
         
        // "Esci" is never highlighted, since it has no index and is reached only through the exit
        // key.
        String s5 = "Esci";
        textW=fr.stringWidth(s5)+2;
        textH=fr.getHeight();
       
            g.setColor(0);
            
        g.drawString(s5,originX+101,originY+111,Graphics.TOP|Graphics.LEFT);
        
        
        // The border is four strips, 5 pixels thick, each split into four 32-pixel segments that
        // alternate between two colours. The top and left strips start with 0xE2043B and the
        // bottom and right strips with 0x23417B, so the colours match at each corner.
        g.setColor(0xE2043B);
        g.fillRect(originX,originY,32,5);
        g.setColor(0x23417B);
        g.fillRect(originX+32,originY,32,5);
        g.setColor(0xE2043B);
        g.fillRect(originX+64,originY,32,5);
        g.setColor(0x23417B);
        g.fillRect(originX+96,originY,32,5);

        g.setColor(0xE2043B);
        g.fillRect(originX,originY,5,32);
        g.setColor(0x23417B);
        g.fillRect(originX,originY+32,5,32);
        g.setColor(0xE2043B);
        g.fillRect(originX,originY+64,5,32);
        g.setColor(0x23417B);
        g.fillRect(originX,originY+96,5,32);

        g.setColor(0x23417B);
        g.fillRect(originX,originY+menuHeight-5,32,5);
        g.setColor(0xE2043B);
        g.fillRect(originX+32,originY+menuHeight-5,32,5);
        g.setColor(0x23417B);
        g.fillRect(originX+64,originY+menuHeight-5,32,5);
        g.setColor(0xE2043B);
        g.fillRect(originX+96,originY+menuHeight-5,32,5);

        g.setColor(0x23417B);
        g.fillRect(originX+menuWidth-5,originY,5,32);
        g.setColor(0xE2043B);
        g.fillRect(originX+menuWidth-5,originY+32,5,32);
        g.setColor(0x23417B);
        g.fillRect(originX+menuWidth-5,originY+64,5,32);
        g.setColor(0xE2043B);
        g.fillRect(originX+menuWidth-5,originY+96,5,32);
        
       
        
    }
    
    protected void keyPressed(int keyCode)
     {
        getGameAction(keyCode);
        // up: 1 / -1, down: 6 / -2, select: 8 / -5, exit: -7
        if (keyCode == 1 || keyCode == -1)
         {
             selectPrevious();
             repaint();
         }
        else if (keyCode == 6 || keyCode == -2)
         {
             selectNext();
             repaint();
         }
        else if (keyCode == 8 || keyCode == -5)
         {
                // selectedItem is always 0 to 3 here, so the switch passes the highlighted index
                // straight to navigate and no index is left out.
                switch(selectedItem)
                      {
                        case 0:
                            midlet.navigate(0);
                        break;
                        case 1:
                            midlet.navigate(1);
                        break;
                        case 2:
                            midlet.navigate(2);
                        break;
                        case 3:
                            midlet.navigate(3);
                        break;
                            
                      }
         }
        else if (keyCode == -7)
         {
            // The exit key ignores the selection and sends 4, the one index that has no menu
            // entry.
            midlet.navigate(4);
         }
     }

    private void selectPrevious() {
        // Adding 3 instead of subtracting 1 keeps the value non-negative, because Java's % keeps
        // the sign of its left side: 0 becomes 3 and 2 becomes 1.
        selectedItem = (selectedItem + 3) % 4;
    }

    private void selectNext() {
        selectedItem = (selectedItem + 1) % 4;
    }

}
