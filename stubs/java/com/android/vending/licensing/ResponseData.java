package com.android.vending.licensing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public class ResponseData {
	public String response;
	public String signature;
}
