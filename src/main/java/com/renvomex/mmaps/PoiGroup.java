package com.renvomex.mmaps;

import java.util.Vector;

class PoiGroup {

	public int categoryId;
	public Vector pois;
	
	public PoiGroup(int num) {
		this.categoryId = num;
	}

	/**
	 * Format is categoryId|count| followed by each Poi's fields. pois must be non-null.
	 */
	public String serialize(){
		String re = "";
		
		re = re + categoryId + "|" + pois.size() + "|";
		
		for(int p =0; p<pois.size();p++){
			Poi poi = (Poi) pois.elementAt(p);
			re = re + poi.serialize();
		}
		
		return re;
	}
	
	public PoiGroup(){};
}
