/*
 * Lists the saved maps found among the MIDlet's record stores. The user can open one, delete one
 * or go back, and each choice is passed to MapMIDlet. Names are filtered before listing: the store
 * "__categories" holds category settings, and names ending in "_x__" belong to the companion
 * stores of maps. Commands are told apart by label, so each label checked in commandAction must
 * match the text given to its Command.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

class ArchiveList extends List implements CommandListener {
    
    private Command openCommand   = new Command("Apri", Command.OK, 0);
    private Command backCommand   = new Command("Indietro", Command.BACK, 0);
    private Command deleteCommand = new Command("Elimina", Command.ITEM, 1);
    MapMIDlet midlet;
    
    public ArchiveList(MapMIDlet midlet) {
        super("Archivio", Choice.IMPLICIT);
        this.midlet = midlet;
        
        String[] recordStores = RecordStore.listRecordStores();
        
        // listRecordStores returns null when the MIDlet has no stores, so only Back is offered
        // then.
        if (recordStores == null) {
            addCommand(backCommand);
            setCommandListener(this);
            return;
        }
        
        try {
            Image archiveIcon = Image.createImage("/archivio.png");
            
            for (int i = 0; i < recordStores.length; i++)
                if (!recordStores[i].equals("__categories")
                && !recordStores[i].endsWith("_x__"))
                    append(recordStores[i], archiveIcon);
        } catch (Exception ex) {
            // If the icon cannot be loaded, the names are appended without an icon.
            for (int i = 0; i < recordStores.length; i++)
                if (!recordStores[i].equals("__categories"))
                    append(recordStores[i], null);
        }
        
        addCommand(backCommand);
        
        // Delete and Open are added only when there is at least one entry, since both act on the
        // selected index.
        if (size() > 0) {
            addCommand(deleteCommand);
            // As the select command of an IMPLICIT list, Open fires when the user selects an
            // entry.
            setSelectCommand(openCommand);
        }
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("Apri")) {
            String recordStoreName = getString(getSelectedIndex());
            midlet.openMap(recordStoreName);
        } else if (c.getLabel().equals("Elimina")) {
            int index = getSelectedIndex();
            try {
                RecordStore.deleteRecordStore(getString(index));
                // A map's companion store has the map's name plus "_x__", so it is removed
                // together with the map.
                RecordStore.deleteRecordStore(getString(index)+"_x__");
            } catch (Exception ex) {
                midlet.showStorageError(ex);
            }
            delete(index);
            // Once the last entry is gone, the commands that need a selection are removed.
            if (size() == 0) {
                removeCommand(deleteCommand);
                removeCommand(openCommand);
            }
        } else if (c.getLabel().equals("Indietro")) {
            midlet.returnToMain();
        }
    }
    
}
