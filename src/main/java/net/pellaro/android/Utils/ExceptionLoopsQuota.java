/*
 * Subtype carrying only a message, never flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsQuota extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsQuota (String message) {
		super (message, false);
	}
}
