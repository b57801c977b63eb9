/*
 * Plain holder for account details filled by LoginHelper lookups.
 */
package com.fenvavel.sync;

public class LoginCredentials {

	public String email;
	public String password;
	public String accountId;
	public String typesGroup;
	public int minimumAppVersion;
	public int accountType;
}
