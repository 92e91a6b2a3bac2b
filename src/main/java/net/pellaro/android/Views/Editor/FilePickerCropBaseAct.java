package net.pellaro.android.Views.Editor;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;

import net.pellaro.android.App;

public abstract class FilePickerCropBaseAct extends Activity {
	protected float maxDuration;
	protected String filePrefix;
	protected FilePickerCropBaseAct act = this;
	public App app() { return (App) getApplication(); }
	protected abstract void uploadSample(String filename);
}
