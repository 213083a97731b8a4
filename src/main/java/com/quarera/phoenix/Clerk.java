/*
 * A serializable clerk record holding a name, a code, location and destination numbers, and a
 * security level. The level picks a ClerkSecurity from the shared Program list.
 */
package com.quarera.phoenix;

import java.io.Serializable;

public class Clerk implements Serializable {
	private static final long serialVersionUID = 2950891759827315932L;

	private String mName;
	private String mCode;
	private int mSecurity;
	private int mLocation;
	private int mDestination;

	public Clerk(String name, String code, int security, int location, int destination) {
		mName = name;
		mCode = code;
		mLocation = location;
		mDestination = destination;
		// A positive level is stored one lower, so level 3 becomes index 2. Zero and negative
		// values are kept as given.
		mSecurity = ((security > 0) ? (security - 1) : security);
	}

	public String getName() {
		return mName;
	}

	public String getCode() {
		return mCode;
	}

	public int getLocation() {
		return mLocation;
	}

	public int getDestination() {
		return mDestination;
	}

	public ClerkSecurity getSecurity() {
	    final Program pm = Program.getInstance();
		ClerkSecurity cs = pm.getClerkSecurityList().get(mSecurity);
		// When the lookup yields null, a ClerkSecurity with no name and every permission false is
		// returned instead.
		if (cs == null) {
			cs = new ClerkSecurity(null);
		}
		return cs;
	}
}
