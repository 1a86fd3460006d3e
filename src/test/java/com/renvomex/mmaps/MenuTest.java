/*
 * Exercises the main menu canvas with raw key codes, and the Guida and Categorie screens it leads
 * to, through the emulator. The highlight is read from MenuCanvas's private selectedItem. The
 * category selection is read from CategoryList's static getSelectedCategoryIds, which gives the
 * stored ids in list order, or null when none is chosen.
 */
package com.renvomex.mmaps;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, Guida and Categorie. */
public class MenuTest {

	private static int highlight(MenuCanvas menu) throws Exception {
		return ((Integer) Emulator.field(menu, "selectedItem")).intValue();
	}

	@Test
	public void keysMoveTheHighlightOpenEachEntryAndEsciEnds() throws Exception {
		Emulator e = new Emulator();
		MenuCanvas menu = e.await(MenuCanvas.class);
		// -2 is the down arrow; 6, 1 and 8 equal Canvas.DOWN, UP and FIRE, and the menu acts on
		// them too, so from 0 the down arrow and then 6 reach 2.
		e.key(-2);
		e.key(6);
		assertEquals(2, highlight(menu));
		// From 2, -1 gives 1, the first 1 gives 0 and the second 1 wraps to 3.
		e.key(-1);
		e.key(1);
		e.key(1);
		assertEquals("up wraps from the first entry to the last", 3, highlight(menu));
		Class<?>[] screens = {MenuForm.class, CategoryList.class, ArchiveList.class, HelpScreen.class};
		for (int i = 0; i < screens.length; i++) {
			e.await(MenuCanvas.class);
			while (highlight(menu) != i)
				e.key(-2);
			// Opens the entries with -5 and 8 in turn, so both fire codes are tried, and Indietro
			// returns to the menu for the next entry.
			e.key(i % 2 == 0 ? -5 : 8);
			e.await(screens[i]);
			e.command("Indietro");
		}
		e.await(MenuCanvas.class);
		// The right soft key is Esci; after half a second the current midlet is no longer
		// MapMIDlet.
		e.key(-7);
		Thread.sleep(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MapMIDlet);
	}

	@Test
	public void guidaShowsTextAndLogoAndReturns() throws Exception {
		Emulator e = new Emulator();
		e.await(MenuCanvas.class);
		e.midlet.navigate(3);
		HelpScreen help = e.await(HelpScreen.class);
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Dal menu principale"));
		assertNotNull(((ImageItem) help.get(1)).getImage());
		e.command("Indietro");
		e.await(MenuCanvas.class);
	}

	@Test
	public void categorieStoresTheSelectionOnOkOnly() throws Exception {
		Emulator e = new Emulator();
		assertNull("nothing stored yet", CategoryList.getSelectedCategoryIds());
		e.await(MenuCanvas.class);
		e.midlet.navigate(1);
		List list = e.await(CategoryList.class);
		assertEquals(9, list.size());
		assertNotNull(list.getImage(8));
		e.command("Tutte le categorie");
		boolean[] flags = new boolean[9];
		assertEquals(9, list.getSelectedFlags(flags));
		e.command("Nessuna categoria");
		assertEquals(0, list.getSelectedFlags(flags));
		list.setSelectedIndex(2, true);
		list.setSelectedIndex(7, true);
		e.command("Ok");
		e.await(MenuCanvas.class);
		// Indexes 2 and 7 store 7395 and 7315, in list order.
		assertArrayEquals(new int[] {7395, 7315}, CategoryList.getSelectedCategoryIds());

		e.midlet.navigate(1);
		list = e.await(CategoryList.class);
		assertTrue("the list opens with the stored selection", list.isSelected(2) && list.isSelected(7));
		assertEquals(2, list.getSelectedFlags(flags));
		// Selecting all without Ok leaves the stored ids as they were.
		e.command("Tutte le categorie");
		e.command("Indietro");
		e.await(MenuCanvas.class);
		assertArrayEquals(new int[] {7395, 7315}, CategoryList.getSelectedCategoryIds());

		e.chooseCategories();
		assertNull("no category chosen gives null", CategoryList.getSelectedCategoryIds());
	}
}
