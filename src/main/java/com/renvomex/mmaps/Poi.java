package com.renvomex.mmaps;

class Poi {

	public int lat;
	public int lon;

	public String label;
	public String category;
	public String address;
	
	public String phone;
    
    public int hitLeft = -1;
    public int hitTop = -1;
    public int hitRight = -1;
    public int hitBottom = -1;
   
	public Poi() {
	    
	}

	/**
	 * Writes lat|lon|label|category|address|phone| with an empty field for each null. Values
	 * must not contain '|'. The hit box fields are not written.
	 */
	public String serialize(){
		
		String re = "";
		re = re + Integer.toString(lat) + "|" + Integer.toString(lon) + "|";
		
		if(label!=null){
			re = re + label + "|";	
		}
		else{
			re = re + "|";
		}
     
		if(category!=null){
			re = re + category + "|";	
		}
		else{
			re = re + "|";
		}
		
		if(address!=null){
			re = re + address + "|";	
		}
		else{
			re = re + "|";
		}
		
		if(phone!=null){
			re = re + phone + "|";	
		}
		else{
			re = re + "|";
		}
		
		return re;
	}
	
}
