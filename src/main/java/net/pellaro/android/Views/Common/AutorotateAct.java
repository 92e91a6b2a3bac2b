package net.pellaro.android.Views.Common;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;

public class AutorotateAct extends Activity {
}
