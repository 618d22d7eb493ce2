package com.oppo.gallery3d.app;

import android.app.Activity;

// The base of the gallery's dream activities: a plain activity that the dream subclass starts from.
public abstract class BasicDream extends Activity {
}
