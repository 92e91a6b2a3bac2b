/*
 * A plain holder pairing a numeric type code, such as the MSG_ constants, with a text body.
 */
package net.pellaro.android.Utils;

public class Message{
	
	public static final int MSG_GENERIC = 210;
	public static final int MSG_VERSION = 211;
	public static final int MSG_IM = 212;

	public int type;
	public String body;
	
	public Message(int type, String body){
		this.type = type;
		this.body = body;
	}
}
