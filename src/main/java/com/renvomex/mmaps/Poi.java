package com.renvomex.mmaps;

class Poi {

	public int col;
	public int row;

	public String label;
	public String category;
	public String address;
	
	public String iconName;
    
    public int minZoom = -1;
    public int maxZoom = -1;
    public int priority = -1;
    public int rank = -1;
   
	public Poi() {
	    
	}

	/**
	 * Writes col|row|label|category|address|iconName| with an empty field for each null. Values
	 * must not contain '|'. The zoom, priority and rank fields are not written.
	 */
	public String serialize(){
		
		String re = new String("");
		re = re + Integer.toString(col) + "|" + Integer.toString(row) + "|";
		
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
		
		if(iconName!=null){
			re = re + iconName + "|";	
		}
		else{
			re = re + "|";
		}
		
		return re;
	}
	
}
