/*
 * Checks MapMetadata against hand-written SOAP fragments. It covers the constructor's parse of map
 * corners, offsets and place groups, and the mapError and layerError flags it leaves set when a
 * part is missing or broken. It also covers a save to a record store followed by load. MAP gives
 * fixed corners and offsets, place builds one P_info whose fields all derive from its name and
 * latitude, and LAYERS holds three groups, one of them without places.
 */
package com.renvomex.mmaps;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapMetadataTest {

	static final String MAP = "<map><nome xsi:type='xsd:string'>m1.bin</nome><tl_lat_b xsi:type='xsd:int'>2000</tl_lat_b>"
			+ "<tl_lon_b xsi:type='xsd:int'>100</tl_lon_b><br_lat_b xsi:type='xsd:int'>1000</br_lat_b>"
			+ "<br_lon_b xsi:type='xsd:int'>1100</br_lon_b><offset xsi:type='xsd:int'>10</offset>"
			+ "<offsetShape xsi:type='xsd:int'>30</offsetShape></map>";

	static String place(String name, int lat, int lon) {
		// The phone is "02" followed by the latitude, so place("Due", 1600, 700) gives 021600, as
		// checked below.
		return "<ns101:P_info><nome>" + name + "</nome><address>Via " + name + " 1</address><tel>02" + lat
				+ "</tel><desc>tipo " + name + "</desc><lat>" + lat + "</lat><lon>" + lon + "</lon></ns101:P_info>";
	}

	/**
	 * Groups of category 7315 with two places, 7314 with none and 9120 with one; the parse keeps
	 * only the first and the last.
	 */
	static final String LAYERS = "<layer_poi soapenc:arrayType='ns101:Layer_poiType[3]'>"
			+ "<ns101:Layer_poiType><cat>7315</cat><pois soapenc:arrayType='ns101:P_info[2]'>" + place("Uno", 1500, 600)
			+ place("Due", 1600, 700) + "</pois></ns101:Layer_poiType>"
			+ "<ns101:Layer_poiType><cat>7314</cat></ns101:Layer_poiType>"
			+ "<ns101:Layer_poiType><cat>9120</cat><pois soapenc:arrayType='ns101:P_info[1]'>" + place("Tre", 1700, 800)
			+ "</pois></ns101:Layer_poiType></layer_poi>";

	@Test
	public void parsesTheMapAndItsPlaces() {
		MapMetadata md = new MapMetadata(("<env:Body>" + MAP + LAYERS + "</env:Body>").getBytes());
		assertFalse(md.mapError);
		assertFalse(md.layerError);
		assertEquals("m1.bin", md.name);
		assertEquals(2000, md.tlLat);
		assertEquals(100, md.tlLon);
		assertEquals(1000, md.brLat);
		assertEquals(1100, md.brLon);
		assertEquals(10, md.offset);
		assertEquals(30, md.offsetShape);
		assertEquals("a group without places is left out", 2, md.layers.size());
		PoiGroup first = (PoiGroup) md.layers.elementAt(0);
		assertEquals(7315, first.categoryId);
		Poi due = (Poi) first.pois.elementAt(1);
		assertEquals("Due", due.label);
		assertEquals("Via Due 1", due.address);
		assertEquals("tipo Due", due.category);
		assertEquals("021600", due.phone);
		assertEquals(1600, due.lat);
		assertEquals(700, due.lon);
		// The 9120 place still carries the desc "tipo Tre" in the XML, so its empty category comes
		// from the parse.
		assertEquals("cinema places carry no description", "",
				((Poi) ((PoiGroup) md.layers.elementAt(1)).pois.elementAt(0)).category);
	}

	@Test
	public void flagsStayTrueForWhatIsMissingOrBroken() {
		MapMetadata none = new MapMetadata("<env:Body></env:Body>".getBytes());
		assertTrue(none.mapError);
		assertTrue(none.layerError);
		// The greedy pattern runs from "<offset " to the single "</offset>"; the offsetShape
		// closing tag doesn't match it, so only the offset element is removed.
		MapMetadata noOffset = new MapMetadata(MAP.replaceAll("<offset .*</offset>", "").getBytes());
		assertTrue(noOffset.mapError);
		// Leaves br_lon_b in place but empty, which must still count as broken.
		MapMetadata emptyCorner = new MapMetadata(MAP.replace(">1100<", "><").getBytes());
		assertTrue(emptyCorner.mapError);
		MapMetadata noLayers = new MapMetadata((MAP + "<layer_poi></layer_poi>").getBytes());
		assertFalse(noLayers.mapError);
		assertTrue(noLayers.layerError);
	}

	@Test
	public void saveAndLoadKeepCornersAndPlaces() throws Exception {
		// Started only so that RecordStore works, on the emulator's in-memory store.
		new Emulator();
		MapMetadata md = new MapMetadata((MAP + LAYERS).getBytes());
		RecordStore store = RecordStore.openRecordStore("meta", true);
		md.save(store);
		MapMetadata back = MapMetadata.load(store);
		assertEquals(md.tlLat + "|" + md.tlLon + "|" + md.brLat + "|" + md.brLon,
				back.tlLat + "|" + back.tlLon + "|" + back.brLat + "|" + back.brLon);
		assertEquals(2, back.layers.size());
		PoiGroup group = (PoiGroup) back.layers.elementAt(0);
		assertEquals(((PoiGroup) md.layers.elementAt(0)).serialize(), group.serialize());

		RecordStore empty = RecordStore.openRecordStore("meta2", true);
		// Without layer_poi the metadata loads back with layers null, while its corners still come
		// through.
		new MapMetadata(MAP.getBytes()).save(empty);
		MapMetadata noPlaces = MapMetadata.load(empty);
		assertNull(noPlaces.layers);
		assertEquals(1100, noPlaces.brLon);
	}
}
