/*
 * Callback told the index of a tune whose start or end changed.
 */
package com.smarthome.chime;

public interface TuneChangeListener {
	public 
	void onTuneStartChange(int index);

	public 
	void onTuneEndChange(int index);
	

}
