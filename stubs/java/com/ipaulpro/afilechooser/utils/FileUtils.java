package com.ipaulpro.afilechooser.utils;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileUtils {
	public static String getExtension(String uri) { return null; }
	public static String getPath(Context context, Uri uri) { return null; }
	public static boolean isLocal(String url) { return false; }
	public static Intent createGetContentIntent() { return null; }
	public static String getMimeType(Context context, File file) { return null; }
	public static boolean isMimeTypeCompatible(String a, String b) { return false; }
}
