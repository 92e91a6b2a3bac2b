package net.pellaro.android.Utils;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.App;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.cookie.Cookie;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Request {
	public static Cookie cookie;

	public Request(Context context, App app) {}
	public Request(Context context, App app, boolean secure) {}

	public static void clearCookie() { cookie = null; }
	public void addParameters(HashMap<String, String> params) {}
	public void addLocale() {}
	public void addBinary(String field, File file, String mime, FileBodyWithProgress.IFileUploadProgressEventListener listener) throws IOException {}
	public void setWaitMoreTime() {}
	public void run() throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {}
	public void login() throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {}
	public void register(boolean later) throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {}
	public XmlPullParser getContentAsXml() throws XmlPullParserException, IOException { return null; }
	public String getContentAsString() throws XmlPullParserException, IOException { return null; }
	public File getContentAsFile(File file) throws IOException, ExceptionLoops { return file; }
}
