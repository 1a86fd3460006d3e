/*
 * Drives the map screen through the emulator, pressing keys and choosing commands as a user does,
 * after a search for Via Roma in Milano has downloaded a map from MapService. Most checks read
 * private fields of MapCanvas and MapMIDlet by reflection. The record-store checks list stores by
 * name: each map is kept in a store named after its title and a companion whose name adds "_x__".
 */
package com.renvomex.mmaps;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The map screen and the screens it leads to, on a map of Via Roma, Milano. */
public class MapScreenTest {

	/**
	 * Key codes as the emulator delivers them to the canvas; RIGHT_SOFT is the right soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	static Object field(Object owner, String name) throws Exception {
		return Emulator.field(owner, name);
	}

	static int offsetY(MapCanvas map) throws Exception {
		return ((Integer) field(map, "offsetY")).intValue();
	}

	/**
	 * listRecordStores gives null when there is no store, which becomes an empty list here so that
	 * contains can be called on it.
	 */
	static List<String> stores() {
		String[] names = RecordStore.listRecordStores();
		return names == null ? Arrays.<String>asList() : Arrays.asList(names);
	}

	/** Record 1 of the map store and records 1 to 3 of its "_x__" store. */
	static byte[][] records(String store, String companion) throws Exception {
		RecordStore main = RecordStore.openRecordStore(store, false);
		RecordStore x = RecordStore.openRecordStore(companion, false);
		byte[][] records = {main.getRecord(1), x.getRecord(1), x.getRecord(2), x.getRecord(3)};
		main.closeRecordStore();
		x.closeRecordStore();
		return records;
	}

	/**
	 * Sends Ok straight to the box rather than to the current screen, since an alert from the
	 * previous try may still be showing.
	 */
	static void ok(SaveMapBox box, String name) {
		box.setString(name);
		box.commandAction(new Command("Ok", Command.OK, 0), box);
	}

	@Test
	public void overviewMarkerMapModeStreetNamesAndFullScreen() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		MarkerSprite marker = (MarkerSprite) field(map, "marker");
		e.key(RIGHT);
		e.key(DOWN);
		// Each value is one MarkerSprite step of 2 pixels past 32 and 35.
		assertEquals(34, marker.getRefPixelX());
		assertEquals(37, marker.getRefPixelY());
		assertEquals("an arrow goes full screen", Boolean.TRUE, field(map, "fullScreen"));
		e.key(UP);
		// FIRE enters map mode, mode 1, where lastDescription names the street under the marker.
		e.key(FIRE);
		assertEquals(1, ((Integer) field(map, "mode")).intValue());
		assertEquals("Via Roma", field(map, "lastDescription"));
		e.keys(DOWN, 5);
		assertEquals("Piazza Duomo", field(map, "lastDescription"));
		assertEquals(70, offsetY(map));
		e.keys(DOWN, 12);
		assertEquals("the view scrolls one step a press at its edge", 98, offsetY(map));
		// The first right soft press only leaves map mode and keeps full screen.
		e.key(RIGHT_SOFT);
		assertEquals(0, ((Integer) field(map, "mode")).intValue());
		assertEquals(Boolean.TRUE, field(map, "fullScreen"));
		e.key(RIGHT_SOFT);
		assertEquals("the right soft key brings the commands back", Boolean.FALSE, field(map, "fullScreen"));
		e.command("Naviga");
		assertEquals(Boolean.TRUE, field(map, "fullScreen"));
	}

	@Test
	public void fireOnAPlaceShowsItsDetailsAndChiamaDials() throws Exception {
		Emulator e = new Emulator();
		// Index 6 stores category 7317, the group that holds Museo Civico in
		// SearchAndDownloadTest.
		e.chooseCategories(6);
		MapCanvas map = e.openMap("Milano", "Via Roma");
		e.key(FIRE);
		// Fifteen presses down in map mode bring the marker onto the place before the second FIRE.
		e.keys(DOWN, 15);
		e.key(FIRE);
		PlaceDetailForm details = e.await(PlaceDetailForm.class);
		assertEquals("MUSEO CIVICO", ((StringItem) details.get(0)).getLabel());
		assertEquals("museo", ((StringItem) details.get(1)).getText());
		StringItem phone = (StringItem) details.get(2);
		assertEquals("0278901234", phone.getText());
		final Vector<String> requests = new Vector<String>();
		// The dial is seen through the emulator's messages: the listener keeps the text of each
		// one.
		Message.addListener((level, title, text, error) -> requests.add(text));
		details.commandAction(new Command("Chiama", Command.ITEM, 0), phone);
		// Gives the request time to reach the listener; the Vector's toString ends in "]", so the
		// check reads the last text.
		Thread.sleep(300);
		assertTrue(requests.toString(), requests.toString().endsWith("tel:0278901234]"));
		e.command("Indietro");
		assertSame(map, e.await(MapCanvas.class));
	}

	@Test
	public void salvaRenamesTheMapAndRefusesBlankOrUsedNames() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		String first = map.getTitle();
		// Read before the rename, to compare byte for byte with the renamed stores below.
		byte[][] records = records(first, first + "_x__");
		e.command("Salva");
		e.await(SaveMapBox.class);
		e.command("Annulla");
		e.await(MapCanvas.class);
		// Creates a store for the next name to clash with.
		RecordStore.openRecordStore("usato", true).closeRecordStore();
		e.command("Salva");
		SaveMapBox box = e.await(SaveMapBox.class);
		ok(box, "  ");
		e.alert("Inserire il nome della mappa");
		ok(box, "usato");
		e.alert("Mappa già esistente");
		// A refused name leaves the map's stores as they were.
		assertTrue(stores().contains(first));
		ok(box, "casa");
		assertSame(map, e.await(MapCanvas.class));
		assertEquals("casa", map.getTitle());
		assertEquals(Boolean.FALSE, field(map, "canSave"));
		assertArrayEquals("the records are copied in order", records, records("casa", "casa_x__"));
		assertFalse(stores().contains(first));
		assertFalse(stores().contains(first + "_x__"));
	}

	@Test
	public void indietroOnANewMapAsksToSaveIt() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		e.command("Indietro");
		e.alert("Salvare mappa?");
		e.command("Sì");
		// Saving on the way back keeps the map under the new name, and the store under the old
		// title goes away.
		ok(e.await(SaveMapBox.class), "ufficio");
		e.await(MenuCanvas.class);
		assertTrue(stores().contains("ufficio_x__"));
		assertFalse(stores().contains(map.getTitle()));

		map = e.openMap("Milano", "Corso Italia");
		e.command("Indietro");
		e.await(SaveConfirmAlert.class);
		// Declining removes both of the new map's stores.
		e.command("No");
		e.await(MenuCanvas.class);
		assertFalse(stores().contains(map.getTitle()));
		assertFalse(stores().contains(map.getTitle() + "_x__"));
	}

	/** Map mode, then presses of the key until the map asks for its neighbour. */
	static int pushToEdge(Emulator e, int keyCode) throws Exception {
		// Gives up after 79 presses; the count returned lets a test check that a single press asks
		// again.
		for (int presses = 1; presses < 80; presses++) {
			e.key(keyCode);
			if (e.current() instanceof AdjacentMapAlert)
				return presses;
		}
		throw new AssertionError("no question at the edge");
	}

	@Test
	public void pushingPastAnEdgeDownloadsTheNeighbour() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		MapMetadata here = (MapMetadata) field(map, "mapData");
		e.key(FIRE);
		pushToEdge(e, DOWN);
		assertEquals("Scaricare mappa adiacente?", ((Alert) e.current()).getString());
		e.command("Annulla");
		assertSame(map, e.await(MapCanvas.class));
		// After Annulla the marker stays at the edge, so one more press is enough.
		assertEquals("the next press asks again", 1, pushToEdge(e, DOWN));
		e.command("Ok");
		e.await(SaveConfirmAlert.class);
		e.command("No");
		// WorldAnimationForm shows while the neighbour downloads, then the new MapCanvas replaces
		// it.
		e.await(WorldAnimationForm.class);
		MapCanvas below = e.await(MapCanvas.class);
		MapMetadata there = (MapMetadata) field(below, "mapData");
		// The neighbour below starts at this map's bottom latitude and shares its left longitude.
		assertEquals(here.brLat, there.tlLat);
		assertEquals(here.tlLon, there.tlLon);
		assertFalse(stores().contains(map.getTitle()));
	}

	@Test
	public void savingBeforeTheNeighbourNamesTheMapThenDownloads() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		e.key(FIRE);
		pushToEdge(e, DOWN);
		e.command("Ok");
		e.await(SaveConfirmAlert.class);
		e.command("Sì");
		e.await(SaveMapBox.class);
		// Annulla in the save box returns to the same map and downloads nothing; the second try
		// names the map prima and then downloads.
		e.command("Annulla");
		assertSame(map, e.await(MapCanvas.class));
		pushToEdge(e, DOWN);
		e.command("Ok");
		e.await(SaveConfirmAlert.class);
		e.command("Sì");
		ok(e.await(SaveMapBox.class), "prima");
		e.await(WorldAnimationForm.class);
		MapCanvas below = e.await(MapCanvas.class);
		assertNotSame(map, below);
		assertTrue(stores().contains("prima_x__"));
		assertFalse(stores().contains(map.getTitle()));
	}

	static int target(Emulator e, String name) throws Exception {
		// The midlet keeps the neighbour's target as strings in these fields.
		return Integer.parseInt((String) field(e.midlet, name));
	}

	@Test
	public void theNeighbourLiesPastTheEdgeThatIsPushed() throws Exception {
		Emulator e = new Emulator();
		MapCanvas map = e.openMap("Milano", "Via Roma");
		MapMetadata here = (MapMetadata) field(map, "mapData");
		// For example, with tlLon 918976 and a lonSpan of 2048, pushing left targets 918976 - 1024
		// = 917952, half a map past the edge, while the latitude stays at the middle.
		int lonSpan = here.brLon - here.tlLon, latSpan = here.tlLat - here.brLat;
		int middleLat = here.tlLat - latSpan / 2, middleLon = here.tlLon + lonSpan / 2;
		e.key(FIRE);
		pushToEdge(e, LEFT);
		assertEquals(here.tlLon - lonSpan / 2, target(e, "longitude"));
		assertEquals(middleLat, target(e, "latitude"));
		e.command("Annulla");
		e.await(MapCanvas.class);
		e.key(RIGHT);
		e.key(LEFT);
		assertTrue("a press the other way clears the edge", e.current() instanceof MapCanvas);
		pushToEdge(e, RIGHT);
		assertEquals(here.brLon + lonSpan / 2, target(e, "longitude"));
		e.command("Annulla");
		e.await(MapCanvas.class);
		// UP gives the middle longitude and a latitude half a span above tlLat.
		pushToEdge(e, UP);
		assertEquals("the right edge touched before does not count", middleLon, target(e, "longitude"));
		assertEquals(here.tlLat + latSpan / 2, target(e, "latitude"));
		e.command("Annulla");
		e.await(MapCanvas.class);
		e.key(RIGHT_SOFT);
		e.key(UP);
		assertTrue("in the overview the edge of map mode no longer counts", e.current() instanceof MapCanvas);
	}

	@Test
	public void archivioOpensAndDeletesSavedMaps() throws Exception {
		// Choosing a category writes the __categories store, the only store left once the saved
		// map is deleted.
		Emulator e = new Emulator();
		e.chooseCategories(0);
		e.openMap("Milano", "Via Roma");
		e.command("Salva");
		ok(e.await(SaveMapBox.class), "casa");
		e.await(MapCanvas.class);
		e.command("Indietro");
		e.await(MenuCanvas.class);
		// Entry 2 of the menu opens the archive, which lists the saved map by its name.
		e.midlet.navigate(2);
		ArchiveList archive = e.await(ArchiveList.class);
		assertEquals(1, archive.size());
		assertEquals("casa", archive.getString(0));
		e.command("Apri");
		MapCanvas map = e.await(MapCanvas.class);
		assertEquals("casa", map.getTitle());
		assertEquals(Boolean.FALSE, field(map, "canSave"));
		e.command("Indietro");
		e.await(MenuCanvas.class);
		e.midlet.navigate(2);
		archive = e.await(ArchiveList.class);
		// Elimina removes the entry and both of the map's stores.
		e.command("Elimina");
		assertEquals(0, archive.size());
		assertEquals(Arrays.asList("__categories"), stores());
	}
}
