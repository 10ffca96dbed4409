package com.synero.report2gov.utils;

import org.joda.time.DateTime;

/**
 * UiUtils
 * Formatting helpers for values shown in the UI.
 */
public class UiUtils {
	
	/**
	 * formatDateTime
	 * 		converts a time stamp into a readable date
	 * @param dateTime
	 */
	public static String formatDateTime(long dateTime) {
		// The pattern gives month/day/year with a 12-hour clock and an AM/PM marker. The millis
		// are read in the default time zone.
		final String mFormat = "MM/dd/yyyy h:mm a";
		DateTime dStamp = new DateTime(dateTime);
		return dStamp.toString(mFormat);		
	}
	
	/**
	 * formatAddress
	 * 		Joins the address parts into a single line.
	 * @param state
	 * @param city
	 * @param street
	 * @param streetNum
	 * @return
	 */
	public static String formatAddress(String state, String city, String street, String streetNum) {
		StringBuilder mBuilder = new StringBuilder();
		// The order is number, street, city, state, separated by ", ". Parts are appended as
		// given, with no check for empty ones.
		mBuilder.append(streetNum).append(", ");
		mBuilder.append(street).append(", ");
		mBuilder.append(city).append(", ");
		mBuilder.append(state);
		return mBuilder.toString();		
	}
	
	public static String formatAddress(String state, String city) {
		StringBuilder mBuilder = new StringBuilder();
		mBuilder.append(city).append(", ");
		mBuilder.append(state);
		return mBuilder.toString();		
	}
	
}
