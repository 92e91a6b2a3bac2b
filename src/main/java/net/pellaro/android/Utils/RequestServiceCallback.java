/*
 * Abstract callback for one request: subclasses must write the request XML in prepare, turn a
 * Request into a result in execute and handle the finished Task in post, while editParameters and
 * addExtras do nothing by default.
 */
package net.pellaro.android.Utils;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class RequestServiceCallback {

	public void editParameters(HashMap<String, String> parameters) {	}
	
	public abstract Object execute(Request request) throws XmlPullParserException, IOException, ExceptionLoopsUnrechable, ExceptionLoops;
	
	/**
	 * By default this prints the stack trace, then reports the error on the given activity through
	 * Util.showError.
	 */
	public void onError(Activity act, Exception e) {
		e.printStackTrace();
		Util.showError(act, e);
	}
	
	public abstract void post(Task<Object> sender);	
	
	public void addExtras(Request request, Task<Object> sender) {		 
	}
	
	public abstract void prepare(XmlSerializer out)
            throws IllegalArgumentException, IllegalStateException, IOException;
}
