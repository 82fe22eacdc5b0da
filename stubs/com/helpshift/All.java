// Stand-in for the Helpshift SDK's All provider: a single instance handed to Core.init.
package com.helpshift;

public class All {
	private static final All INSTANCE = new All();

	public static All getInstance() {
		return INSTANCE;
	}
}
