/*
 * Another subtype carrying only a message, always flagged as a server error.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsErrorSyncCollab extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsErrorSyncCollab (String message) {
		super (message, true);
	}
}
