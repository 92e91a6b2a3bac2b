/*
 * Subtype carrying only a message, never flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsVersion extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsVersion (String message) {
		super (message, false);
	}
}
