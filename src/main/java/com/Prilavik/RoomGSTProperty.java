/*
 * Stores a fixed version string and returns it through one getter.
 */
package com.Prilavik;

public class RoomGSTProperty {

	private String roomGSTVersion = "1.0.5";

	
	/****************************getFUNCTION****************************/
	
	public String getRoomGSTVersion()
	{
		return roomGSTVersion;
	}
	
}
