/*
 * Plain holder for an account's name, password, contacts, address and verification flag, which can
 * be null.
 */
package com.synero.report2gov.api.contracts;

public class Account {
	public String firstName;
	public String lastName;
	public String password;
	public String email;
	public String phone;
	public String altPhone;
	public Boolean verified;
	public String addr1;
	public String addr2;
	public String city;
	public String state;
	public String zip;
}
