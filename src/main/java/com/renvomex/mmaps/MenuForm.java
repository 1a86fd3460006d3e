package com.renvomex.mmaps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Address search form with a city and an address field. Cerca hands {address, city} to the
 * midlet, or asks for both when one is empty; Indietro returns to the main screen.
 */
class MenuForm extends Form implements CommandListener {

	private MapMIDlet midlet;
	private TextField cityField = new TextField("Città:", "", 40, TextField.ANY);
	private TextField addressField = new TextField("Indirizzo:", "", 60, TextField.ANY);
	private Command searchCommand = new Command("Cerca", Command.OK, 0);
	private Command backCommand = new Command("Indietro", Command.BACK, 0);

	public MenuForm(MapMIDlet m) {
		super("Indirizzo");
		midlet = m;
		append(cityField);
		append(addressField);
		addCommand(searchCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		// Matched by label, so these strings must stay equal to the labels above.
		if (c.getLabel().equals("Cerca")) {
			String city = cityField.getString();
			String address = addressField.getString();
			if (city.length() == 0 || address.length() == 0)
				midlet.showAddressPrompt();
			else
				midlet.searchAddress(new String[] {address, city});
		} else if (c.getLabel().equals("Indietro")) {
			midlet.returnToMain();
		}
	}
}
