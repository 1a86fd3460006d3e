package com.renvomex.mmaps;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import mapservice.MapService;

/**
 * Starts MapMIDlet in MicroEmulator, headless and in this JVM, with the map service stand-in behind
 * the JVM's http proxy, and acts on it as a user does.
 */
class Emulator {

	static MapService service;
	final MapMIDlet midlet;

	Emulator() throws Exception {
		if (service == null) {
			service = MapService.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.port()));
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", MapMIDlet.class.getName()});
		midlet = (MapMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to twenty seconds for the display to show a screen of the given class. */
	<T> T await(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (type.isInstance(d))
				return type.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getSimpleName() + ", shown: " + current());
	}

	/** Waits for an alert with the text. */
	void alert(String text) throws InterruptedException {
		String shown = null;
		for (int i = 0; i < 100 && !text.equals(shown); i++) {
			Thread.sleep(50);
			shown = current() instanceof Alert ? ((Alert) current()).getString() : null;
		}
		if (!text.equals(shown))
			throw new AssertionError("expected the alert \"" + text + "\", shown: " + current());
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * One press of a key, released before a game canvas polls the keys again (getKeyStates locks
	 * the canvas), so that the canvas sees it in exactly one poll.
	 */
	void key(int keyCode) throws InterruptedException {
		DisplayAccess access = access();
		synchronized (current()) {
			access.keyPressed(keyCode);
			access.keyReleased(keyCode);
		}
		Thread.sleep(150);
	}

	void keys(int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			key(keyCode);
	}

	/** Screens match commands by label, so a command with the label stands for the user's choice. */
	void command(String label) {
		access().commandAction(new Command(label, Command.SCREEN, 0), current());
	}

	/** Stores the categories of the given list indexes through Categorie. */
	void chooseCategories(int... indexes) throws InterruptedException {
		await(MenuCanvas.class);
		midlet.navigate(1);
		List list = await(CategoryList.class);
		list.setSelectedFlags(new boolean[list.size()]);
		for (int i : indexes)
			list.setSelectedIndex(i, true);
		command("Ok");
		await(MenuCanvas.class);
	}

	/** Indirizzo: fills in the form and searches. */
	void search(String city, String address) throws InterruptedException {
		await(MenuCanvas.class);
		midlet.navigate(0);
		Form form = await(MenuForm.class);
		((TextField) form.get(0)).setString(city);
		((TextField) form.get(1)).setString(address);
		command("Cerca");
	}

	/** Searches, then Ok on the first result: the map that it downloads. */
	MapCanvas openMap(String city, String address) throws InterruptedException {
		search(city, address);
		await(List.class);
		command("Ok");
		return await(MapCanvas.class);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
