package com.mp.zaipang.account;

import com.mp.zaipang.TestSupport;

import stubserver.StubServer;

/** Test-side records of the account tests: phones that no user has yet, for registering. */
public class AccountUsers {

	private static int phones = 0;

	/** A phone (135…) that no user has. */
	public static String freePhone() {
		TestSupport.startServer();
		String phone;
		do {
			phone = String.format("135%08d", ++phones);
		} while (StubServer.state().find("users", "phone", phone) != null);
		return phone;
	}
}
