/*
 * Subtype carrying only a message, always flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsErrorSync extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsErrorSync (String message) {
		super (message, true);
	}
}
