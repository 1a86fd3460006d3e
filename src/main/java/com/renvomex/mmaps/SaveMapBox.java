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

/**
 * Renames a map by copying its store and its "_x__" companion to the entered name, then deleting
 * the originals.
 */
public class SaveMapBox extends TextBox implements CommandListener {
    
    private Command okCommand = new Command("Ok", Command.OK, 0);
    private Command cancelCommand = new Command("Annulla", Command.CANCEL, 0);
    private MapMIDlet midlet;
    private String sourceName;
    private String targetName;
    
    public SaveMapBox(MapMIDlet midlet, String sourceName) {
        // Names are limited to 20 characters.
        super("Salva", "", 20, TextField.ANY);
        this.midlet = midlet;
        this.sourceName = sourceName;
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("Ok")) {
            // The name is trimmed, and a blank name is rejected before any store is touched.
            targetName = getString().trim();
            if (targetName.equals("")) {
                midlet.showNameRequiredAlert();
                return;
            }
            // onNameEntered(true) is called only when the copy and both deletes succeed.
            if (renameMapStores())
                midlet.onNameEntered(true, targetName);
        } else if (c.getLabel().equals("Annulla")) {
            midlet.onNameEntered(false, null);
        }
    }
    
    private boolean renameMapStores() {
        RecordStore recordStore1 = null;
        RecordStore recordStore2 = null;
        RecordStore recordStore3 = null;
        RecordStore targetStore = null;
        
        boolean targetExists = true;
        try {
            // Opening with create=false is the existence test: RecordStoreNotFoundException means
            // the name is free.
            recordStore1 = RecordStore.openRecordStore(targetName, false);
        } catch (RecordStoreNotFoundException ex) {
            targetExists = false;
        } catch (Exception ex) {
            Alert alert = new Alert("TimMap", "Problemi nel salvataggio della mappa", null, null);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(4000);
            midlet.showScreen(alert);
            return false;
        }
        
        // An existing name is refused, not overwritten. The store opened only for the test is
        // closed again.
        if (targetExists) {
            try { recordStore1.closeRecordStore(); } catch (Exception ex) {}
            Alert alert = new Alert("TimMap", "Mappa già esistente", null, null);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(4000);
            midlet.showScreen(alert);
            return false;
        }
        
        byte[] bytes = null;
        byte[] extra_bytes1 = null;
        byte[] extra_bytes2 = null;
        byte[] extra_bytes3 = null;
        String rBName;
        
        // Both new stores are written before either original is deleted, so a failure part-way
        // keeps the source map. The main store holds record 1, the companion holds records 1 to 3,
        // and they are copied in that order.
        try {
            recordStore1 = RecordStore.openRecordStore(sourceName, false);
            bytes = recordStore1.getRecord(1);
            recordStore1.closeRecordStore();
            
            rBName = sourceName+"_x__";
            
            recordStore2 = RecordStore.openRecordStore(rBName, false);
            extra_bytes1 = recordStore2.getRecord(1);
            extra_bytes2 = recordStore2.getRecord(2);
            extra_bytes3 = recordStore2.getRecord(3);
            recordStore2.closeRecordStore();
            
            targetStore = RecordStore.openRecordStore(targetName, true);
            targetStore.addRecord(bytes, 0, bytes.length);
            targetStore.closeRecordStore();
            
            recordStore3 = RecordStore.openRecordStore(targetName+"_x__", true);
            recordStore3.addRecord(extra_bytes1, 0, extra_bytes1.length);
            recordStore3.addRecord(extra_bytes2, 0, extra_bytes2.length);
            recordStore3.addRecord(extra_bytes3, 0, extra_bytes3.length);
            recordStore3.closeRecordStore();
            
            RecordStore.deleteRecordStore(sourceName);
            RecordStore.deleteRecordStore(rBName);
            
        } catch (Exception ex) {
            // Each close has its own try because any of these stores may be null or already
            // closed.
            try { recordStore1.closeRecordStore(); } catch (Exception ex2) {}
            try { recordStore2.closeRecordStore(); } catch (Exception ex2) {}
            try { targetStore.closeRecordStore(); } catch (Exception ex2) {}
            try { recordStore3.closeRecordStore(); } catch (Exception ex2) {}
            // A part-way copy is removed, so that the name stays free, while the source is still
            // there to keep the map.
            try {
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
        return true;
    }
    
}
