/*
 * Lets the user pick any subset of nine fixed place categories. The choice is kept in record 1 of
 * the "__categories" record store, one byte per entry: '1' for selected and '0' otherwise. The
 * constructor restores the saved flags, Ok writes them back, and Back returns without saving.
 * getSelectedCategoryIds reads the same store statically and turns selected positions into numeric
 * ids through iconIdFor, so the list order, the icon file names and the switch in iconIdFor must
 * stay aligned.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class CategoryList extends List implements
                CommandListener {
    
    private Command backCommand   = new Command("Indietro", Command.BACK, 0);
    private Command noneCommand = new Command("Nessuna categoria", Command.ITEM, 1);
    private Command allCommand = new Command("Tutte le categorie", Command.ITEM, 1);
    private Command okCommand   = new Command("Ok", Command.OK, 0);
    MapMIDlet midlet;
    
    public CategoryList(MapMIDlet midlet) {
        super("Categorie", Choice.MULTIPLE);
        this.midlet = midlet;
        
        // If any icon fails to load, the list is rebuilt without icons; deleteAll first drops the
        // entries appended before the failure, so none appear twice.
        try {
            append("Aereoporti", Image.createImage("/category/7383.png"));
            append("Cinema", Image.createImage("/category/9120.png"));
            append("Benzina", Image.createImage("/category/7395.png"));
            append("Alberghi", Image.createImage("/category/7314.png"));
            append("Ospedali", Image.createImage("/category/7321.png"));
            append("Locali", Image.createImage("/category/9122.png"));
            append("Musei", Image.createImage("/category/7317.png"));
            append("Ristoranti", Image.createImage("/category/7315.png"));
            append("Stazioni", Image.createImage("/category/7380.png"));
        } catch (Exception ex) {
            deleteAll();
            append("Aereoporti", null);
            append("Cinema", null);
            append("Benzina", null);
            append("Alberghi", null);
            append("Ospedali", null);
            append("Locali", null);
            append("Musei", null);
            append("Ristoranti", null);
            append("Stazioni", null);
        }
        
        // Saved flags hold one byte per entry, so their length matches the nine entries. Null
        // means nothing was saved yet, and the default selection stays.
        boolean[] selectedFlags = loadSelectedFlags();
        if (selectedFlags != null)
            setSelectedFlags(selectedFlags);
        
        addCommand(backCommand);
        addCommand(okCommand);
        addCommand(noneCommand);
        addCommand(allCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("Ok")) {
            boolean[] f = new boolean[size()];
            getSelectedFlags(f);
            saveSelectedFlags(f);
            midlet.returnToMain();
        } else if (c.getLabel().equals("Indietro")) {
            midlet.returnToMain();
        } else if (c.getLabel().equals("Nessuna categoria")) {
            // None and All only change the marks on screen; nothing is stored until Ok.
            for (int i=0; i<size(); i++)
                setSelectedIndex(i, false);
        } else if (c.getLabel().equals("Tutte le categorie")) {
            for (int i=0; i<size(); i++)
                setSelectedIndex(i, true);
        }
    }
    
    /**
     * Returns null when the store is missing or its first record cannot be read, and callers treat
     * that as never set. Example: the record bytes '1','0','1' give {true, false, true}.
     */
    private static boolean[] loadSelectedFlags() {
        RecordStore recordStore;

        try {
            recordStore = RecordStore.openRecordStore("__categories", false);
        } catch (Exception ex) {
            return null;
        }
        
        byte flags[];
        
        try {
            flags = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // Closing is tried again so that a failed read does not leave the store open; any
            // error from this close is ignored.
            try { recordStore.closeRecordStore(); } catch (Exception ex2) {}
            return null;
        }
        
        boolean[] selectedFlags = new boolean[flags.length];
        // Any byte other than '1' counts as unselected.
        for (int i=0; i<flags.length; i++)
            if (flags[i] == '1')
                selectedFlags[i] = true;
            else
                selectedFlags[i] = false;
            
       return selectedFlags;
    }
    
    private void saveSelectedFlags(boolean[] f) {
        byte[] flags = new byte[size()];
        for (int i=0; i<size(); i++)
            if (f[i])
                flags[i] = '1';
            else
                flags[i] = '0';

        try {
            // The store is deleted and recreated so that the single record added below is again
            // record 1, the one loadSelectedFlags reads. A missing store is expected on the first
            // save.
            RecordStore.deleteRecordStore("__categories");
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
            midlet.showCategoryError(ex);
            return;
        }

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("__categories", true /* create if necessary */);
            recordStore.addRecord(flags, 0, flags.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // recordStore is still null if opening failed, and the exception from closing it is
            // swallowed here.
            try { recordStore.closeRecordStore(); } catch (Exception ex2) {}
            midlet.showCategoryError(ex);
        }
    }
    
    /**
     * Maps a list position to the number used in that entry's icon path; for example, 2 gives 7395
     * for "Benzina". Any other index gives 0.
     */
    private static int iconIdFor(int index)
    {
        int iconId = 0;
        switch (index)
        {
            case 0: iconId = 7383; break;
            case 1: iconId = 9120; break;
            case 2: iconId = 7395; break;
            case 3: iconId = 7314; break;
            case 4: iconId = 7321; break;
            case 5: iconId = 9122; break;
            case 6: iconId = 7317; break;
            case 7: iconId = 7315; break;
            case 8: iconId = 7380; break;
        }
        return iconId;                            
    }
    
    
        // Return an array containing the values of the iconID for the selected category.
    public static int[] getSelectedCategoryIds()
    {
        boolean[] flags;
        
        flags = loadSelectedFlags();

        if (flags == null)//never set
            return null;

        // Two passes are needed: the first counts the selected flags to size the array exactly,
        // and the second fills it in list order.
        int count = 0;
        
        for (int i = 0; i < flags.length; i++)
            if (flags[i])
                count++;
        
        // Null is returned both when nothing was ever saved and when every flag is clear. Example:
        // flags {true, false, true} give a count of 2 and the result {7383, 7395}.
        if (count == 0) //no category selected!
            return null;

        int[] categories = new int[count];       
       
        int k = 0;
        for (int i = 0; i < flags.length; i++)
            if (flags[i])
            {
                categories[k] = iconIdFor(i);
                k++;
            }
        return categories;  
    }    

    
}
