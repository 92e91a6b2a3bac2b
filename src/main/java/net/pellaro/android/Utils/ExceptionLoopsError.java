/*
 * Always flagged as a server error; the two-argument constructor also records confirmedSync, which
 * is otherwise false.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsError extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public boolean confirmedSync = false;
	public ExceptionLoopsError (String message) {
		super (message, true);
	}
	public ExceptionLoopsError (String message, boolean confirmedSync) {
		super (message, true);
		this.confirmedSync = confirmedSync;
	}
}
