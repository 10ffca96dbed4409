/*
 * Plain holder of two account phone numbers, five boolean flags and two int bit fields.
 */
package com.synero.report2gov.api.contracts;

public class Preferences {
	public String acccountPhone;
	public String acccountAltPhone;
	public boolean phone;
	public boolean sms;
	public boolean email;
	public boolean mail;
	public boolean push;
	public int smsbits;
	public int phonebits;
}
