/*
 * Runs the address search and the map download against MapService through the emulator, and makes
 * one direct call to MapDownloader's private address parser. The failure test points the http
 * proxy at a closed port and then restores it, because every test in the JVM shares the one
 * service that Emulator keeps in a static field.
 */
package com.renvomex.mmaps;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The address search and the map download, against the map service stand-in. */
public class SearchAndDownloadTest {

	@Test
	public void searchListsResultsWithDetails() throws Exception {
		Emulator e = new Emulator();
		// Lower-case city and upper-case street: MapService matches the city ignoring case and the
		// street as a lower-cased substring.
		e.search("milano", "VIA");
		e.await(WorldAnimationForm.class);
		List list = e.await(List.class);
		assertEquals(4, list.size());
		assertEquals("via roma  - milano", list.getString(0));
		list.setSelectedIndex(2, true);
		e.command("Dettagli");
		Form details = e.await(Form.class);
		// Address, number, city, province, region and postcode in form order; MapService always
		// sends an empty number.
		String[] expected = {"Viale Mazzini", "", "Milano", "MI", "Lombardia", "20123"};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((StringItem) details.get(i)).getText());
		e.command("Indietro");
		assertSame(list, e.await(List.class));
		e.command("Indietro");
		e.await(MenuCanvas.class);
	}

	@Test
	public void searchFailuresGiveTheirAlerts() throws Exception {
		Emulator e = new Emulator();
		e.search("Milano", "");
		e.alert("Inserire città e indirizzo");
		e.midlet.returnToMain();
		e.search("Roma", "Via Roma");
		e.alert("Indirizzo non trovato");
		e.midlet.returnToMain();
		// Opening and closing a socket gives a port that nothing listens on, so the request can't
		// connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			e.search("Milano", "Via Roma");
			e.alert("Impossibile connettersi al server");
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Emulator.service.port()));
		}
	}

	@Test(timeout = 10000)
	public void aLastResultWithoutCityEndsTheList() throws Exception {
		// parseAddresses is private, so it is reached by reflection; the timeout bounds a parse
		// whose last entry has no city.
		Method parse = MapDownloader.class.getDeclaredMethod("parseAddresses", byte[].class);
		parse.setAccessible(true);
		String xml = "<result><ns101:A_info><address>Via Roma</address><city>Milano</city></ns101:A_info>"
				+ "<ns101:A_info><address>Via Dante</address></ns101:A_info></result>";
		Vector<?> results = (Vector<?>) parse.invoke(new MapDownloader(null), xml.getBytes());
		assertEquals(2, results.size());
		assertEquals("Via Dante", ((MapInfo) results.elementAt(1)).address);
	}

	@Test
	public void okDownloadsTheMapWithThePlacesOfTheStoredCategories() throws Exception {
		Emulator e = new Emulator();
		// Indexes 6 and 7 store categories 7317 and 7315, and the layers come back in that order.
		e.chooseCategories(6, 7);
		MapCanvas map = e.openMap("Milano", "Via Roma");
		String name = map.getTitle();
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList(name, name + "_x__")));
		// The companion store holds three records.
		assertEquals(3, RecordStore.openRecordStore(name + "_x__", false).getNumRecords());
		MapMetadata shown = (MapMetadata) Emulator.field(map, "mapData");
		assertEquals(4547524, shown.tlLat);
		assertEquals(918976, shown.tlLon);
		assertEquals(2, shown.layers.size());
		PoiGroup museums = (PoiGroup) shown.layers.elementAt(0);
		PoiGroup restaurants = (PoiGroup) shown.layers.elementAt(1);
		assertEquals(7317, museums.categoryId);
		assertEquals("Museo Civico", ((Poi) museums.pois.elementAt(0)).label);
		assertEquals(7315, restaurants.categoryId);
		assertEquals(2, restaurants.pois.size());
		assertEquals(256, ((javax.microedition.lcdui.Image) Emulator.field(map, "mapImage")).getWidth());
		assertEquals(128, ((javax.microedition.lcdui.Image) Emulator.field(map, "overviewImage")).getWidth());
	}
}
