package com.renvomex.mmaps;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Oggetto di comodo per il parsing di maps.metadata e per la (de-)serializzazione nell'RMS.
 */
class MapMetadata {
	public boolean mapError, layerError;
	public int tlLat, tlLon, brLat, brLon;
	String name; //nome della mappa...
	public Vector layers;
	public int offset, offsetShape;
	
	/**
	 * Parsing minimale dei blocchi <map></map> e <layer_poi></layer_poi> del file maps.metadata.<br>
	 * <code>mapError</code> e <code>layerError</code> partono da true e diventano false quando il relativo blocco
	 * viene letto correttamente.
	 * @param md buffer con contenuto del file maps.metadata
	 */
	public MapMetadata(byte[] md) {
		try {
			mapError = true;
			layerError = true;
			String smd = new String(md);
			int mapstart = smd.indexOf("<map", 0);
			int mapend = smd.indexOf("</map", mapstart);
			if (mapstart<smd.length() && mapstart>-1 && mapend<smd.length() && mapend>-1) {
				// The +1 keeps the '<' of the closing tag inside the substring, so the last
				// field's search for '<' still finds its end.
				mapError = parseMap(smd.substring(mapstart, mapend+1));
				// The POI block is only looked for once a map block has been found, so without one
				// layerError stays true.
				int lpoistart = smd.indexOf("<layer_poi", 0);
				int lpoiend = smd.indexOf("</layer_poi", lpoistart);
				if (lpoistart<smd.length() && lpoistart>-1 && lpoiend<smd.length() && lpoiend>-1) {
					// Both parse methods return false on success and true on failure, which sets
					// the flags as the javadoc describes. An exception leaves the flag it was
					// computing at true.
					layerError = parseLayers(smd.substring(lpoistart, lpoiend+1));
				}
			}
		} catch (Exception e) {
			// errori di parsing ignorati
		}
	}

	public MapMetadata() {
	}

	public boolean parseLayers(String s) {
		int layerstart = 0, layerend = 0;
		String buf;
		layerstart = s.indexOf("Layer_poiType[", layerstart);
		if (!(layerstart<s.length() && layerstart>-1)) return true;
		layerend = layerstart+"Layer_poiType[".length();
		layerstart = s.indexOf("]", layerend);
		// The count sits between the brackets, so "Layer_poiType[3]" gives 3 groups.
		int npois = Integer.parseInt(s.substring(layerend, layerstart));
		layers = new Vector(npois);
		layerend = layerstart;
		for (int i=0; i<npois; i++) {
			layerstart = s.indexOf("<ns101:Layer_poiType", layerend);
			layerend = s.indexOf("</ns101:Layer_poiType", layerstart);
			buf = s.substring(layerstart, layerend);
			int tempstart = buf.indexOf("<cat"), tempend;
			tempstart = buf.indexOf(">", tempstart)+1;
			tempend = buf.indexOf("<", tempstart);
			PoiGroup grp = new PoiGroup(Integer.parseInt(buf.substring(tempstart, tempend)));
			tempstart = buf.indexOf("ns101:P_info[");
			// A layer with no P_info block is not added, so layers can end up with fewer than
			// npois groups.
			if (!(tempstart<buf.length() && tempstart>-1)) continue; //se non trova POI in quel layer, passa oltre
			tempend = tempstart+"ns101:P_info[".length();
			tempstart = buf.indexOf("]", tempend);
			int qnterm = Integer.parseInt(buf.substring(tempend, tempstart));
			grp.pois = new Vector(qnterm);
			int pinfo = tempstart;
			for (int j=0; j<qnterm; j++) {
				// ogni campo viene cercato a partire dall'inizio del blocco P_info
				pinfo = buf.indexOf("<ns101:P_info", pinfo)+"<ns101:P_info".length();
				Poi pt = new Poi();
				tempstart = buf.indexOf("<address", pinfo);
				tempstart = buf.indexOf(">", tempstart)+1;
				tempend = buf.indexOf("<", tempstart);
				pt.address = buf.substring(tempstart, tempend);

				tempstart = buf.indexOf("<nome", pinfo);
				tempstart = buf.indexOf(">", tempstart)+1;
				tempend = buf.indexOf("<", tempstart);
				pt.label = buf.substring(tempstart, tempend);
				
				tempstart = buf.indexOf("<tel", pinfo);
				tempstart = buf.indexOf(">", tempstart)+1;
				tempend = buf.indexOf("<", tempstart);
				pt.phone = buf.substring(tempstart, tempend);

				// For categoryId 9120, <desc> is not read and the category is left empty.
				if (grp.categoryId!=9120) {
					tempstart = buf.indexOf("<desc", pinfo);
					tempstart = buf.indexOf(">", tempstart)+1;
					tempend = buf.indexOf("<", tempstart);
					pt.category = buf.substring(tempstart, tempend);
				}
				else pt.category = "";

				tempstart = buf.indexOf("<lat", pinfo);
				tempstart = buf.indexOf(">", tempstart)+1;
				tempend = buf.indexOf("<", tempstart);
				pt.lat = Integer.parseInt(buf.substring(tempstart, tempend));

				tempstart = buf.indexOf("<lon", pinfo);
				tempstart = buf.indexOf(">", tempstart)+1;
				tempend = buf.indexOf("<", tempstart);
				pt.lon = Integer.parseInt(buf.substring(tempstart, tempend));
				grp.pois.addElement(pt);
			}
			layers.addElement(grp);
		}
		return false;
	}

	public boolean parseMap(String s) {
		String tbuf;
		int mapstart;
		int tempstart;
		mapstart = 0;
		// Cerco <nome> e i 6 elementi essenziali per garantire la consistenza della mappa
		// Essendo <nome> il primo tag che cerco, mi fermo se c'è stato qualche problema
		int temp = s.indexOf("<nome", mapstart);
		// Returning true here means failure. Each later check also returns true, leaving fields
		// that come after a missing tag at their defaults.
		if (!(temp<s.length() && temp>-1)) return true;
		temp = s.indexOf(">", temp)+1;
		name = s.substring(temp, s.indexOf("<", temp));
		tempstart = s.indexOf("<tl_lat_b", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		// An empty value is reported as a failure instead of reaching parseInt.
		if (tbuf.length()==0) return true;
		tlLat = Integer.parseInt(tbuf);

		tempstart = s.indexOf("<br_lat_b", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		if (tbuf.length()==0) return true;
		brLat = Integer.parseInt(tbuf);

		tempstart = s.indexOf("<br_lon_b", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		if (tbuf.length()==0) return true;
		brLon = Integer.parseInt(tbuf);

		tempstart = s.indexOf("<tl_lon_b", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		if (tbuf.length()==0) return true;
		tlLon = Integer.parseInt(tbuf);

		// Prima verifico l'esistenza del tag offsetShape...
		tempstart = s.indexOf("<offsetShape ", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		if (tbuf.length()==0) return true;
		offsetShape = Integer.parseInt(tbuf);

		// Prima verifico l'esistenza del tag offset...
		tempstart = s.indexOf("<offset ", mapstart);
		if (!(tempstart<s.length() && tempstart>-1)) return true;
		tempstart = s.indexOf(">", tempstart)+1;
		tbuf = s.substring(tempstart, s.indexOf("<", tempstart));
		if (tbuf.length()==0) return true;
		offset = Integer.parseInt(tbuf);

		return false;
	}

	/**
	 * Serializza su RMS le informazioni sulla mappa e gli eventuali gruppi di POI.
	 * @param metaRms record store su cui fare dump dei metadati
	 * @throws RecordStoreNotOpenException
	 * @throws RecordStoreException
	 * @throws RecordStoreFullException
	 */
	public void save(RecordStore metaRms) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		// Record layout is tlLat|tlLon|brLat|brLon|groupCount| followed by each group. The fields
		// name, offset and offsetShape are not written, so a loaded object keeps their defaults.
		String metastr = "";
		metastr += tlLat+"|";
		metastr += tlLon+"|";
		metastr += brLat+"|";
		metastr += brLon+"|";
		if (layers!=null) {
			metastr += layers.size()+"|";
			for (int i=0; i<layers.size(); i++) {
				PoiGroup pg = (PoiGroup)layers.elementAt(i);
				metastr += pg.serialize();
			}
		} else metastr += "0"+"|";
		metaRms.addRecord(metastr.getBytes(), 0, metastr.getBytes().length);
	}

	/**
	 * Ricostruisce dalla record-store i dettagli sulla mappa.
	 * @param metaRms record store contenente i metadati della mappa
	 * @return l'oggetto MapMetadata letto dal primo record
	 * @throws RecordStoreNotOpenException
	 * @throws RecordStoreException
	 * @throws RecordStoreFullException
	 */
	public static MapMetadata load(RecordStore metaRms) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		// Only record 1 is read, while save adds a new record on every call, so save must run on
		// an empty store for its data to come back here.
		String data = new String(metaRms.getRecord(1));
		MapMetadata meta = new MapMetadata();
		int separators = -1;
		int next;

		// The fromIndex of -1 is treated as 0, so the first field is read from the start of the
		// string.
		next = data.indexOf("|", separators);
		meta.tlLat = Integer.parseInt(data.substring(separators+1, next));
		separators = next;

		next = data.indexOf("|", separators+1);
		meta.tlLon = Integer.parseInt(data.substring(separators+1, next));
		separators = next;

		next = data.indexOf("|", separators+1);
		meta.brLat = Integer.parseInt(data.substring(separators+1, next));
		separators = next;

		next = data.indexOf("|", separators+1);
		meta.brLon = Integer.parseInt(data.substring(separators+1, next));
		separators = next;

		next = data.indexOf("|", separators+1);
		int ngroups = Integer.parseInt(data.substring(separators+1, next));
		separators = next;

		// A count of 0 leaves layers null, matching what save writes when layers is null. For
		// example, "10|20|30|40|0|" gives just the four corners.
		if (ngroups==0) return meta;
		meta.layers = new Vector(ngroups);

		for (int j=0; j<ngroups; j++) {
			PoiGroup pg = new PoiGroup();

			// The per-group layout must match what PoiGroup.serialize writes: categoryId|count|
			// followed by lat|lon|label|category|address|phone| for each POI.
			next = data.indexOf("|", separators+1);
			pg.categoryId = Integer.parseInt(data.substring(separators+1, next));
			separators = next;

			next = data.indexOf("|", separators+1);
			int nelems = Integer.parseInt(data.substring(separators+1, next));
			separators = next;

			pg.pois = new Vector(nelems);
			for (int i=0; i<nelems; i++) {
				Poi pt = new Poi();
				next = data.indexOf("|", separators+1);
				pt.lat = Integer.parseInt(data.substring(separators+1, next));
				separators = next;

				next = data.indexOf("|", separators+1);
				pt.lon = Integer.parseInt(data.substring(separators+1, next));
				separators = next;

				next = data.indexOf("|", separators+1);
				pt.label = data.substring(separators+1, next);
				separators = next;

				next = data.indexOf("|", separators+1);
				pt.category =  data.substring(separators+1, next);
				separators = next;

				next = data.indexOf("|", separators+1);
				pt.address =  data.substring(separators+1, next);
				separators = next;

				next = data.indexOf("|", separators+1);
				pt.phone =  data.substring(separators+1, next);
				separators = next;

				pg.pois.addElement(pt);
			}
			meta.layers.addElement(pg);
		}
		return meta;
	}
}
