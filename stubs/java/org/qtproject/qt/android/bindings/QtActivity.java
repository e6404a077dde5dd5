package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android host activity, which loads and starts the Qt native program. Here it
 * is a plain Activity; the native side is played by the shadow in stubs/native.
 */
public class QtActivity extends Activity {
}
