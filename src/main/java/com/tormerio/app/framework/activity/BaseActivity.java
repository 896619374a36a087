package com.tormerio.app.framework.activity;

import android.app.Activity;

/**
 * The framework's base for the app's activities.
 */
public class BaseActivity extends Activity {
}
