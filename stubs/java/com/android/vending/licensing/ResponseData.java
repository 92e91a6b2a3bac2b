// Stand-in for the licensing library's raw licence answer, as the app reads it: the signed answer
// and its signature, both empty for a refusal.
package com.android.vending.licensing;

public class ResponseData {
	public String response;
	public String signature;
}
