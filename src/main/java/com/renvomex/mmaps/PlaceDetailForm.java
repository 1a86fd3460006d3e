/*
 * Shows one point of interest as a form: its name over its address, its category, and its phone
 * number as a button. Selecting the number asks the midlet to dial it, and "Indietro" returns to
 * the map through closePlaceDetails.
 */
package com.renvomex.mmaps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

class PlaceDetailForm extends Form implements CommandListener, ItemCommandListener {
	private MapMIDlet midlet;
	private Poi place;
	private Command backCommand;
	
	public PlaceDetailForm(MapMIDlet midlet, Poi data) {
		super("TimMap");
		
		backCommand = new Command("Indietro", Command.CANCEL, 1);
		
		this.midlet = midlet;
		place = data;
		
		StringItem placeName = new StringItem(place.label.toUpperCase(), place.address.toLowerCase() + "\n", Item.PLAIN);
		StringItem placeType = new StringItem(null, place.category.toLowerCase(), Item.PLAIN);
		placeType.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		StringItem phoneNum = new StringItem("Telefono", place.phone, Item.BUTTON);
		phoneNum.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		// As the item's default command, "Chiama" runs when the phone button is selected.
		phoneNum.setDefaultCommand(new Command("Chiama", Command.ITEM, 0));
		phoneNum.setItemCommandListener(this);
		
		this.append(placeName);
		this.append(placeType);
		this.append(phoneNum);
	
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command comm, Displayable disp) {
		// Commands are matched by label text, so changing a label here also requires changing the
		// matching string.
		if (comm.getLabel().equals("Indietro"))
			midlet.closePlaceDetails();
	}

	public void commandAction(Command comm, Item item) {
		if (comm.getLabel().equals("Chiama"))
			midlet.callPhone(place.phone);
	}
}
