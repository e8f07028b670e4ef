/*
 * Holds a token and a check string, fixed at construction since the class has no setters.
 */
package com.bellalio.utils;

public class CheckSum {
	
	private String token;
	private String check;
	
	public CheckSum(String token, String check) {
		this.token = token;
		this.check = check;
	}

	public String getToken() {
		return token;
	}

	public String getCheck() {
		return check;
	}
}
