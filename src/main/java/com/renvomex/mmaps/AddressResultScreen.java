/*
 * Shows the results of an address search and lets the user pick one of them. The constructor
 * builds a plain form saying no address was found when the vector is empty, and an implicit list
 * with one entry per MapInfo otherwise; show then attaches the commands and puts that screen on
 * display. commandAction tells commands apart by label: it downloads the map for the chosen entry,
 * opens a details form for it, or goes back. The showingDetails flag decides whether Back returns
 * from the details form to the list or leaves for the main screen.
 */
package com.renvomex.mmaps;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

class AddressResultScreen implements CommandListener {

	/**
	 * commandAction matches commands by label, so these three labels must stay equal to the
	 * strings it compares.
	 */
	private Command detailsCommand = new Command("Dettagli", Command.ITEM, 1);
	private Command okCommand=new Command("Ok",Command.OK,0);
	private Command backCommand = new Command("Indietro", Command.BACK, 0);

	private Form form;

	MapMIDlet midlet;

	/**
	 * The constructor sets either list or form, and list == null is how show and commandAction
	 * tell the two modes apart.
	 */
	private List list;
	private Vector addresses;
	/**
	 * True while the details form is on screen, so that Indietro goes back to the list instead of
	 * the main screen.
	 */
	boolean showingDetails;


	public AddressResultScreen(MapMIDlet midlet, Vector addresses) {
		
		this.midlet = midlet;
		this.addresses = addresses;
		this.showingDetails = false;
		
		try {

			if (addresses.size() == 0) {
				form = new Form("Indirizzi:");
				form.append("nessun indirizzo");
			} else {

				// In an IMPLICIT list, selecting an entry fires the select command that show sets.
				list = new List("Indirizzi:", List.IMPLICIT);
				list.setFitPolicy(Choice.TEXT_WRAP_ON);
				Image addrIcon = Image.createImage("/addrIcon.png");

				// Entries are appended in the order of addresses, so a list index is also the
				// index of its MapInfo. Example: address "VIA ROMA", number "12" and city "MILANO"
				// show as "via roma 12 - milano".
				for (int t = 0; t < addresses.size(); t++) {
					list.append(((MapInfo) addresses.elementAt(t)).address.toLowerCase()+" "+
                            ((MapInfo) addresses.elementAt(t)).streetNumber.toLowerCase()+" - "+
                            ((MapInfo) addresses.elementAt(t)).city.toLowerCase(),
							addrIcon);
				}
			}
		} catch (Exception ex) {
		}

	}

	public void show() {
		if (list == null) {

			form.addCommand(backCommand);
			form.setCommandListener(this);
			midlet.showScreen(form);
		} else {
			
			list.addCommand(backCommand);
			list.addCommand(detailsCommand);
			// With this, selecting an entry on the list sends okCommand to commandAction.
			list.setSelectCommand(okCommand);
			list.setCommandListener(this);

			midlet.showScreen(list);
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (c.getLabel().equals("Ok")) {
		    if(list==null){
			    form.removeCommand(backCommand);
		    }
            else{
            	list.removeCommand(detailsCommand);
			    list.removeCommand(backCommand);
                list.removeCommand(okCommand);
		    }
                // The selected list index is used directly on addresses, which works because both
                // keep the same order.
                midlet.downloadMap(
                                ((MapInfo)addresses.elementAt(list.getSelectedIndex())).latitude,
                                ((MapInfo)addresses.elementAt(list.getSelectedIndex())).longitude
                                    );

		} else if (c.getLabel().equals("Indietro")) {
			if (list == null) {
				form.removeCommand(backCommand);
				form.removeCommand(okCommand);
				midlet.returnToMain();
			} else {
				
				if(showingDetails){
					
					showingDetails = false;
					 
					// These commands were never removed from the list, and adding a command that
					// is already present has no effect in LCDUI.
					list.addCommand(backCommand);
					list.addCommand(detailsCommand);
					list.setSelectCommand(okCommand);
					list.setCommandListener(this);
					midlet.showScreen(list);
					
				}
                else{
		            list.removeCommand(backCommand);
		            list.removeCommand(detailsCommand);
		            list.removeCommand(okCommand);
					midlet.returnToMain();
				}
			}
		} else if (c.getLabel().equals("Dettagli")) {

            showingDetails = true;
            
			Form detailForm = new Form("Dettagli");

			// All six fields come from the entry currently selected in the list.
			detailForm.append(new StringItem("Indirizzo:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).address,Item.LAYOUT_DEFAULT));
            detailForm.append(new StringItem("N. civ.:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).streetNumber,Item.LAYOUT_DEFAULT));
            detailForm.append(new StringItem("Città:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).city,Item.LAYOUT_DEFAULT));
            detailForm.append(new StringItem("Prov.:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).province,Item.LAYOUT_DEFAULT));
            detailForm.append(new StringItem("Reg.:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).region,Item.LAYOUT_DEFAULT));
            detailForm.append(new StringItem("CAP:", ((MapInfo)addresses.elementAt(list.getSelectedIndex())).postalCode,Item.LAYOUT_DEFAULT));


			detailForm.addCommand(backCommand);
			detailForm.setCommandListener(this);
			midlet.showScreen(detailForm);
		}

	}
}
