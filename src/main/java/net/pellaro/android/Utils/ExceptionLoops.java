/*
 * Base checked error type; serverError holds the flag each subclass constructor passes in.
 */
package net.pellaro.android.Utils;

public class ExceptionLoops extends Exception{
	private static final long serialVersionUID = 1L;
	public boolean serverError = false;
	
	public ExceptionLoops (String message, boolean server) {
		super (message);
		this.serverError = server;
	}
}
