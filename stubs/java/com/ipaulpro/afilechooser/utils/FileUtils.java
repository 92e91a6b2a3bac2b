// Small working replacement for aFileChooser's file helpers (com.ipaulpro.afilechooser.utils),
// which no registry serves: only the members the app calls, written from those calls.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

	/** @return the extension with its dot, or "" when the name has none */
	public static String getExtension(String uri) {
		int dot = uri.lastIndexOf(".");
		return dot >= 0 && dot > uri.lastIndexOf("/") ? uri.substring(dot) : "";
	}

	/**
	 * @return the file path of a file Uri, or of a content Uri whose provider gives one; else null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/** @return whether the path is on the device, not a web address */
	public static boolean isLocal(String url) {
		return url != null && !url.startsWith("http://") && !url.startsWith("https://");
	}

	/** An intent to pick any openable file. */
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/** @return the MIME type that the file's extension stands for, "application/octet-stream" if unknown */
	public static String getMimeType(Context context, File file) {
		String extension = getExtension(file.getName()).replace(".", "").toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type == null ? "application/octet-stream" : type;
	}

	/** @return whether the MIME type matches the pattern, whose subtype may be "*" */
	public static boolean isMimeTypeCompatible(String mimeType, String pattern) {
		if (mimeType == null)
			return false;
		if (pattern.endsWith("/*"))
			return mimeType.startsWith(pattern.substring(0, pattern.length() - 1));
		return mimeType.equals(pattern);
	}
}
