package com.alvelin.obj;

/** The Class Ration. */
public class Ration implements Comparable<Ration>{
	
	/** The nid. */
	public String nid;
	
	/** The type. */
	public int type;
	
	/** The name. */
	public String name;
	
	/** The weight. */
	public double weight;
	
	/** The key.*/
	public String key;
	
	/** The second key.*/
	public String key2;
	
	/** The priority.*/
	public int priority;
	
	public int bf;
	
	public boolean testmodel;
	
	public String countryCode = "";
	
	/**
	 * Instantiates a new ration.
	 */
	public Ration(){
		// Strings start empty rather than null and numbers start at zero.
		nid 	= "";
		type	= 0;
		name	= "";
		weight	= 0;
		key		= "";
		key2	= "";
		priority= 0;
		bf = 0;
		testmodel=false;
	}

	/**
	 * Orders by priority alone, ascending, so sorting puts lower values first; equal priorities
	 * compare as 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(Ration another) {
		int anotherValue = another.priority;
		int myValue = priority;
        if(myValue < anotherValue) {
        	return -1;//asc
        } else if(myValue > anotherValue) {
        	return 1;
        } else {
        	return 0;
        }
	}

}
