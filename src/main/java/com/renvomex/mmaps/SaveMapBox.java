/*
 * Asks for a name and saves the map under it. The record store named sourceName and its "_x__"
 * companion are copied to stores with the new name, and the originals are then deleted. Ok trims
 * the name and rejects an empty one. It reports success to MapMIDlet.onNameEntered only after the
 * copy is complete, and Annulla reports a cancel with a null name. Each failure shows its own
 * alert.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveMapBox extends TextBox implements CommandListener {
    
    private Command okCommand = new Command("Ok", Command.OK, 0);
    private Command cancelCommand = new Command("Annulla", Command.CANCEL, 0);
    private MapMIDlet midlet;
    private String sourceName;
    private String targetName;
    
    public SaveMapBox(MapMIDlet midlet, String sourceName) {
        // The box allows 20 characters, so a name plus "_x__" stays within the 32-character limit
        // on record store names.
        super("Salva", "", 20, TextField.ANY);
        this.midlet = midlet;
        this.sourceName = sourceName;
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("Ok")) {
            targetName = getString().trim();
            // A name made only of spaces trims to empty and is refused the same way as no input.
            if (targetName.equals("")) {
                midlet.showNameRequiredAlert();
                return;
            }
            if (renameMapStores())
                midlet.onNameEntered(true, targetName);
        } else if (c.getLabel().equals("Annulla")) {
            midlet.onNameEntered(false, null);
        }
    }
    
    private boolean renameMapStores() {
        RecordStore mapStore = null;
        RecordStore sourceCompanionStore = null;
        RecordStore targetCompanionStore = null;
        RecordStore targetStore = null;
        
        // Opening without create succeeds only if a store with this name exists, so success means
        // the name is taken. RecordStoreNotFoundException is the one outcome that lets the save go
        // on.
        boolean targetExists = true;
        try {
            mapStore = RecordStore.openRecordStore(targetName, false);
        } catch (RecordStoreNotFoundException ex) {
            targetExists = false;
        } catch (Exception ex) {
            Alert alert = new Alert("TimMap", "Problemi nel salvataggio della mappa", null, null);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(4000);
            midlet.showScreen(alert);
            return false;
        }
        
        if (targetExists) {
            // The store was opened only to test the name, so it is closed before the name is
            // refused.
            try { mapStore.closeRecordStore(); } catch (Exception ex) {}
            Alert alert = new Alert("TimMap", "Mappa già esistente", null, null);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(4000);
            midlet.showScreen(alert);
            return false;
        }
        
        byte[] mapBytes = null;
        byte[] metadataBytes = null;
        byte[] streetBytes = null;
        byte[] overviewBytes = null;
        String sourceCompanionName;
        
        try {
            mapStore = RecordStore.openRecordStore(sourceName, false);
            // The map is record 1 of its store, and the companion holds three records, 1 to 3.
            mapBytes = mapStore.getRecord(1);
            mapStore.closeRecordStore();
            
            sourceCompanionName = sourceName+"_x__";
            
            sourceCompanionStore = RecordStore.openRecordStore(sourceCompanionName, false);
            metadataBytes = sourceCompanionStore.getRecord(1);
            streetBytes = sourceCompanionStore.getRecord(2);
            overviewBytes = sourceCompanionStore.getRecord(3);
            sourceCompanionStore.closeRecordStore();
            
            // In a newly created store the record ids start at 1. Adding the records in source
            // order therefore keeps record 1 for the map and records 1 to 3 in the companion.
            targetStore = RecordStore.openRecordStore(targetName, true);
            targetStore.addRecord(mapBytes, 0, mapBytes.length);
            targetStore.closeRecordStore();
            
            targetCompanionStore = RecordStore.openRecordStore(targetName+"_x__", true);
            targetCompanionStore.addRecord(metadataBytes, 0, metadataBytes.length);
            targetCompanionStore.addRecord(streetBytes, 0, streetBytes.length);
            targetCompanionStore.addRecord(overviewBytes, 0, overviewBytes.length);
            targetCompanionStore.closeRecordStore();
            
            // The sources are deleted only after both copies are closed, so an error before this
            // point still leaves the original map in place.
            RecordStore.deleteRecordStore(sourceName);
            RecordStore.deleteRecordStore(sourceCompanionName);
            
        } catch (Exception ex) {
            // A store that is null or already closed makes its close throw; each such error is
            // ignored, so the remaining closes still run.
            try { mapStore.closeRecordStore(); } catch (Exception ex2) {}
            try { sourceCompanionStore.closeRecordStore(); } catch (Exception ex2) {}
            try { targetStore.closeRecordStore(); } catch (Exception ex2) {}
            try { targetCompanionStore.closeRecordStore(); } catch (Exception ex2) {}
            // A part-way copy is removed, so that the name stays free, while the source is still
            // there to keep the map.
            try {
                // Opening the source without create throws if the source is already gone. That
                // skips the deletes below, so the copy is kept once the original has been deleted.
                RecordStore.openRecordStore(sourceName, false).closeRecordStore();
                RecordStore.deleteRecordStore(targetName);
                RecordStore.deleteRecordStore(targetName+"_x__");
            } catch (Exception ex2) {}
            Alert alert = new Alert("TimMap", "Errore nel salvataggio della mappa", null, null);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(4000);
            midlet.showScreen(alert);
            return false;
        }
        // Reached only after the copy has finished and both sources have been deleted.
        return true;
    }
    
}
