/*
 * Subtype carrying only its message, never flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsPublication extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsPublication (String message) {
		super (message, false);
	}
}
