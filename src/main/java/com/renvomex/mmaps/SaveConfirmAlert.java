/*
 * Asks whether to save the current map and reports the answer to MapMIDlet.onDeleteChoice: true
 * for "Sì" and false for "No". The commands are told apart by label, so these strings must match
 * the ones given to the Commands.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class SaveConfirmAlert extends Alert implements CommandListener {
    
    private MapMIDlet midlet;
    private Command yesCommand = new Command("Sì", Command.OK, 0);
    private Command noCommand = new Command("No", Command.CANCEL, 1);
    
    public SaveConfirmAlert(MapMIDlet midlet) {
        super("TimMap", "Salvare mappa?", null, null);
        this.midlet = midlet;
        setType(AlertType.CONFIRMATION);
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("No"))
            midlet.onDeleteChoice(false);
        else if (c.getLabel().equals("Sì"))
            midlet.onDeleteChoice(true);
    }
    
}
