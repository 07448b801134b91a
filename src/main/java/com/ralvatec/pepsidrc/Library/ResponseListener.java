/*
 * Base callback with empty Response overloads; callers override only the overload their caller
 * invokes.
 */
package com.ralvatec.pepsidrc.Library;

import android.location.Location;

public class ResponseListener {
	
	public ResponseListener () {}

	public void Response () { }

	public void Response (boolean check) { }


    public void Response (String data) { }

    public void Response (Location data) { }

}
