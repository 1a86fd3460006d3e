package com.renvomex.mmaps;

import java.util.Vector;

class PoiGroup {

	public int zoneId;
	public Vector pois;
	
	public PoiGroup(int num) {
		this.zoneId = num;
	}

	/**
	 * Format is zoneId|count| followed by each Poi's fields. pois must be non-null.
	 */
	public String serialize(){
		String re = new String("");
		
		re = re + zoneId + "|" + pois.size() + "|";
		
		for(int p =0; p<pois.size();p++){
			Poi poi = (Poi) pois.elementAt(p);
			re = re + poi.serialize();
		}
		
		return re;
	}
	
	public PoiGroup(){};
}
