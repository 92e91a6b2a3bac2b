package net.pellaro.android.Views.Editor;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;

public class CollabRoomAct extends Activity {
	public void sendMessage(String text) {}
}
