package com.renvomex.mmaps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MapMIDlet in MicroEmulator, headless and in this JVM, and acts on it as a user does. */
class Emulator {

	final MapMIDlet midlet;

	Emulator() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", MapMIDlet.class.getName()});
		midlet = (MapMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to ten seconds for the display to show a screen of the given class. */
	<T> T await(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (type.isInstance(d))
				return type.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getSimpleName() + ", shown: " + current());
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void key(int keyCode) throws InterruptedException {
		access().keyPressed(keyCode);
		Thread.sleep(150);
		access().keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Screens match commands by label, so a command with the label stands for the user's choice. */
	void command(String label) {
		access().commandAction(new Command(label, Command.SCREEN, 0), current());
	}
}
