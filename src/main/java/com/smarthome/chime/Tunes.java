/*
 * List of tunes that serializes as inline tune entries in XML, with thin wrappers for adding,
 * removing and indexing.
 */
package com.smarthome.chime;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class Tunes{
	@ElementList(entry="tune", inline = true, required =false ) 
	public List<Tune> tunes = new ArrayList<Tune>(200);

	
	public int getSize(){
		int ret = 0;
		// A null list, which the public field allows, counts as empty.
		if (tunes != null)
			ret = tunes.size();
		return ret;
	}
	
	public void add( Tune tune){
		tunes.add(tune);
	}

	public void add(int pos, Tune tune){
		tunes.add(pos,tune);
	}
	
	public void remove(Tune tune){
		tunes.remove(tune);
	}

	public void remove(int index){
	    tunes.remove(index);
	}
	
	public Tune get( int index){
		return tunes.get(index);
	}

	public void set(int index, Tune tune){
		tunes.set(index, tune);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show here.
	 */
	public List<Tune> getList(){
		return tunes;
	}

}
