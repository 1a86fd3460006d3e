/*
 * Asks the user whether to download the adjacent map and passes the answer to
 * MapMIDlet.onConfirmDownload: true for Ok, false for Annulla.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class AdjacentMapAlert extends Alert implements CommandListener {

private MapMIDlet midlet;

private Command okCommand=new Command("Ok",Command.OK,0);
private Command cancelCommand=new Command("Annulla",Command.CANCEL,1);

public AdjacentMapAlert(MapMIDlet m) {
	super("CityMap", "Scaricare mappa adiacente?",null,null);
	midlet = m;
	setType(AlertType.CONFIRMATION);
    addCommand(okCommand);
	// With two commands, LCDUI makes the alert modal, so it stays on screen until one of them is
	// chosen.
	addCommand(cancelCommand);
	setCommandListener(this);
	
}

public void commandAction(Command c,Displayable s ) {
	if(c.getLabel().equals("Annulla")){
		midlet.onConfirmDownload(false);
	}
	else if(c.getLabel().equals("Ok")){
		midlet.onConfirmDownload(true);
	}
}
}
