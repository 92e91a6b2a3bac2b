package net.pellaro.android.Views.Main;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;
import android.app.Dialog;

public class MainAdDialog extends Dialog {
	public MainAdDialog(Activity act, String app, String url) { super(act); }
}
