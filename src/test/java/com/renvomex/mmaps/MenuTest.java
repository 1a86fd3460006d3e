package com.renvomex.mmaps;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void menuOpensHelpAndReturnsThenEsciEnds() throws Exception {
		Emulator e = new Emulator();
		e.await(MenuCanvas.class);
		e.key(-2); e.key(-2); e.key(-2);
		e.key(-5);
		e.await(HelpScreen.class);
		e.command("Indietro");
		e.await(MenuCanvas.class);
		e.key(-7);
		Thread.sleep(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MapMIDlet);
	}
}
