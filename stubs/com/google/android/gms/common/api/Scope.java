// Stand-in for Play services' Scope: names an OAuth scope; see README.
package com.google.android.gms.common.api;

public final class Scope {
	/**
	 * The uri is dropped; Play's Scope keeps it.
	 */
	public Scope(String uri) { }
}
