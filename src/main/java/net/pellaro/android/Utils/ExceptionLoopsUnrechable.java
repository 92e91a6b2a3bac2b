/*
 * Never flagged as a server error; one constructor reads its message from the context's
 * error_server_unreacheable string resource, the other takes custom text.
 */
package net.pellaro.android.Utils;

import android.content.Context;

import net.pellaro.android.R;

public class ExceptionLoopsUnrechable extends ExceptionLoops {

	private static final long serialVersionUID = 1L;
	
	public ExceptionLoopsUnrechable (Context context) {
		super (context.getResources ().getString (R.string.error_server_unreacheable), false);
	}
	
	public ExceptionLoopsUnrechable (String customString) {
		super (customString, false);
	}
}
