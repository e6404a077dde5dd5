package org.qtproject.qt.android.bindings;

import android.app.Application;

/**
 * Stand-in for Qt's Android application class: a plain Application.
 */
public class QtApplication extends Application {
}
