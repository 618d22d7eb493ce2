package com.oppo.jigsaw.activity;

import android.app.Activity;

// The plain Activity that the collage screens (template, magnify, browse, start) extend.
public class BaseActivity extends Activity {
}
