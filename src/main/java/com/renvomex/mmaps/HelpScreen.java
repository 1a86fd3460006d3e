/*
 * Help screen: a form with a usage text, the logo and a closing notice, whose only command,
 * Indietro, returns to the main screen through MapMIDlet.returnToMain.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

class HelpScreen extends Form implements CommandListener {
	
	private MapMIDlet midlet;
	private Command backCommand = new Command("Indietro", Command.CANCEL, 1);
	
	public HelpScreen(MapMIDlet m){
		
		super("Guida");
		
		midlet = m;
		append(new StringItem("CityMap","Dal menu principale, seleziona Indirizzo per inserire i dati del luogo che ti interessa  e scaricare la mappa. Clicca su Categorie per attivare o disattivare i punti di interesse che vuoi ricevere insieme alle mappe. L'Archivio contiene le mappe che hai salvato.",Item.LAYOUT_DEFAULT));		
			
		// If the logo image cannot be loaded, the exception is ignored and the form keeps only its
		// two texts.
		try {
			
			Image logoIcon = Image.createImage("/logo.png");
			// LAYOUT_NEWLINE_AFTER puts the text appended next on its own line below the centered
			// logo.
			append(new ImageItem(null,logoIcon,ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,""));
			
			
		} catch (Exception e) {}
		
		append(new StringItem(null, "(C) Copyright 2004 by ExampleTel - www.exampletel.example - Tutti i diritti riservati. La riproduzione o la distribuzione non autorizzata di questo programma, o parte di esso, saranno soggette a severe sanzioni civili e penali.",Item.LAYOUT_DEFAULT));
		addCommand(backCommand);
		this.setCommandListener(this);
		
	}
	
    public void commandAction(Command c, Displayable s) {

    	// The command is matched by its label, so this string must equal backCommand's label.
    	if(c.getLabel().equals("Indietro")){
    		midlet.returnToMain();
    	}
	
	}




}
