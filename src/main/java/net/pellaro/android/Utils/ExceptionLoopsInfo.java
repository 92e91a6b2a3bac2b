/*
 * Never flagged as a server error; CacheFile.checkDir throws it.
 */
package net.pellaro.android.Utils;

public class ExceptionLoopsInfo extends ExceptionLoops {
	private static final long serialVersionUID = 1L;
	public ExceptionLoopsInfo (String message) {
		super (message, false);
	}
}
