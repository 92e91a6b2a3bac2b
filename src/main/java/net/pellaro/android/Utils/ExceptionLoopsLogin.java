/*
 * Subtype carrying only a message, never flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsLogin extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsLogin (String message) {
		super (message, false);
	}
}
