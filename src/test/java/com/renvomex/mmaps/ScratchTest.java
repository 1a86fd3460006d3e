package com.renvomex.mmaps;
import org.junit.Test;
public class ScratchTest {
	@Test public void t() throws Exception {
		Emulator e = new Emulator();
		e.chooseCategories(6, 7);
		e.search("Milano", "Via Roma");
		e.await(javax.microedition.lcdui.List.class);
		e.command("Ok");
		for (int i = 0; i < 40; i++) { Object c = e.current(); System.out.println("NOW " + c + (c instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) c).getString() : "")); Thread.sleep(200); }
	}
}
