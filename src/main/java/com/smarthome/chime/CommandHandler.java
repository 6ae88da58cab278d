/*
 * Receives each output line of a Command, with sync false only for lines starting with "*".
 */
package com.smarthome.chime;

public interface CommandHandler {
	public 
	void handle(boolean sync, String buf);
}
